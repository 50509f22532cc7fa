package com.zenmevex.common;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

    //文件转base64，读不到时返回空串
    public static String fileToBase64(File file) {
        try {
            return Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getFileNameByPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
