/*
 * Uploads a picked image into an own profile through an ImgurStub. The app is pointed at the stub
 * with the system property imgur.endpoint, which is set before any activity launches and cleared
 * after each test. pickImage taps the floating button, answers request 1001 with a JPEG written to
 * the cache directory, and waits until the progress dialog closes. The result is checked by
 * reading the profile file back.
 */
package xyz.welsanor.allpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.welsanor.allpaper.App.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.imgur.ImgurStub;
import xyz.welsanor.allpaper.niggas.Profile;
import xyz.welsanor.allpaper.niggas.Wallpaper;

/** Uploading an image to an own profile, through the Imgur stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
    private ImgurStub imgur;

    @Before
    public void startImgur() throws Exception {
        imgur = new ImgurStub(0);
        System.setProperty("imgur.endpoint", imgur.endpoint());
    }

    @After
    public void stopImgur() {
        imgur.stop();
        // The property is cleared so it does not carry over to other test classes.
        System.clearProperty("imgur.endpoint");
    }

    private ProgressDialog pickImage(WallpaperActivity activity) throws Exception {
        View fab = activity.findViewById(R.id.fab);
        // The button is expected to be shown here, as both tests open profiles with this device's
        // uuid.
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The picked image must come back under this same request code for the activity to accept
        // it.
        assertEquals(1001, request.requestCode);
        File image = new File(activity.getCacheDir(), "lake.jpg");
        Files.write(image.toPath(), jpeg(0x334455));
        // This acts as the picker's reply: RESULT_OK with a file URI to the written JPEG.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        final ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows while the upload runs, and its closing marks the end of both success
        // and failure.
        await(() -> !dialog.isShowing());
        return dialog;
    }

    @Test
    public void uploadsAnImageAndAddsItToTheProfile() throws Exception {
        // The title is changed after the file exists, so the title and the file name no longer
        // match.
        Profile mine = retitle(profile("Mine", "Me", ownUuid(), wallpaper("Old", "http://x/o.jpg", null)), "Renamed");
        WallpaperActivity activity = launch(WallpaperActivity.class, new Intent().putExtra("profile", mine));
        pickImage(activity);

        Profile saved = read(mine.getFile());
        assertEquals(2, saved.getWallpapers().size());
        Wallpaper uploaded = saved.getWallpapers().get(1);
        assertEquals("lake.jpg", uploaded.getName());
        assertTrue(uploaded.getUrl(), uploaded.getUrl().matches("http://127\\.0\\.0\\.1:\\d+/" + uploaded.getId() + "\\.jpg"));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // The upload is saved into mine.getFile(), and no new file is made from the current title.
        assertFalse(new File(papers(), "Renamed.potato").exists());
    }

    @Test
    public void aFailedUploadSaysSo() throws Exception {
        // With the server stopped before the pick, the upload fails; a toast reports it and no
        // wallpaper is added.
        imgur.stop();
        Profile mine = profile("Mine", "Me", ownUuid());
        WallpaperActivity activity = launch(WallpaperActivity.class, new Intent().putExtra("profile", mine));
        pickImage(activity);
        assertEquals("Failed to upload", ShadowToast.getTextOfLatestToast());
        assertEquals(0, read(mine.getFile()).getWallpapers().size());
    }
}
