package xyz.welsanor.allpaper.helper;

import android.app.Activity;
import android.content.Intent;

public class IntentHelper {
    public static final int FILE_PICK = 1001;

    /**
     * Lets the user pick an image; the result comes to the activity's onActivityResult.
     */
    public static void chooseFileIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Choose an image"), FILE_PICK);
    }
}
