/*
 * Adds nothing to the support FileProvider and exists as a distinct class that can be declared
 * separately.
 */
package com.welvodor.breader.gdtad;

import android.support.v4.content.FileProvider;

public class GDTFileProvider extends FileProvider {
}
