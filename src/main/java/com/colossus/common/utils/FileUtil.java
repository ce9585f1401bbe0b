/*
 * Deletes the file or empty folder at a path and ignores whether that worked.
 */
package com.colossus.common.utils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {

    public static void delete(String path) {
        new File(path).delete();
    }
}
