/*
 * Builds one new profile in memory and writes it as JSON to a .potato file in PotatoPapers.
 * onCreate hands the grid adapter the profile's own wallpaper list, so a tap on the adapter's add
 * tile comes back to onAddWallpaperClicked, which appends to that same list and tells the adapter.
 * The toolbar's save item runs save, which fills in title, author and the encoded device id,
 * writes the file and closes the screen. Nothing reaches storage before save.
 */
package xyz.welsanor.allpaper;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import xyz.welsanor.allpaper.adapter.AddWallpaperAdapter;
import xyz.welsanor.allpaper.helper.DeviceUuidFactory;
import xyz.welsanor.allpaper.helper.EncryptUtils;
import xyz.welsanor.allpaper.helper.Utils;
import xyz.welsanor.allpaper.niggas.Profile;
import xyz.welsanor.allpaper.niggas.Wallpaper;

/**
 * Makes a new profile on this device: title, author and the wallpapers added by name and URL.
 */
public class AddProfile extends AppCompatActivity implements AddWallpaperAdapter.OnAddWallpaperClickedListener {
    private EditText mTitle, mAuthor;
    /**
     * Lives as long as the activity; its wallpaper list is the exact list object the adapter
     * shows, so every change to it must be followed by a notify call on the adapter.
     */
    private Profile profile = new Profile();
    private AddWallpaperAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // Set up before setContentView and before the adapter exists, so the views they create can
        // use Fresco.
        Fresco.initialize(this);
        setContentView(R.layout.activity_add_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTitle = (EditText) findViewById(R.id.title);
        mAuthor = (EditText) findViewById(R.id.author);
        RecyclerView wallpaperGrid = (RecyclerView) findViewById(R.id.recycler_view);
        wallpaperGrid.setLayoutManager(new GridLayoutManager(this, 2));
        // Shares the list rather than copying it, so adding to the profile's wallpapers is all it
        // takes to grow the grid.
        adapter = new AddWallpaperAdapter(this, profile.getWallpapers(), profile);
        adapter.setOnWallpaperAddClickListener(this);
        wallpaperGrid.setAdapter(adapter);
    }

    @Override
    public void onAddWallpaperClicked() {
        View promptsView = getLayoutInflater().inflate(R.layout.dialog_add_wallpaper, null);
        final EditText name = (EditText) promptsView.findViewById(R.id.name);
        final EditText url = (EditText) promptsView.findViewById(R.id.url);
        promptsView.findViewById(R.id.paste).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getText is null when the clipboard holds nothing, and the field is then cleared
                // to an empty string.
                CharSequence clipText = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getText();
                url.setText(clipText != null ? clipText.toString() : "");
            }
        });
        // Not cancelable, so back or a tap outside does nothing; only Add or Cancel closes it.
        new AlertDialog.Builder(this)
                .setView(promptsView)
                .setTitle("Add Wallpaper")
                .setCancelable(false)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty URL adds nothing.
                        if (!url.getText().toString().isEmpty()) {
                            // Only the URL is checked, so a wallpaper may be added with an empty
                            // name.
                            Wallpaper wallpaper = new Wallpaper();
                            wallpaper.setName(name.getText().toString());
                            wallpaper.setUrl(url.getText().toString());
                            profile.getWallpapers().add(wallpaper);
                            // The adapter is told after the add because it reads the shared list
                            // directly.
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, handled or not, is reported as consumed by the return below.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:
                save();
                break;
        }
        return true;
    }

    /**
     * An empty title saves nothing. The profile carries this device's encoded id, which makes it
     * editable here.
     */
    private void save() {
        String title = mTitle.getText().toString();
        if (title.isEmpty()) {
            return;
        }
        profile.setTitle(title);
        profile.setAuthor(mAuthor.getText().toString());
        // The 36-character UUID string is 36 UTF-8 bytes, which Base64 turns into 48 characters.
        profile.setUuid(EncryptUtils.base64encode(new DeviceUuidFactory(this).getDeviceUuid().toString()));
        // The file is named after the title, so a second profile with the same title replaces the
        // first one's file; the screen closes even if the write fails, since the helper only logs
        // errors.
        Utils.generateNoteOnSD(this, title, new Gson().toJson(profile));
        finish();
    }
}
