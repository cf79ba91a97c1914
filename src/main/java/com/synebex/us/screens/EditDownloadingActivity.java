/*
 * Shows the downloading-manga edit layout under its action-bar title, with an Up arrow that
 * finishes the activity.
 */
package com.synebex.us.screens;

import android.os.Bundle;
import android.view.MenuItem;

import com.synebex.us.R;

public class EditDownloadingActivity extends BaseMRFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_downloading_activity);
        setTitle(R.string.actionbar_title_Edit_Downloading);

        // Enables the Up arrow; pressing it arrives as android.R.id.home, which
        // onOptionsItemSelected handles by finishing.
        getActionBar().setDisplayHomeAsUpEnabled(true);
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
