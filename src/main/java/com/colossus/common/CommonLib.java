package com.colossus.common;

import android.content.Context;

/**
 * Holds the application Context for the common library. The Application sets it once at start.
 */
public class CommonLib {

    public static Context appContext;
}
