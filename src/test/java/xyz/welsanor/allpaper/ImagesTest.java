/*
 * Shows, shares and sets images that really decode: a new ImgurStub serves two generated JPEGs,
 * "lake" and "sky", and link builds their URLs. The stub is stopped after each test. Share and set
 * act on the decoded picture, so each test first waits with awaitImage until the SimpleDraweeView
 * holds an image. chooser then takes the started ACTION_CHOOSER intent, checks the action it
 * offers, and checks that PictUtil's cache file starts with the JPEG start-of-image bytes FF D8.
 * Native graphics mode is needed so that pixels of the saved file can be decoded and sampled.
 */
package xyz.welsanor.allpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static xyz.welsanor.allpaper.App.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.imgur.ImgurStub;
import xyz.welsanor.allpaper.helper.PictUtil;
import xyz.welsanor.allpaper.helper.SharedPrefs;
import xyz.welsanor.allpaper.niggas.Profile;
import xyz.welsanor.allpaper.niggas.Wallpaper;

/** Showing, sharing and setting wallpapers with real images, loaded from the Imgur stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {
    private ImgurStub imgur;
    /**
     * The shadow records every activity started during the test, and chooser reads it.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void startImgur() throws Exception {
        imgur = new ImgurStub(0);
        imgur.put("lake", jpeg(0x334455));
        imgur.put("sky", jpeg(0x2060A0));
    }

    @After
    public void stopImgur() {
        imgur.stop();
    }

    /**
     * Ids never put into the stub, such as "gone", give links with no image behind them, and the
     * tests use these as the case where nothing loads.
     */
    private String link(String id) {
        return imgur.endpoint() + "/" + id + ".jpg";
    }

    private void awaitImage(View drawee) {
        // hasImage turns true only once a picture is set in the view, so later menu actions do not
        // run before decoding.
        await(() -> ((SimpleDraweeView) drawee).getHierarchy().hasImage());
    }

    /** Waits for the chooser that the action starts, and gives the intent it offers. */
    private Intent chooser(String action) throws Exception {
        // The chooser is started after asynchronous work, so the wait only peeks;
        // getNextStartedActivity then takes the intent out so the next call sees the next one.
        await(() -> app.peekNextStartedActivity() != null);
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, offered.getAction());
        // The magic bytes prove that a real JPEG was written to the cache path, not just that the
        // path was handed on.
        byte[] jpeg = Files.readAllBytes(new File(PictUtil.getCacheFilename()).toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return offered;
    }

    @Test
    public void singleViewSharesAndSetsTheLoadedImage() throws Exception {
        ViewImageSingle missing = launch(ViewImageSingle.class,
                new Intent().putExtra("wallpaper", wallpaper("Gone", link("gone"), null)));
        // No image has decoded for the "gone" link, so neither share nor set may start anything.
        menu(missing, R.id.share_image);
        menu(missing, R.id.use_image);
        assertNull(app.getNextStartedActivity());

        ViewImageSingle activity = launch(ViewImageSingle.class,
                new Intent().putExtra("wallpaper", wallpaper("Lake", link("lake"), "1")));
        awaitImage(activity.findViewById(R.id.image));
        menu(activity, R.id.share_image);
        Intent send = chooser(Intent.ACTION_SEND);
        // Share hands the cache file over as an EXTRA_STREAM file URI, while set passes it as data
        // with type image/jpeg.
        assertEquals(Uri.parse("file://" + PictUtil.getCacheFilename()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(activity, R.id.use_image);
        Intent attach = chooser(Intent.ACTION_ATTACH_DATA);
        assertEquals(Uri.parse("file://" + PictUtil.getCacheFilename()), attach.getData());
        assertEquals("image/jpeg", attach.getType());
    }

    @Test
    public void pagerSetsThePageOnScreen() throws Exception {
        // A page whose image has not decoded sets nothing.
        Profile gone = profile("G", "Ann", "other", wallpaper("Gone", link("gone"), "g"));
        // A single-page profile whose only image never loads; the following wait makes sure any
        // progress dialog has closed before checking that nothing started.
        menu(launch(ViewImage.class, new Intent().putExtra("profile", gone).putExtra("position", 0)), R.id.use_image);
        await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertNull(app.getNextStartedActivity());

        Profile profile = profile("P", "Ann", "other", wallpaper("Lake", link("lake"), "l"), wallpaper("Sky", link("sky"), "s"));
        // Opens at position 1, so Sky is the page on screen and Lake is the neighbouring page.
        Intent intent = new Intent().putExtra("profile", profile).putExtra("position", 1)
                .putExtra("wallpaper", profile.getWallpapers().get(1));
        ViewImage activity = launch(ViewImage.class, intent);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The pager also keeps the off-screen page as a child, and waiting for both images means
        // the set action cannot simply pick whichever page loaded.
        for (int i = 0; i < pager.getChildCount(); i++) {
            awaitImage(pager.getChildAt(i));
        }
        menu(activity, R.id.use_image);
        chooser(Intent.ACTION_ATTACH_DATA);
        // The blue of the page on screen, not the grey of the other page.
        Bitmap saved = BitmapFactory.decodeFile(PictUtil.getCacheFilename());
        int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // Sky's colour 0x2060A0 has a green of 0x60, while Lake's 0x334455 has 0x44; the tolerance
        // of 8 allows for JPEG loss.
        assertEquals(0x60, Color.green(pixel), 8);

        // A page that holds its decoded image is kept as a favourite without it.
        menu(activity, R.id.add_to_favorites);
        // The favourite is the page on screen, Sky, and it is the first entry in the stored list.
        assertEquals("Sky", SharedPrefs.getFavorites(activity).get(0).getName());
    }

    @Test
    public void thumbnailsLoadAndGiveTheBarItsColour() throws Exception {
        Wallpaper lake = wallpaper("Lake", link("lake"), "l");
        // Setting the thumbnail URL makes the profile row and the grid row load from the stub too.
        lake.setThumb_url(link("lake"));
        Profile profile = profile("P", "Ann", "other", lake);

        TabActivity tabs = launch(TabActivity.class, null);
        RecyclerView profiles = (RecyclerView) tabs.findViewById(R.id.recycler_view);
        // The launcher's first profile row loads its preview from the same thumbnail.
        awaitImage(profiles.getChildAt(0).findViewById(R.id.wallpaper_single));

        WallpaperActivity activity = launch(WallpaperActivity.class, new Intent().putExtra("profile", profile));
        View row = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0);
        awaitImage(row.findViewById(R.id.wallpaper_image));
        int primaryDark = activity.getResources().getColor(R.color.colorPrimaryDark);
        // The info bar starts as colorPrimaryDark and is expected to change once the thumbnail is
        // loaded; the next assert rules out colorPrimary as the new colour.
        await(() -> ((ColorDrawable) row.findViewById(R.id.info_view).getBackground()).getColor() != primaryDark);
        assertNotEquals(activity.getResources().getColor(R.color.colorPrimary),
                ((ColorDrawable) row.findViewById(R.id.info_view).getBackground()).getColor());
    }
}
