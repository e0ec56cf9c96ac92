/*
 * Holds an object's info, a file path and a title, and decodes the file at that path into a bitmap
 * on request.
 */
package com.gmail.nagamatu.theta0;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ObjectBitmapLoader {
    PTPIP_ObjectInfo info;
    String path;
    String title;
    public ObjectBitmapLoader(PTPIP_ObjectInfo i, String p, String t) {
        info = i;
        path = p;
        title = t;
    }

    public Bitmap getBitmap() {
        return decodeFile(path);
    }

    public Bitmap decodeFile(String f) {
        Bitmap ret = null;
        FileInputStream fin = null;

        try {
            File file = new File(f);
            fin = new FileInputStream(file);
            // The whole file is read into one array sized from its length and then decoded from
            // memory.
            byte[] buf = new byte[(int) file.length()];

            fin.read(buf);

            ret = BitmapFactory.decodeByteArray(buf, 0, buf.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

}
