/*
 * Shows the about screen with clickable links and a hidden tap gesture. Each tap on the content
 * area raises tapCount and schedules a delayed check on TapHandler. When that check finds seven or
 * more taps, a dialog offers to call DebugHelper.forceCrash(). Up navigation and menu creation are
 * handled here rather than by the base class.
 */
package com.synebex.us.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.synebex.us.R;

import java.lang.ref.WeakReference;

import unnamed.DebugHelper;

public class AboutUsActivity extends BaseMRActivity implements View.OnClickListener {

    /**
     * Static, so every instance shares one count and the count outlives a single activity until
     * TapHandler resets it.
     */
    private static int tapCount = 0;
    TapHandler handler = new TapHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_us_activity);
        setTitle(R.string.actionbar_title_about_us);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        TextView text = (TextView) findViewById(R.id.linkText);
        // Without this movement method, links in the text would be drawn but would not respond to
        // taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        View mainContent = findViewById(R.id.content_layout);
        if (mainContent != null) {
            mainContent.setOnClickListener(this);
        }
    }

    /**
     * Returns true without inflating anything, so none of BaseMRActivity's base_menu items appear
     * on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the action bar simply closes this screen rather than navigating to a
                // parent.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void showHiddenFeatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Congratulations! You have uncovered the hidden feature of Manga Rock. Tap OK to see.").setTitle("Hidden feature");

        builder.setPositiveButton(R.string.common_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                DebugHelper.forceCrash();
            }
        });

        builder.setNegativeButton(R.string.common_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        tapCount++;
        // Every tap queues another message 1. The first one fires 1500 ms after the first tap of a
        // burst and removes the rest, so only taps inside that window count. For example, seven
        // taps within one second show the dialog, six do not, and a later tap starts a new count.
        handler.sendEmptyMessageDelayed(1, 1500);
    }

    static class TapHandler extends Handler {


        /**
         * A WeakReference, so a message still queued after the activity is gone does not hold on
         * to it.
         */
        private WeakReference<AboutUsActivity> activityRef;

        public TapHandler(AboutUsActivity ref) {
            this.activityRef = new WeakReference<AboutUsActivity>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    removeMessages(1);
                    // The activity has been collected; the count is cleared and nothing is shown.
                    if (activityRef.get() == null) {
                        tapCount = 0;
                        break;
                    }
                    if (tapCount >= 7) {
                        activityRef.get().showHiddenFeatureDialog();
                    }
                    tapCount = 0;
                    // falls through
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    }

}
