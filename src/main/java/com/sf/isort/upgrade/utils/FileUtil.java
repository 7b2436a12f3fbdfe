/*
 * Tells whether a file or directory exists at a path.
 */
package com.sf.isort.upgrade.utils;

import java.io.File;

public class FileUtil {

    public static boolean checkFileExist(String path) {
        return new File(path).exists();
    }
}
