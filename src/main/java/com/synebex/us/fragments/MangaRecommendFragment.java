/*
 * Shows manga recommended for one manga as tappable rows, each opening that manga's info screen on
 * its chapters tab. onFocus starts RecommendTask when no list is cached, taking the manga from
 * MangaInfoActivity if none was set. The task passes the fetched list to onRecommendationsLoaded,
 * which caches it and, unless rows are already shown, posts it to RecommendHandler with a 200 ms
 * delay. The handler calls showRecommendations, which appends one DiscoveryRowItem per manga and
 * hides the loading view. setManga clears the cache and the rows, so the next onFocus fetches
 * again.
 */
package com.synebex.us.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.synebex.us.R;
import com.synebex.us.controls.stickygridview.DiscoveryRowItem;
import com.synebex.us.screens.BaseMRFragmentActivity;
import com.synebex.us.screens.MangaInfoActivity;
import com.zalsavel.mangarock.android.lib.model.Manga;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AccountManager;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.AsyncTaskBase;
import unnamed.CrashlyticsLogger;

public class MangaRecommendFragment extends BaseMRFragment {

    private ViewGroup loadingView;
    private ViewGroup contentView;
    private ViewGroup recommendContainer;
    private View summaryTitleBar;
    private Manga manga;
    /**
     * Prevents posting the rows a second time. It is reset when the activity is recreated and when
     * another manga is set.
     */
    private Boolean listShown = false;
    /**
     * The cached result for the current manga. Null means onFocus must fetch.
     */
    private List<Manga> recommendations = null;
    /**
     * Created along with the fragment, so it delivers on the looper of the thread that created it.
     * onRecommendationsLoaded posts the list here.
     */
    private Handler handler = new RecommendHandler(this);

    /**
     * Holds the fragment weakly and drops messages once the fragment is gone or its activity is
     * missing or finishing. A message with what 1 carries the recommendation list.
     */
    static class RecommendHandler extends Handler {
        WeakReference<MangaRecommendFragment> fragmentRef;

        public RecommendHandler(MangaRecommendFragment frag) {
            fragmentRef = new WeakReference<MangaRecommendFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            MangaRecommendFragment frag = this.fragmentRef.get();
            if (frag == null || frag.getActivity() == null || frag.getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {

                case 1:
                    frag.showRecommendations((List<Manga>) msg.obj);
                    break;

                default:
                    super.handleMessage(msg);

            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug2("MangaRecommendFragment", "onCreateView");
        // Inflated without a parent, so the root's layout params are not taken from a container.
        View root = inflater.inflate(R.layout.manga_recommend_fragment, null);
        loadingView = (ViewGroup) root.findViewById(R.id.loading);
        contentView = (ViewGroup) root.findViewById(R.id.content);
        recommendContainer = (ViewGroup) contentView.findViewById(R.id.manga_discovery_view);
        summaryTitleBar = contentView.findViewById(R.id.discovery_summary_title_bar);
        return root;
    }

    /**
     * Looks the title bar up again while the field is null. showRecommendations adds nothing as
     * long as it stays null.
     */
    private View getSummaryTitleBar(){
        if(summaryTitleBar == null){
            summaryTitleBar = contentView.findViewById(R.id.discovery_summary_title_bar);
        }
        return summaryTitleBar;
    }

    @Override
    public void onResume() {
        log.debug2("MangaRecommendFragment", "onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        log.debug2("MangaRecommendFragment", "onResume");
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        log.debug2("MangaRecommendFragment", "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        log.debug2("MangaRecommendFragment", "onHiddenChanged " + hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listShown = false;
        log.debug2("MangaRecommendFragment", "onActivityCreated");
    }


    /**
     * Clearing the cached list makes the next onFocus fetch for the new manga, whose rows replace
     * those shown (the title bar, the container's first child, stays).
     */
    public void setManga(Manga manga, Boolean focus) {
        this.manga = manga;
        recommendations = null;
        listShown = false;
        if (recommendContainer != null) {
            recommendContainer.removeViews(1, recommendContainer.getChildCount() - 1);
        }
        // With focus false, only the state is reset, and the fetch waits for the next onFocus.
        if (focus) {
            onFocus();
        }
    }

    public void showLoading() {
        if (loadingView != null && getActivity() != null) {
            // Animates only on an actual change from gone to visible, so repeated calls do not
            // restart the fade. hideLoading mirrors this for the fade-out.
            if (loadingView.getVisibility() == View.GONE) {
                Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                loadingView.startAnimation(fadeInAnim);
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideLoading() {
        if (loadingView != null && getActivity() != null) {
            if (loadingView.getVisibility() == View.VISIBLE) {
                Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                loadingView.startAnimation(fadeOutAnim);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    public void showRecommendations(List<Manga> manga) {
        // Without the title bar, no rows are added, listShown stays false and the loading view
        // stays visible.
        if(getSummaryTitleBar() != null) {
            getSummaryTitleBar().setVisibility(View.VISIBLE);
            DiscoveryRowItem item;

            for (Manga obj : manga) {
                item = new DiscoveryRowItem(getActivity(), recommendContainer, R.layout.manga_info_discovery_item);
                item.setTitle(obj.getName());
                item.setAuthor(obj.getAuthor());
                item.setSummary(obj.getDescription());
                item.setCatergories(obj.getCategoriesStr());
                item.setTotalChapters("" + obj.getTotalChapters());
                // Each row is tagged with its Manga, and the click listener reads it back from the
                // clicked view.
                item.setTag(obj);
                item.loadThumbnail(AppUtils.getThumbnailUrl(obj.getSource().getId(), obj.getId()), getActivity());

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Manga manga = (Manga) v.getTag();
                        log.debug2("MangaRecommendFragment", "OnClick Discovery " + manga.getName());
                        AppUtils.trackEvent("Feature", "Discovery", "from MangaSummaryFragment", 1);
                        ((BaseMRFragmentActivity) getActivity()).startActivityWithExtras(MangaInfoActivity.class, "manga_id", manga.getId(), "source_id", manga.getSource().getId(), "current_tab", "chapters");

                    }
                });

                // A closed book marks a completed series and an open book any other.
                if (obj.isCompleted()) {
                    item.setStatusDrawable(R.drawable.ic_book_closed);
                } else {
                    item.setStatusDrawable(R.drawable.ic_book);
                }
                // Rows are appended after the existing children, below the title bar.
                recommendContainer.addView(item);
            }

            listShown = true;
            hideLoading();
        }
    }

    public void onRecommendationsLoaded(List<Manga> manga) {
        // Posts only when no rows are shown. A cached list is drawn again after onActivityCreated
        // resets the flag, but a repeat onFocus with rows already shown adds no duplicates.
        if (!listShown) {
            Message msg = new Message();
            msg.obj = manga;
            msg.what = 1;
            handler.sendMessageDelayed(msg, 200);
        }
        if (recommendations != manga) {
            recommendations = manga;
        }
    }

    public void onFocus() {
        log.debug2("MangaRecommendFragment", "gotFocus");
        // Fetches only when nothing is cached; a cached list goes straight to
        // onRecommendationsLoaded. When no manga was set, it comes from the host activity, which
        // must then be a MangaInfoActivity.
        if (recommendations == null) {
            if (manga == null) {
                manga = ((MangaInfoActivity) getActivity()).getManga();
            }
            if (manga != null) {
                showLoading();
                AppUtils.trackEvent("Feature", "Discovery", "show in MangaSummaryFragment", 1);
                RecommendTask recommendTask = new RecommendTask(this);
                // The ids are passed as manga id, then source id, the order in which
                // fetchRecommendations parses them.
                recommendTask.execute(manga.getId(), manga.getSource().getId());
            }
        } else {
            onRecommendationsLoaded(recommendations);
        }
    }

    static class RecommendTask extends AsyncTaskBase {
        @Override
        public Object doInBackground(Object[] params) throws Exception {
            return fetchRecommendations(params);
        }

        public RecommendTask(MangaRecommendFragment fragment) {
            super(fragment);
        }

        public Boolean fetchRecommendations(Object... params) throws Exception {
            // Parsing toString output accepts both Integer and numeric String arguments.
            int mangaId = Integer.parseInt(params[0].toString());
            int sourceId = Integer.parseInt(params[1].toString());
            String country = AppSettings.getAppCountry();
            // The request carries the app country, the source id, the ids from
            // getRecentAndFavoriteIds and the manga id.
            List<Manga> manga = AccountManager.getMangaService().getRecommendations(country, sourceId, AccountManager.getMangaService().getRecentAndFavoriteIds(), mangaId);
            MangaRecommendFragment frag = (MangaRecommendFragment) getFragment();
            // The list reaches the fragment through this call, not through the returned value.
            frag.onRecommendationsLoaded(manga);
            return true;
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            // Errors are only logged. The loading view is not hidden here.
            CrashlyticsLogger.getInstance().debug(error.getMessage());
        }

    }
}
