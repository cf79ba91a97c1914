/*
 * Base list fragment that gives subclasses a logger from CrashlyticsLogger.getInstance().
 */
package com.synebex.us.screens;

import android.support.v4.app.ListFragment;

import unnamed.CrashlyticsLogger;
import unnamed.Logger2;

public class BaseMRListFragment extends ListFragment {

	protected Logger2 logger = CrashlyticsLogger.getInstance();
}
