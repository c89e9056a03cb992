/*
 * Opens single wallpapers and profiles in ViewImageSingle and ViewImage and reads their state from
 * outside. barColor gives the toolbar colour and iconOf gives the drawable behind the favourites
 * icon. Favourites are kept in SharedPrefs, so an activity launched later in a test sees the
 * toggles made in earlier ones. The showcase tutorial appears on the first single view in a test
 * and not on the second.
 */
package xyz.welsanor.allpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static xyz.welsanor.allpaper.App.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import xyz.welsanor.allpaper.helper.SharedPrefs;
import xyz.welsanor.allpaper.niggas.Profile;
import xyz.welsanor.allpaper.niggas.Wallpaper;

/** One wallpaper, favourites, swiping through a profile. */
@RunWith(RobolectricTestRunner.class)
public class ViewImageTest {

    private int barColor(Activity activity) {
        // The toolbar background must be a ColorDrawable for its colour to be read.
        return ((ColorDrawable) ((Toolbar) activity.findViewById(R.id.toolbar)).getBackground()).getColor();
    }

    private int iconOf(Activity activity) {
        // getCreatedFromResId gives the resource the icon was made from: the border heart when not
        // a favourite, the filled one when it is.
        return shadowOf(menuItem(activity, R.id.add_to_favorites).getIcon()).getCreatedFromResId();
    }

    private ViewImageSingle single(Wallpaper wallpaper) {
        return launch(ViewImageSingle.class, new Intent().putExtra("wallpaper", wallpaper));
    }

    @Test
    public void showsOneWallpaperWithItsBarsAndTutorial() {
        ViewImageSingle activity = single(wallpaper("Lake", "http://x/lake.jpg", "1"));
        assertEquals("Lake", activity.getSupportActionBar().getTitle());
        assertEquals("http://x/lake.jpg", activity.getSupportActionBar().getSubtitle());
        // With no bar colour set, the toolbar uses colorPrimaryDark.
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark), barColor(activity));

        View screen = activity.getWindow().getDecorView();
        // The three showcase steps come in this order; each "GOT IT" dismisses one, and idle lets
        // the next one appear.
        for (String title : new String[] {"Set Wallpaper", "Share Wallpaper", "Add to Favorites"}) {
            View overlay = find(screen, MaterialShowcaseView.class);
            assertNotNull(textView(overlay, title));
            textView(overlay, "GOT IT").performClick();
            idle();
        }
        // After the third step no showcase overlay is left.
        assertEquals(null, find(screen, MaterialShowcaseView.class));

        Wallpaper red = wallpaper("Red", "http://x/red.jpg", "2");
        red.setBar_color(0xFFAA0000);
        ViewImageSingle again = single(red);
        // A wallpaper's bar_color overrides the default.
        assertEquals(0xFFAA0000, barColor(again));
        assertEquals(null, find(again.getWindow().getDecorView(), MaterialShowcaseView.class));
    }

    @Test
    public void favoritesToggleByIdOrElseByUrl() {
        ViewImageSingle withId = single(wallpaper("Lake", "http://x/lake.jpg", "7"));
        assertEquals(R.drawable.ic_favorite_border_white_24dp, iconOf(withId));
        menu(withId, R.id.add_to_favorites);
        assertEquals(R.drawable.ic_favorite_white_24dp, iconOf(withId));
        // Same id, other URL: the same favourite.
        ViewImageSingle sameId = single(wallpaper("Lake", "http://x/other.jpg", "7"));
        assertEquals(R.drawable.ic_favorite_white_24dp, iconOf(sameId));

        // With no id, matching falls back to the URL, and lake.jpg is already a favourite through
        // id 7.
        ViewImageSingle noId = single(wallpaper("Sky", "http://x/lake.jpg", null));
        assertEquals(R.drawable.ic_favorite_white_24dp, iconOf(noId));
        ViewImageSingle otherUrl = single(wallpaper("Sky", "http://x/sky.jpg", null));
        assertEquals(R.drawable.ic_favorite_border_white_24dp, iconOf(otherUrl));
        menu(otherUrl, R.id.add_to_favorites);
        // Two favourites now: id 7 and the id-less sky.jpg.
        assertEquals(2, SharedPrefs.getFavorites(otherUrl).size());

        // Toggling on the first activity removes only the id-7 entry and leaves sky.jpg.
        menu(withId, R.id.add_to_favorites);
        assertEquals(R.drawable.ic_favorite_border_white_24dp, iconOf(withId));
        List<Wallpaper> left = SharedPrefs.getFavorites(withId);
        assertEquals(1, left.size());
        assertEquals("http://x/sky.jpg", left.get(0).getUrl());
    }

    @Test
    public void swipesThroughAProfile() {
        Wallpaper blue = wallpaper("Blue", "http://x/b.jpg", "b");
        blue.setBar_color(0xFF0000AA);
        Profile profile = profile("P", "Ann", "other", wallpaper("Amber", "http://x/a.jpg", "a"), blue,
                wallpaper("Cyan", "http://x/c.jpg", "c"));
        WallpaperActivity grid = launch(WallpaperActivity.class, new Intent().putExtra("profile", profile));
        ((RecyclerView) grid.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Intent tap = nextStarted();
        assertEquals(ViewImage.class.getName(), tap.getComponent().getClassName());
        ViewImage activity = launch(ViewImage.class, tap);
        assertEquals("Amber", activity.getSupportActionBar().getTitle());
        // Amber has no bar colour, so the default colorPrimaryDark is shown.
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark), barColor(activity));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        assertEquals("Blue", activity.getSupportActionBar().getTitle());
        assertEquals("http://x/b.jpg", activity.getSupportActionBar().getSubtitle());
        assertEquals(0xFF0000AA, barColor(activity));

        // The favourite action acts on the page on screen, so Blue is stored and Amber is not.
        menu(activity, R.id.add_to_favorites);
        List<Wallpaper> favorites = SharedPrefs.getFavorites(activity);
        assertEquals(1, favorites.size());
        assertEquals("Blue", favorites.get(0).getName());
    }
}
