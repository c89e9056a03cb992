/*
 * Robolectric tests that start WallpaperActivity with a profile and a list position as intent
 * extras, then check what it shows and does. They cover the action bar and grid for a profile,
 * switching profiles and closing through the drawer, and the grid-size menu toggle and how it is
 * kept. They also cover editing and deleting wallpapers from a row's overflow menu, and the
 * one-time showcase overlay. Profiles, launches, menus, popups and dialogs go through helpers
 * imported statically from App, and results are read back from views, SharedPrefs or the profile
 * file. Later opens in the same test rely on state the earlier activity left, such as the stored
 * grid size and the dismissed tutorial.
 */
package xyz.welsanor.allpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.welsanor.allpaper.App.*;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import xyz.welsanor.allpaper.helper.SharedPrefs;
import xyz.welsanor.allpaper.niggas.Profile;

/** A profile's grid, its drawer, grid size, wallpaper edits, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    /**
     * Both extras travel in the intent, and every call in these tests passes position 0.
     */
    private WallpaperActivity open(Profile profile, int position) {
        Intent intent = new Intent().putExtra("profile", profile).putExtra("position", position);
        return launch(WallpaperActivity.class, intent);
    }

    private RecyclerView grid(WallpaperActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    private String title(View row) {
        return ((TextView) row.findViewById(R.id.wallpaper_title)).getText().toString();
    }

    @Test
    public void showsAProfileAndSwitchesInTheDrawer() {
        Profile theirs = profile("A Theirs", "Ann", "other", wallpaper("Sky", "http://x/s.jpg", null),
                wallpaper("Lake", "http://x/l.jpg", null));
        // This profile is owned by this device's id, so switching to it below shows "You" as the
        // subtitle and a visible fab, where the "other" owner gave Ann and a hidden fab.
        profile("B Mine", "Me", ownUuid(), wallpaper("Hill", "http://x/h.jpg", null));
        WallpaperActivity activity = open(theirs, 0);

        assertEquals("A Theirs", activity.getSupportActionBar().getTitle());
        assertEquals("Ann", activity.getSupportActionBar().getSubtitle());
        assertEquals("Lake", title(grid(activity).getChildAt(0)));
        assertEquals("Sky", title(grid(activity).getChildAt(1)));
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.DrawerLayout);
        RecyclerView profiles = (RecyclerView) activity.findViewById(R.id.RecyclerView);
        // Opening without animation and then idling lets the drawer list lay out, so its children
        // can be read by index.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        // With two profiles, the drawer's third child is the "Create new" entry that the last
        // click in this test uses.
        assertEquals("Create new", ((TextView) profiles.getChildAt(2)).getText().toString());
        // A pick switches the profile in this same activity and slides the drawer shut, and the
        // slide only ends once settle runs its frames.
        textView(profiles, "B Mine").performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("B Mine", activity.getSupportActionBar().getTitle());
        assertEquals("You", activity.getSupportActionBar().getSubtitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        drawer.openDrawer(GravityCompat.START, false);
        idle();
        // Back closes an open drawer without finishing the activity; only a second back, with the
        // drawer shut, finishes it.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The drawer's views still take clicks after finishing, and "Create new" starts
        // AddProfile.
        profiles.getChildAt(2).performClick();
        assertEquals(AddProfile.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void gridSizeTogglesAndIsKept() {
        WallpaperActivity activity = open(profile("P", "Ann", "other"), 0);
        assertEquals(2, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        // The toggle turns two columns into three and stores the choice as not comfy, which the
        // second open below reads back.
        menu(activity, R.id.grid_size);
        assertEquals(3, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        assertFalse(SharedPrefs.isComfy(activity));

        WallpaperActivity again = open(profile("P", "Ann", "other"), 0);
        assertEquals(3, ((GridLayoutManager) grid(again).getLayoutManager()).getSpanCount());

        // Opened with no profile, before any drawer pick.
        WallpaperActivity empty = launch(WallpaperActivity.class, new Intent());
        // With no profile extra the toggle must not fail, and the span is expected back at two
        // afterwards.
        menu(empty, R.id.grid_size);
        assertEquals(2, ((GridLayoutManager) grid(empty).getLayoutManager()).getSpanCount());
    }

    @Test
    public void editsAndDeletesWallpapersOfOwnProfilesOnly() {
        Profile theirs = profile("Theirs", "Ann", "other", wallpaper("Sky", "http://x/s.jpg", null));
        // A profile whose uuid is not this device's hides the overflow button on its row.
        assertEquals(View.GONE, grid(open(theirs, 0)).getChildAt(0).findViewById(R.id.more).getVisibility());

        Profile mine = profile("Mine", "Me", ownUuid(), wallpaper("Sky", "http://x/s.jpg", null),
                wallpaper("Lake", "http://x/l.jpg", null));
        // The file is taken before the retitle, so the reads below check the file the profile was
        // loaded from.
        File file = mine.getFile();
        // The profile's title no longer names its file: saves must still go to that file.
        WallpaperActivity activity = open(retitle(mine, "Renamed"), 0);
        View first = grid(activity).getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.more).getVisibility());

        first.findViewById(R.id.more).performClick();
        assertEquals(Arrays.asList("Edit", "Delete"), popupItems());
        clickPopupItem("Edit");
        ((EditText) dialog().findViewById(R.id.url)).setText("");
        clickPositive();
        assertEquals("http://x/s.jpg", read(file).getWallpapers().get(0).getUrl());

        first.findViewById(R.id.more).performClick();
        clickPopupItem("Edit");
        ((EditText) dialog().findViewById(R.id.name)).setText("Sea");
        ((EditText) dialog().findViewById(R.id.url)).setText("http://x/sea.jpg");
        clickPositive();
        assertEquals("Sea", read(file).getWallpapers().get(0).getName());
        assertEquals("http://x/sea.jpg", read(file).getWallpapers().get(0).getUrl());

        // Deleting leaves one wallpaper in the file and writes nothing under the new title's name.
        first.findViewById(R.id.more).performClick();
        clickPopupItem("Delete");
        Profile saved = read(file);
        assertEquals(1, saved.getWallpapers().size());
        assertEquals("Sky", saved.getWallpapers().get(0).getName());
        assertFalse(new File(papers(), "Renamed.potato").exists());
    }

    @Test
    public void tutorialShowsOnceUntilDismissed() {
        Profile profile = profile("P", "Ann", "other");
        WallpaperActivity activity = open(profile, 0);
        View overlay = find(activity.getWindow().getDecorView(),
                MaterialShowcaseView.class);
        assertNotNull(overlay);
        assertNotNull(textView(overlay, "Cloud Share"));
        // Dismissing the overlay is remembered, so the second open of the same profile shows none.
        textView(overlay, "GOT IT").performClick();
        idle();
        assertNull(find(activity.getWindow().getDecorView(),
                MaterialShowcaseView.class));

        WallpaperActivity again = open(profile, 0);
        assertNull(find(again.getWindow().getDecorView(),
                MaterialShowcaseView.class));
    }

    /** Runs the frames of the drawer's slide, which a drawn screen would run. */
    private void settle(DrawerLayout drawer) {
        // Fifty 20 ms steps give the slide a second of clock time; the clock moves first in each
        // step, so computeScroll sees time pass and moves the drawer on.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }
}
