/*
 * Keeps one fixed JPEG, PotatoPapers/wallpaper.jpg on external storage, which each save
 * overwrites; getCacheFilename is how other code finds that same file.
 */
package xyz.welsanor.allpaper.helper;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One JPEG on external storage that share and set-as hand to other apps.
 */
public class PictUtil {

    public static String getCacheFilename() {
        return Environment.getExternalStorageDirectory() + "/PotatoPapers/wallpaper.jpg";
    }

    public static void saveToCacheFile(Bitmap bitmap) {
        File file = new File(getCacheFilename());
        // The folder is made first because FileOutputStream fails when the parent is missing.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100, the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            // On an IOException the error is logged and the method returns normally.
            Log.d("PictUtil", "Could not save " + file, e);
        }
    }
}
