package com.colossus.common.view.base;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
}
