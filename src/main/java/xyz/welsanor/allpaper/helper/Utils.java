package xyz.welsanor.allpaper.helper;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Utils {

    /**
     * Scales each colour channel down by factor: 0.3 keeps 70% of it. Alpha stays.
     */
    public static int darken(int color, double factor) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * (1 - factor)),
                (int) (Color.green(color) * (1 - factor)),
                (int) (Color.blue(color) * (1 - factor)));
    }

    /**
     * Writes json to PotatoPapers/&lt;title&gt;.potato on external storage.
     */
    public static void generateNoteOnSD(Context context, String title, String json) {
        generateNoteOnSDNoExt(context, title + ".potato", json);
    }

    /**
     * Writes json to PotatoPapers/&lt;fileName&gt; on external storage, making the folder first.
     */
    public static void generateNoteOnSDNoExt(Context context, String fileName, String json) {
        File root = new File(Environment.getExternalStorageDirectory(), "PotatoPapers");
        root.mkdirs();
        try {
            FileWriter writer = new FileWriter(new File(root, fileName));
            writer.append(json);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.d("Utils", "Could not save " + fileName, e);
        }
    }
}
