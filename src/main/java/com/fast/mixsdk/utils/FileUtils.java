package com.fast.mixsdk.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * Makes the file, and its folders, unless it is there; false when it can't be made.
     */
    public static boolean createOrExistsFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.isFile();
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
