/*
 * Test helpers that the Robolectric tests import statically. Profiles are made the way the app
 * makes them, written through Utils into PotatoPapers and read back with Gson so that their file
 * is set. Activities are launched and the main looper idled so that posted work runs, and await
 * polls for work done on other threads. The rest drives the UI: toolbar menu items, the latest
 * AlertDialog, the popup list in the newest window, and searches for views by type or text.
 */
package xyz.welsanor.allpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import xyz.welsanor.allpaper.helper.DeviceUuidFactory;
import xyz.welsanor.allpaper.helper.EncryptUtils;
import xyz.welsanor.allpaper.helper.Utils;
import xyz.welsanor.allpaper.niggas.Profile;
import xyz.welsanor.allpaper.niggas.Wallpaper;

/** What the tests do as the host and as the user. */
final class App {

    /**
     * The same folder that Utils writes to and the app reads from.
     */
    static File papers() {
        return new File(Environment.getExternalStorageDirectory(), "PotatoPapers");
    }

    /**
     * Encoded the way AddProfile.save does it, so a profile given this uuid counts as made on this
     * device.
     */
    static String ownUuid() {
        return EncryptUtils.base64encode(new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString());
    }

    static Wallpaper wallpaper(String name, String url, String id) {
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setName(name);
        wallpaper.setUrl(url);
        wallpaper.setId(id);
        return wallpaper;
    }

    /** Writes a profile file as the app does and reads it back as the app does. */
    static Profile profile(String title, String author, String uuid, Wallpaper... wallpapers) {
        Profile profile = new Profile();
        profile.setTitle(title);
        profile.setAuthor(author);
        profile.setUuid(uuid);
        // Copied into an ArrayList because Arrays.asList is fixed-size, and a later add would
        // throw UnsupportedOperationException.
        profile.setWallpapers(new ArrayList<>(Arrays.asList(wallpapers)));
        Utils.generateNoteOnSD(RuntimeEnvironment.getApplication(), title, new Gson().toJson(profile));
        // Gson leaves out the null file field, so only this read sets the file on the returned
        // profile.
        return read(new File(papers(), title + ".potato"));
    }

    /** Gives the profile a title that no longer names its file, as an edit does. */
    static Profile retitle(Profile profile, String title) {
        profile.setTitle(title);
        // Keeps the old file name, so a profile first saved as "A.potato" and retitled "X" still
        // lives in "A.potato".
        Utils.generateNoteOnSDNoExt(RuntimeEnvironment.getApplication(), profile.getFile().getName(), new Gson().toJson(profile));
        return read(profile.getFile());
    }

    static Profile read(File file) {
        try (FileReader reader = new FileReader(file)) {
            Profile profile = new Gson().fromJson(reader, Profile.class);
            // read sets the file here because the JSON never carries it.
            profile.setFile(file);
            return profile;
        } catch (IOException e) {
            // Wrapped as AssertionError so the test fails at once and callers declare no checked
            // exception.
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // SoLoader goes into test mode before any activity initialises Fresco.
        SoLoader.setInTestMode();
        // setup runs the activity through create, start, resume and becoming visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Moves the paused main looper's clock 1 s ahead and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Idles the main looper until done holds, as other threads work; at most about 20 s. */
    static void await(BooleanSupplier done) {
        // The 200 rounds advance the looper clock 100 ms each, 20 s in all, while the 50 ms sleeps
        // give other threads about 10 s of real time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more because the loop does not test the condition after its last round.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** A JPEG of one colour, larger than the tiles and previews that ask for it. */
    static byte[] jpeg(int rgb) {
        // 400 by 300 pixels, every one set to rgb.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpeg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    static Intent nextStarted() {
        // Each call takes the next recorded start intent off the queue, and returns null when none
        // is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Picks an item of the toolbar's menu, as a tap on it does. */
    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Runs whatever the menu action posted, such as a dialog or a fragment transaction.
        idle();
    }

    static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static AlertDialog dialog() {
        // The most recent dialog of any kind; the cast fails if it is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void clickPositive() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The titles of the popup menu on screen. */
    static List<String> popupItems() {
        // Idles first so a popup that was just shown is attached before its list is read.
        idle();
        List<String> titles = new ArrayList<>();
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    static void clickPopupItem(String title) {
        ListView list = popupList();
        // The index comes from popupItems, so a title that isn't shown gives -1.
        list.performItemClick(null, popupItems().indexOf(title), 0);
        idle();
    }

    private static ListView popupList() {
        // WindowManagerGlobal keeps its root views in the order they were added, so the last one
        // is the newest window, the popup that is open.
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        return find(views.get(views.size() - 1), ListView.class);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children: returns the first match, or null when none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The TextView under root that shows text. */
    static TextView textView(View root, String text) {
        // Matches the whole text exactly and returns the first match in depth-first order, or
        // null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = textView(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
