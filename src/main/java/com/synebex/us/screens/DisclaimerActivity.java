/*
 * Shows a static disclaimer layout with an Up arrow that closes the screen.
 */
package com.synebex.us.screens;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.synebex.us.R;

public class DisclaimerActivity extends BaseMRActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer_activity);
        setTitle(R.string.actionbar_title_disclaimer);

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything gives an empty options menu, so the action bar
        // has only the Up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
