/*
 * Fills a manga detail panel (thumbnail, author, chapter count, rank, status, categories and
 * description) from a Manga. The manga comes either from the hosting MangaInfoActivity or from
 * setManga. Both paths post message 0 to a SummaryHandler, which calls updateViews only while the
 * fragment is still referenced and its activity exists and is not finishing. isBound records that
 * the views have been filled. onCreate and onStop reset it, and so does each new view, so a later
 * onActivityCreated fills the views again. updateViews ends by fading out the loading panel.
 */
package com.synebex.us.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.screens.MangaInfoActivity;
import com.zalsavel.mangarock.android.lib.model.Manga;

import java.lang.ref.WeakReference;

import unnamed.AppUtils;
import unnamed.ImageLoadListener;
import unnamed.ImageLoader;

public class MangaSummaryFragment extends BaseMRFragment {

    private TextView authorView;
    private TextView chaptersView;
    private TextView rankingView;
    private TextView statusView;
    private TextView categoriesView;
    private TextView descriptionView;

    private ImageView thumbnailView;
    private ProgressBar thumbnailProgress;

    private Manga manga;

    /**
     * True once updateViews has filled the views; while it is true, onActivityCreated posts no
     * refresh.
     */
    private boolean isBound;

    private ViewGroup loadingView;
    private ViewGroup contentView;

    /**
     * Posting through the handler defers updateViews, so setManga can be called before the views
     * exist.
     */
    private Handler handler = new SummaryHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isBound = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isBound = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // With no container no view is made, and a null return leaves the fields unset.
        if (container != null) {
            isBound = false;
            // Inflated without a parent, so the layout parameters on the root in the layout are
            // not applied.
            view = inflater.inflate(R.layout.manga_summary_fragment, null);
            loadingView = (ViewGroup) view.findViewById(R.id.loading);
            contentView = (ViewGroup) view.findViewById(R.id.content);

            authorView = (TextView) contentView.findViewById(R.id.author);
            chaptersView = (TextView) contentView.findViewById(R.id.num_chapters);
            rankingView = (TextView) contentView.findViewById(R.id.ranking);
            statusView = (TextView) contentView.findViewById(R.id.status);
            categoriesView = (TextView) contentView.findViewById(R.id.manga_categories);
            descriptionView = (TextView) contentView.findViewById(R.id.manga_description);

            thumbnailView = (ImageView) contentView.findViewById(R.id.manga_thumbnail);
            thumbnailProgress = (ProgressBar) contentView.findViewById(R.id.thumb_progress);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A manga set through setManga wins; the activity's manga is read only when none was set.
        if (manga == null) {
            // Get manga from activity
            manga = ((MangaInfoActivity) getActivity()).getManga();
        }

        if (manga != null) {
            log.debug2("MangaSummaryFragment", "onActivityCreated " + manga.getName() + " " + isBound);
        } else {
            log.debug2("MangaSummaryFragment", "onActivityCreated null " + isBound);
        }

        // Posts only when the views are not yet filled, so coming back after onStop refreshes
        // them.
        if (!isBound && manga != null) {
            handler.sendEmptyMessage(0);
        }
    }

    private void updateViews() {
        // Does nothing when no view was created. isBound is set before the thumbnail has finished
        // loading.
        if (contentView != null) {
            isBound = true;

            thumbnailProgress.setVisibility(View.VISIBLE);

            // The URL is built from the source id and the manga id. RGB_565 uses 2 bytes per pixel
            // instead of 4, and a failed load shows the broken-thumbnail image. The spinner is
            // hidden on either outcome.
            ImageLoader
                    .with(getActivity())
                    .load(AppUtils.getThumbnailUrl(manga.getSource().getId(), manga.getId()))
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.broken_thumbnail_small)
                    .into(thumbnailView, new ImageLoadListener() {
                        @Override
                        public void onSuccess() {
                            thumbnailProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            thumbnailProgress.setVisibility(View.GONE);
                        }
                    });

            authorView.setText(manga.getAuthor());
            // Joining with an empty string makes the numbers text; setText(int) would read them as
            // resource ids.
            chaptersView.setText("" + manga.getTotalChapters());
            rankingView.setText("" + manga.getRank());

            String categories = manga.getCategoriesStr();
            // Null or empty strings fall back to a localized none text, here and for the
            // description below.
            if (categories != null && !categories.equals("")) {
                categoriesView.setText(categories);
            } else {
                categoriesView.setText(R.string.manga_info_Categories_None);
            }

            String desc = manga.getDescription();
            if (desc != null && !desc.equals("")) {
                descriptionView.setText(desc);
            } else {
                descriptionView.setText(R.string.manga_info_Description_None);
            }

            if (manga.isCompleted()) {
                statusView.setText(getString(R.string.manga_info_status_Completed));
            } else {
                statusView.setText(getString(R.string.manga_info_status_On_Going));
            }

            hideLoadingView();
        }
    }

    /**
     * If the fragment has no activity yet, the handler drops the message, and onActivityCreated
     * posts again because isBound is still false.
     */
    public void setManga(Manga manga) {
        this.manga = manga;

        handler.sendEmptyMessage(0);
    }

    public void showLoadingView() {
        // Acts only on a GONE to VISIBLE change, so repeated calls do not restart the fade.
        if (loadingView != null && getActivity() != null && loadingView.getVisibility() == View.GONE) {
            // Load fade in animation
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            loadingView.startAnimation(anim);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingView() {
        // Acts only on a VISIBLE to GONE change, so updateViews can call this on every refresh
        // without re-running the fade.
        if (loadingView != null && getActivity() != null && loadingView.getVisibility() == View.VISIBLE) {
            // Load fade out animation
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            loadingView.startAnimation(anim);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Static, holding the fragment weakly, so queued messages do not keep a closed fragment in
     * memory.
     */
    static class SummaryHandler extends Handler {
        WeakReference<MangaSummaryFragment> fragmentRef;

        public SummaryHandler(MangaSummaryFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MangaSummaryFragment fragment = fragmentRef.get();
            // Messages are dropped once the fragment has been collected, detached, or its activity
            // is finishing; unknown codes go to the default Handler handling.
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                switch (msg.what) {
                    case 0:
                        fragment.updateViews();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

}
