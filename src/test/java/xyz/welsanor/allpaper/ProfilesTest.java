/*
 * Exercises the profile list in TabActivity, editing and deleting profiles, and AddProfile.
 * Profiles are made with App.profile before launch, and changes are checked by reading the saved
 * .potato file from papers() back in. row finds a row by its title after list forces a layout.
 * Ownership sets the row menu: a profile whose uuid is ownUuid() offers Edit and Delete, while
 * another's offers only Delete. In AddProfile the last child of the wallpaper list opens the add
 * dialog, and the profile is saved only once its title and author are filled.
 */
package xyz.welsanor.allpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static xyz.welsanor.allpaper.App.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import xyz.welsanor.allpaper.niggas.Profile;

/** The launcher's profile list, editing and deleting a profile, making one. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private RecyclerView list(TabActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // An exact 480x4000 pixel measure and layout makes the RecyclerView bind enough rows that
        // every profile in these tests is a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private View row(TabActivity activity, String title) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.profile_title)).getText().toString())) {
                return row;
            }
        }
        // Failing with the title named makes a missing or renamed row obvious.
        throw new AssertionError("no row " + title);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsProfilesWithPreviewsAndRefreshes() {
        profile("Mine", "Me", ownUuid(), wallpaper("a", "http://x/a.jpg", null));
        profile("Theirs", "Ann", "other", wallpaper("a", "http://x/a.jpg", null), wallpaper("b", "http://x/b.jpg", null),
                wallpaper("c", "http://x/c.jpg", null), wallpaper("d", "http://x/d.jpg", null), wallpaper("e", "http://x/e.jpg", null),
                wallpaper("f", "http://x/f.jpg", null));
        TabActivity activity = launch(TabActivity.class, null);

        View mine = row(activity, "Mine");
        // Own profiles show "You" in place of the stored author "Me"; with one wallpaper the
        // single preview is used, not the multiple one.
        assertEquals("You", text(mine, R.id.profile_author));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.wallpaper_single).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.wallpaper_multiple).getVisibility());
        View theirs = row(activity, "Theirs");
        assertEquals("Ann", text(theirs, R.id.profile_author));
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.wallpaper_multiple).getVisibility());
        // Six wallpapers give the label "2+", not 6.
        assertEquals("2+", text(theirs, R.id.total_images));

        // This profile is written after launch, so it appears only after a refresh.
        profile("New", "Bob", null);
        // Refreshing is set on first, so the later check that it ended shows onRefresh clears it.
        activity.getSwipeRefreshLayout().setRefreshing(true);
        activity.onRefresh();
        idle();
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertFalse(activity.getSwipeRefreshLayout().isRefreshing());

        row(activity, "Theirs").performClick();
        Intent open = nextStarted();
        assertEquals(WallpaperActivity.class.getName(), open.getComponent().getClassName());
        // Tapping a row hands its Profile on as the "profile" extra of a WallpaperActivity intent.
        assertEquals("Theirs", ((Profile) open.getSerializableExtra("profile")).getTitle());
    }

    @Test
    public void editsAndDeletesOwnProfilesOnly() {
        profile("Mine", "Me", ownUuid(), wallpaper("a", "http://x/a.jpg", null));
        profile("Theirs", "Ann", "other");
        TabActivity activity = launch(TabActivity.class, null);

        row(activity, "Theirs").findViewById(R.id.more).performClick();
        // A profile with another uuid gets only Delete.
        assertEquals(Arrays.asList("Delete"), popupItems());

        row(activity, "Mine").findViewById(R.id.more).performClick();
        clickPopupItem("Edit");
        ((EditText) dialog().findViewById(R.id.name)).setText("");
        clickPositive();
        // An empty name is not saved: the title stays "Mine".
        assertEquals("Mine", read(new File(papers(), "Mine.potato")).getTitle());

        row(activity, "Mine").findViewById(R.id.more).performClick();
        clickPopupItem("Edit");
        ((EditText) dialog().findViewById(R.id.name)).setText("Renamed");
        ((EditText) dialog().findViewById(R.id.author)).setText("Someone");
        clickPositive();
        Profile saved = read(new File(papers(), "Mine.potato"));
        assertEquals("Renamed", saved.getTitle());
        assertEquals("Someone", saved.getAuthor());
        assertEquals(1, saved.getWallpapers().size());
        // Edits are written back into the file the profile was loaded from, so Mine.potato keeps
        // its name after the rename; the row is then found by the new title.
        assertFalse(new File(papers(), "Renamed.potato").exists());

        row(activity, "Renamed").findViewById(R.id.more).performClick();
        clickPopupItem("Delete");
        assertFalse(new File(papers(), "Mine.potato").exists());
        // Delete removes the file and drops the row, leaving only Theirs.
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void createsAProfileCarryingThisDevicesId() {
        TabActivity tabs = launch(TabActivity.class, null);
        menu(tabs, R.id.add_profile);
        AddProfile activity = launch(AddProfile.class, nextStarted());
        RecyclerView wallpapers = (RecyclerView) activity.findViewById(R.id.recycler_view);

        // With no wallpapers yet, child 0 is the add entry; a dialog with a name but no pasted URL
        // adds nothing, so the count stays 1.
        wallpapers.getChildAt(0).performClick();
        ((EditText) dialog().findViewById(R.id.name)).setText("Nothing");
        clickPositive();
        assertEquals(1, wallpapers.getAdapter().getItemCount());

        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("url", "http://x/lake.jpg"));
        for (String name : new String[] {"Lake", "Sky"}) {
            // The add entry stays last, so after Lake and Sky the children are Lake, Sky and add,
            // and deleting child 1 removes Sky.
            wallpapers.getChildAt(wallpapers.getChildCount() - 1).performClick();
            ((EditText) dialog().findViewById(R.id.name)).setText(name);
            dialog().findViewById(R.id.paste).performClick();
            clickPositive();
        }
        assertEquals(3, wallpapers.getAdapter().getItemCount());
        wallpapers.getChildAt(1).findViewById(R.id.more).performClick();
        assertEquals(Arrays.asList("Delete"), popupItems());
        clickPopupItem("Delete");
        assertEquals(2, wallpapers.getAdapter().getItemCount());

        menu(activity, R.id.save);
        assertFalse(activity.isFinishing());
        // A save with no title or author keeps the activity open and writes nothing; File.list()
        // returns null because the papers directory was not even created.
        assertNull(papers().list());

        ((EditText) activity.findViewById(R.id.title)).setText("Trip");
        ((EditText) activity.findViewById(R.id.author)).setText("Me");
        menu(activity, R.id.save);
        assertTrue(activity.isFinishing());
        Profile saved = read(new File(papers(), "Trip.potato"));
        assertEquals("Me", saved.getAuthor());
        // The new profile gets this device's uuid, which is what later makes it editable as an own
        // profile.
        assertEquals(ownUuid(), saved.getUuid());
        assertEquals(1, saved.getWallpapers().size());
        assertEquals("Lake", saved.getWallpapers().get(0).getName());
        assertEquals("http://x/lake.jpg", saved.getWallpapers().get(0).getUrl());
    }
}
