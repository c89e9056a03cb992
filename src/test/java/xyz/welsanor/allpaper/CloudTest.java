/*
 * Tests cloud share and cloud import against a FirebaseStub on a free port, handed to the app
 * through the firebase.url property that Constants.getFirebaseUrl reads. The share test opens one
 * profile, switches to another through the drawer, shares it, and checks the fields stored under
 * profiles/<key>, copying the key, and a refused write. The import test seeds the stub, deletes
 * the local file, then imports with a too-short, a valid and an unknown key, checking the saved
 * file, the activity started, the list and the toasts.
 */
package xyz.welsanor.allpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static xyz.welsanor.allpaper.App.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.client.Firebase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.firebase.FirebaseStub;
import xyz.welsanor.allpaper.niggas.Profile;

/** Cloud share and cloud import, through the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private FirebaseStub firebase;

    @Before
    public void startFirebase() throws Exception {
        // Port 0 lets the stub take any free port, and each test gets a fresh stub.
        firebase = new FirebaseStub(0);
        // Set before any activity starts, so the app's Firebase URL points at this stub.
        System.setProperty("firebase.url", firebase.url());
    }

    @After
    public void stopFirebase() throws Exception {
        firebase.stop();
        // Cleared so that later tests fall back to the default URL.
        System.clearProperty("firebase.url");
    }

    @Test
    public void sharesTheProfileOnScreenAndCopiesItsKey() {
        // Launching TabActivity first runs its Firebase.setAndroidContext and Fresco setup.
        launch(TabActivity.class, null);
        // "A Other" carries a uuid that isn't this device's, while "B Trip" carries this device's
        // own.
        profile("A Other", "Ann", "other");
        Profile trip = profile("B Trip", "Me", ownUuid(), wallpaper("Lake", "http://x/l.jpg", "l"),
                wallpaper("Sky", "http://x/s.jpg", "s"));
        WallpaperActivity activity = launch(WallpaperActivity.class,
                new Intent().putExtra("profile", read(new File(papers(), "A Other.potato"))));
        ((DrawerLayout) activity.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        // Runs the drawer opening so its list is laid out before the tap below.
        idle();
        // Picking "B Trip" in the drawer switches the screen to that profile, as the title check
        // shows.
        textView(activity.findViewById(R.id.RecyclerView), "B Trip").performClick();
        assertEquals("B Trip", activity.getSupportActionBar().getTitle());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.cloud_share, 0);
        // Runs the pending transaction so the dialog fragment can be found by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        TextView key = (TextView) dialog.getView().findViewById(R.id.cloud_key);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        key.performClick();
        // A tap before the key has arrived copies nothing.
        assertFalse(clipboard.hasPrimaryClip());

        // The key arrives only after the write to the stub completes on another thread.
        await(() -> key.getText().length() > 0);
        // The key is the child's name under profiles.
        String shared = "profiles/" + key.getText();
        assertEquals("B Trip", firebase.get(shared + "/title").getAsString());
        assertEquals("Me", firebase.get(shared + "/author").getAsString());
        assertEquals(trip.getUuid(), firebase.get(shared + "/uuid").getAsString());
        // Wallpapers are stored as an array indexed from 0, so index 1 is the second one, "Sky".
        assertEquals("Sky", firebase.get(shared + "/wallpapers/1/name").getAsString());

        key.performClick();
        // Once the key is shown, a tap copies it exactly and confirms with a toast.
        assertEquals(key.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard!", ShadowToast.getTextOfLatestToast());

        // A write that the database refuses shows no key.
        dialog.dismiss();
        // From here on the stub refuses every write.
        firebase.allowWrites(false);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.cloud_share, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment refused = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        // Waits for the dialog to close itself after the refusal.
        await(() -> refused.getDialog() == null || !refused.getDialog().isShowing());
        assertEquals("Cloud Share failed: Permission denied", ShadowToast.getTextOfLatestToast());
        // Only the first share was stored.
        assertEquals(1, firebase.get("profiles").getAsJsonObject().size());
    }

    /**
     * Opens the import dialog, types the key and taps import, returning the dialog so the caller
     * can check its state.
     */
    private DialogFragment importDialog(TabActivity tabs, String key) {
        menu(tabs, R.id.cloud_import);
        DialogFragment dialog = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        ((EditText) dialog.getView().findViewById(R.id.cloud_key)).setText(key);
        dialog.getView().findViewById(R.id.import_button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void importsAProfileByItsKey() {
        TabActivity tabs = launch(TabActivity.class, null);
        Profile shared = profile("Trip", "Ann", "other", wallpaper("Lake", "http://x/l.jpg", "l"));
        new Firebase(firebase.url() + "profiles/abcdef").setValue(shared);
        // The write goes through the client on another thread, so the test waits until the stub
        // holds it.
        await(() -> firebase.get("profiles/abcdef") != null);
        // With the local file gone, the saved file checked later can only come from the import.
        assertTrue(shared.getFile().delete());

        // The five-letter key leaves the key area visible and starts nothing, while the six-letter
        // one below goes through.
        DialogFragment tooShort = importDialog(tabs, "abcde");
        assertEquals(View.VISIBLE, tooShort.getView().findViewById(R.id.key_stuffs).getVisibility());
        assertNull(nextStarted());
        tooShort.dismiss();

        DialogFragment dialog = importDialog(tabs, "abcdef");
        // The dialog closes by itself once the import has finished.
        await(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
        // The imported profile is saved under its title.
        Profile saved = read(new File(papers(), "Trip.potato"));
        assertEquals("Lake", saved.getWallpapers().get(0).getName());
        Intent open = nextStarted();
        assertEquals(WallpaperActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Trip", ((Profile) open.getSerializableExtra("profile")).getTitle());
        // The list shows the single restored profile because onCloudProfileLoads rebuilt it.
        assertEquals(1, ((RecyclerView) tabs.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        DialogFragment unknown = importDialog(tabs, "zzzzzz");
        await(() -> unknown.getDialog() == null || !unknown.getDialog().isShowing());
        // A well-formed key with nothing stored under it gives a toast and opens no screen.
        assertEquals("Invalid key", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }
}
