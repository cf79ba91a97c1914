/*
 * Adds data-loading hooks and a loading overlay to the base fragment. loadData and queryData only
 * log here, and subclasses override them to fetch or filter their data. setLoading fades in the
 * view with id loading when it is gone and shows or hides its progress indicator by its argument.
 * hideLoading fades that view out again. Both do nothing while the fragment has no view.
 */
package com.synebex.us.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.synebex.us.R;

public class BaseMRDataFragment extends BaseMRFragment {
    protected boolean loading = false;

    public void loadData() {
        log.debug(getClass().getSimpleName() + ".loadData()");
    }

    /**
     * A null query is logged as the bare word null, not in quotes.
     */
    public void queryData(String query) {
        if (query != null) {
            log.debug(getClass().getSimpleName() + ".queryData('" + query + "')");
        } else {
            log.debug(getClass().getSimpleName() + ".queryData(null)");
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void showLoading() {
        setLoading(true);
    }

    /**
     * Fades in the loading layout and shows or hides its progress indicator.
     */
    public void setLoading(boolean loading) {
        // The argument shadows the loading field and is read only for the progress indicator.
        View rootView = getView();
        if (rootView != null) {
            View loadingLayout = rootView.findViewById(R.id.loading);
            View loadingProgress = rootView.findViewById(R.id.loading_progress);
            if (loadingLayout != null) {
                // The fade-in runs only from GONE, so a repeat call on a visible layout does not
                // restart the animation. An INVISIBLE layout is left as it is. setLoading(false)
                // keeps the layout shown and hides only the progress view.
                if (loadingLayout.getVisibility() == View.GONE) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in);
                    loadingLayout.startAnimation(animation);
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }
            if (loadingProgress != null) {
                if (loading == true) {
                    loadingProgress.setVisibility(View.VISIBLE);
                } else {
                    loadingProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    public void hideLoading() {
        View rootView = getView();
        if (rootView != null) {
            View loadingLayout = rootView.findViewById(R.id.loading);
            if (loadingLayout != null) {
                // The fade-out runs only from VISIBLE, so hiding twice does nothing the second
                // time.
                if (loadingLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out);
                    loadingLayout.startAnimation(animation);
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
