package com.zenmevex.common;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    //文件转base64，读不到时返回空串
    public static String fileToBase64(File file) {
        byte[] bytes = new byte[(int) file.length()];
        // A missing file, or one that shrinks before it is fully read, throws an IOException and
        // ends in the empty string.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getFileNameByPath(String path) {
        // With no slash, lastIndexOf gives -1 and the whole path comes back. /a/b.mp4 gives b.mp4,
        // and a trailing slash gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
