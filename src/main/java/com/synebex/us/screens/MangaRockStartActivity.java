package com.synebex.us.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.AppSettings;

/**
 * The launcher: a first run (no manga source chosen yet) goes to the intro, any later run to the
 * main screen, which opens on the startup screen chosen in the settings.
 */
public class MangaRockStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean firstRun = AppSettings.getMangaSource() < 1;
        startActivity(new Intent(this, firstRun ? IntroActivity.class : MangaRockMainActivity.class));
        finish();
    }
}
