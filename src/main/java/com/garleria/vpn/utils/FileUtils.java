/*
 * Helpers for raw resources: one streams a resource into a file in a given directory, and the
 * other reads a resource as text line by line. Both swallow I/O errors, the first by printing the
 * stack trace and the second by returning null.
 */
package com.garleria.vpn.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
    public static void copyRawToDir(Context context, int resFrom, File dir, String fileToGenerate, boolean override) {
        File file = new File(dir, fileToGenerate);
        if (override || !file.exists()) {
            try {
                try (InputStream in = context.getResources().openRawResource(resFrom))
                {
                    try (FileOutputStream out = new FileOutputStream(file))
                    {
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream. The nested try-with-resources blocks close the output before the
                        // input.
                        byte[] buff = new byte[1024];
                        int read;

                        while ((read = in.read(buff)) > 0) {
                            out.write(buff, 0, read);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    public static String getRawContent(Context context, int resFrom) {
        InputStream in = context.getResources().openRawResource(resFrom);
        InputStreamReader inputStreamReader = new InputStreamReader(in);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        StringBuilder builder = new StringBuilder();
        String chunk;

        try {
            while ((chunk = bufferedReader.readLine()) != null) {
                // Every line gets a newline appended, so "a\r\nb" comes back as "a\nb\n", with a
                // trailing newline and normalised line endings.
                builder.append(chunk).append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException ignored) {
            }
        }

        return builder.toString();
    }
}
