package com.fast.mixsdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileAndByteUtils {

    /**
     * Writes the bytes to dir/filename, making the folder if needed; null when writing fails.
     */
    public static File getFileByBytes(byte[] bytes, String dir, String filename) {
        File file = new File(dir, filename);
        if (!FileUtils.createOrExistsFile(file.getPath())) {
            return null;
        }
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(bytes);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
