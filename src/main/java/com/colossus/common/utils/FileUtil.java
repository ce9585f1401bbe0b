package com.colossus.common.utils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void delete(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
