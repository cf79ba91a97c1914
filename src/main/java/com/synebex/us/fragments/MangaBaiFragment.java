/*
 * Builds a small screen part in code: a text view that opens the offers screen when tapped, and
 * stays hidden while premium is active. Its visibility is set when the view is created and again
 * on every resume. Code outside can also call refreshPurchaseVisibility to apply a change at once.
 */
package com.synebex.us.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.synebex.us.R;

import unnamed.AppSettings;

/**
 * A screen part offering premium: its purchase part, which opens the offer wall, shows only while
 * premium is not active.
 */
public class MangaBaiFragment extends BaseMRFragment {
    /**
     * Set in onCreateView and null before then, which is why refreshPurchaseVisibility checks it
     * first.
     */
    private View purchaseView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout root = new FrameLayout(getActivity());
        TextView purchase = new TextView(getActivity());
        purchase.setText(R.string.photoviewer_native_ad_subtitle);
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.showTapjoyOffers(getActivity());
            }
        });
        root.addView(purchase);
        purchaseView = purchase;
        refreshPurchaseVisibility();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Premium may have changed while this screen was away, so the check runs again on every
        // resume.
        refreshPurchaseVisibility();
    }

    public void refreshPurchaseVisibility() {
        if (purchaseView != null) {
            // GONE rather than INVISIBLE, so the hidden view takes up no space in the layout.
            purchaseView.setVisibility(AppSettings.isPremiumActive() ? View.GONE : View.VISIBLE);
        }
    }
}
