/*
 * Drives the launcher's TabActivity under Robolectric, with the favourites shown on the tab at
 * index 1. favoritesTab opens that tab, and grid finds the RecyclerView inside the favourites
 * page. The tests write favourites straight into SharedPrefs, then check what the tab shows and
 * which activity a tap starts. They also check the grid's column count, which the grid_size menu
 * item changes, and which the land qualifier doubles both here and in a profile's
 * WallpaperActivity. SharedPrefs is the state that the test and the activities share.
 */
package xyz.welsanor.allpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.welsanor.allpaper.App.*;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import xyz.welsanor.allpaper.helper.SharedPrefs;
import xyz.welsanor.allpaper.niggas.Wallpaper;

/** The launcher's favourites tab: favourites, grid size, settings, and the grid's column rule. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Index 1 is the favourites tab; calling idle() after the select lets the tab finish switching
     * before callers look up its views.
     */
    private TabActivity favoritesTab() {
        TabActivity activity = launch(TabActivity.class, null);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        idle();
        return activity;
    }

    /**
     * The search is narrowed to R.id.favorites first because the activity holds another
     * recycler_view: the profile list, which ProfilesTest finds by that same id.
     */
    private RecyclerView grid(TabActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.favorites).findViewById(R.id.recycler_view);
    }

    @Test
    public void listsFavoritesSortedAndFollowsBroadcasts() {
        TabActivity activity = favoritesTab();
        // A fresh test starts with no favourites, so the empty state is shown in place of the
        // list.
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());

        // The favourites are added through SharedPrefs and not through the UI, so the list
        // updating after idle() shows that the tab follows the change by itself.
        SharedPrefs.addToFavorites(activity, wallpaper("Sky", "http://x/s.jpg", "s"));
        SharedPrefs.addToFavorites(activity, wallpaper("Lake", "http://x/l.jpg", "l"));
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.empty_state).getVisibility());
        RecyclerView grid = grid(activity);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Lake was added after Sky but sits at position 0, which is the sorted order L before S.
        assertEquals("Lake", ((TextView) grid.getChildAt(0).findViewById(R.id.wallpaper_title)).getText().toString());

        // Position 1 is therefore Sky, whose id "s" must come back in the started ViewImageSingle
        // intent.
        grid.getChildAt(1).performClick();
        Intent open = nextStarted();
        assertEquals(ViewImageSingle.class.getName(), open.getComponent().getClassName());
        assertEquals("s", ((Wallpaper) open.getSerializableExtra("wallpaper")).getId());
    }

    @Test
    public void gridSizeTogglesAndSettingsAreKept() {
        TabActivity activity = favoritesTab();
        // The favourites grid starts at 2 columns, and one grid_size toggle makes it 3 and stores
        // isComfyFavorites as false.
        assertEquals(2, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        menu(activity, R.id.grid_size);
        assertEquals(3, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        assertFalse(SharedPrefs.isComfyFavorites(activity));
        // The profiles' isComfy setting is separate and stays true after the favourites toggle.
        assertTrue("the profiles' grid keeps its own size", SharedPrefs.isComfy(activity));

        menu(activity, R.id.menu);
        // The Settings activity is built from the exact intent that the menu item started.
        Settings settings = launch(Settings.class, nextStarted());
        ((SwitchCompat) settings.findViewById(R.id.full_resolution)).performClick();
        assertTrue(SharedPrefs.isFullResolution(settings));
        ((SwitchCompat) settings.findViewById(R.id.thumb_quality)).performClick();
        assertTrue(SharedPrefs.isThumbHQ(settings));
        // Index 0: the thumb-quality switch must send the first broadcast of this test, with
        // action "thumb_quality_changed".
        assertEquals("thumb_quality_changed",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeDoublesTheColumns() {
        TabActivity activity = favoritesTab();
        assertEquals(4, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        menu(activity, R.id.grid_size);
        assertEquals(6, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());

        // The profile grid also starts at 4 columns even though the favourites grid was just
        // toggled, because it reads its own setting.
        WallpaperActivity profile = launch(WallpaperActivity.class,
                new Intent().putExtra("profile", profile("P", "Ann", "other")));
        RecyclerView wallpapers = (RecyclerView) profile.findViewById(R.id.recycler_view);
        assertEquals(4, ((GridLayoutManager) wallpapers.getLayoutManager()).getSpanCount());
        menu(profile, R.id.grid_size);
        assertEquals(6, ((GridLayoutManager) wallpapers.getLayoutManager()).getSpanCount());
    }
}
