/*
 * Shows one wallpaper profile as a grid and lets the user switch profiles through a navigation
 * drawer. onCreate takes the profile from the launching intent, while getProfiles builds the
 * drawer list from the .potato JSON files in a PotatoPapers folder on external storage; a drawer
 * click hands the chosen profile to setUp. setUp rereads that profile's file, stores it in the
 * profile field and rebuilds the title, subtitle, grid and add button. The button starts a file
 * pick, onActivityResult uploads the picked image through UploadService, and UiCallback appends
 * the returned image to the profile, writes it back to its file and calls setUp again.
 */
package xyz.welsanor.allpaper;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import xyz.welsanor.allpaper.adapter.DrawerAdapter;
import xyz.welsanor.allpaper.adapter.WallpaperAdapter;
import xyz.welsanor.allpaper.fragment.CloudShareDialogFragment;
import xyz.welsanor.allpaper.helper.DeviceUuidFactory;
import xyz.welsanor.allpaper.helper.DocumentHelper;
import xyz.welsanor.allpaper.helper.EncryptUtils;
import xyz.welsanor.allpaper.helper.IntentHelper;
import xyz.welsanor.allpaper.helper.SharedPrefs;
import xyz.welsanor.allpaper.helper.Utils;
import xyz.welsanor.allpaper.imgurmodel.ImageResponse;
import xyz.welsanor.allpaper.imgurmodel.Upload;
import xyz.welsanor.allpaper.niggas.Profile;
import xyz.welsanor.allpaper.niggas.Wallpaper;
import xyz.welsanor.allpaper.services.UploadService;

/**
 * Acts as its own click listener for the add button and as the drawer adapter's item listener, so
 * both routes end in methods of this class.
 */
public class WallpaperActivity extends AppCompatActivity implements View.OnClickListener,DrawerAdapter.OnDrawerItemClickedListener{
    private RecyclerView wallpaperGrid;
    private Context mContext;
    /**
     * The profile on screen, replaced by each setUp call and read by cloud_share and UiCallback.
     */
    private Profile profile;
    /**
     * Kept from onCreateOptionsMenu so the grid-size option can later swap the icon of item 0; it
     * is null until the menu has been created.
     */
    private Menu menu;
    private ImageView fakeCloudShare;
    FloatingActionButton fab;
    private File imageFile;
    /**
     * Built by createUpload from the picked file just before UploadService runs.
     */
    private Upload upload;
    /**
     * Created when an upload starts and dismissed by whichever UiCallback method runs.
     */
    private ProgressDialog pdialog;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private DrawerAdapter mAdapter;
    /**
     * The drawer shows this same list, so a clicked position indexes straight into it.
     */
    private ArrayList<Profile> profiles;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout Drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_wallpaper);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Fresco is set up here, before setUp fills the grid, and downsampling lets the pipeline
        // decode large images at a reduced size.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setDownsampleEnabled(true)
                .build();
        Fresco.initialize(this, config);

        mContext = this;
        // The grid must be found before setUp runs, because setUp sets its layout manager and
        // adapter.
        wallpaperGrid = (RecyclerView) findViewById(R.id.recycler_view);

        profile = (Profile) getIntent().getSerializableExtra("profile");
        // Without a "profile" extra the title and grid stay unset until a drawer item is picked.
        if (profile != null) {
            setUp(profile);
        }

        // Looked up before showShowcaseView because it is the showcase's target view.
        fakeCloudShare = (ImageView) findViewById(R.id.imageViewCloudShare);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            showShowcaseView();
        }

        // DRAWER STUFF

        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true);

        // The adapter receives this same list object, so positions reported by the drawer match
        // profiles.get(position).
        profiles = getProfiles();
        mAdapter = new DrawerAdapter(profiles);
        mRecyclerView.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter.setOnDrawerItemClickedListener(this);
        // Highlights the drawer row given by the "position" extra, or the first row when the extra
        // is absent.
        mAdapter.setSelectedItem(getIntent().getIntExtra("position", 0));

        Drawer = (DrawerLayout) findViewById(R.id.DrawerLayout);
        mDrawerToggle = new ActionBarDrawerToggle(this, Drawer, toolbar, R.string.openDrawer, R.string.closeDrawer){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        Drawer.setDrawerListener(mDrawerToggle);

        // Brings the toggle's icon in line with the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onDrawerItemClicked(int position) {
        Log.d("MainActivity", "Position: " + position);
        Drawer.closeDrawers();
        // Only the file reference of the drawer's copy matters, since setUp rereads the profile
        // from disk.
        setUp(profiles.get(position));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when it is closed does the activity handle back
        // normally.
        if(Drawer.isDrawerOpen(GravityCompat.START)){
            Drawer.closeDrawers();
        }
        else{
            super.onBackPressed();
        }

    }

    /**
     * Parses profile.getFile() into a new Profile so the screen shows the file's current content,
     * then reattaches the same File to that new object. On IOException the passed object is used
     * unchanged.
     */
    private void setUp(Profile profile) {
        Gson gson = new Gson();
        try {
            File file = profile.getFile();
            FileReader reader = new FileReader(profile.getFile().toString());
            profile = gson.fromJson(reader, Profile.class);
            reader.close();
            profile.setFile(file);
        } catch (IOException e) {

        }
        // Cloud share and upload act on the profile shown, also after a drawer pick.
        this.profile = profile;
        getSupportActionBar().setTitle(profile.getTitle());
        // The device id is base64-encoded before being compared with the profile's uuid; an equal
        // value shows "You" as subtitle, any other value or a null uuid shows the author.
        String mUUID = EncryptUtils.base64encode(new DeviceUuidFactory(mContext).getDeviceUuid().toString());
        if(profile.getUuid()!=null){
            if (mUUID.compareTo(profile.getUuid()) != 0) {
                getSupportActionBar().setSubtitle(profile.getAuthor());
            } else {
                getSupportActionBar().setSubtitle("You");
            }
        }
        else{
            getSupportActionBar().setSubtitle(profile.getAuthor());
        }
        if (profile != null) {
            // Comfy mode uses 2 columns in portrait and 4 in landscape, otherwise 3 and 6, so a
            // phone in portrait with comfy off gets 3 columns.
            if (SharedPrefs.isComfy(mContext)) {
                if (isLandscape()) {
                    wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 4));
                } else {
                    wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 2));
                }
            } else {
                if (isLandscape()) {
                    wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 6));
                } else {
                    wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 3));
                }
            }
            // Sorts the wallpaper list in place by its natural order before the adapter receives
            // that same list.
            Collections.sort(profile.getWallpapers());
            wallpaperGrid.setAdapter(new WallpaperAdapter(mContext, profile.getWallpapers(), profile));

        }
        String uuid = EncryptUtils.base64encode(new DeviceUuidFactory(mContext).getDeviceUuid().toString());
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);
        // The add button appears only when the profile's uuid equals this device's encoded id; a
        // null uuid hides it.
        if(profile.getUuid()!=null){
            fab.setVisibility(uuid.compareTo(profile.getUuid()) == 0 ? View.VISIBLE:View.GONE);
        }
        else{
            fab.setVisibility(View.GONE);
        }
    }

    private void showShowcaseView() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half second between each showcase view

        // The second argument is the sequence's id string.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "All Papers Cloud Sharex");

        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
            }
        });

        sequence.setConfig(config);

        // The sequence holds a single item, pointing the Cloud Share description at the
        // fakeCloudShare view.
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setTarget(fakeCloudShare)
                        .setTitleText("Cloud Share")
                        .setDismissText("GOT IT")
                        .setContentText(mContext.getResources().getString(R.string.cloud_share_description))
                        .build()
        );

        sequence.start();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setBars(int color) {
        // A color of 0 falls back to colorPrimaryDark, so callers can pass 0 for the default.
        if (color == 0) {
            color = mContext.getResources().getColor(R.color.colorPrimaryDark);
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status and navigation bars get the color passed through Utils.darken with 0.3, and
            // only on Lollipop or later, where these window calls exist.
            getWindow().setStatusBarColor(Utils.darken(color, 0.3));
            getWindow().setNavigationBarColor(Utils.darken(color, 0.3));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only IntentHelper.FILE_PICK with RESULT_OK is handled. Other results are passed to super
        // and ignored.
        if (requestCode == IntentHelper.FILE_PICK && resultCode == RESULT_OK) {
            Uri returnUri = data.getData();
            // Resolves the returned content URI to a file path; a null or empty path ends the
            // method before any upload or dialog.
            String filePath = DocumentHelper.getPath(this, returnUri);

            if (filePath == null || filePath.isEmpty()) return;

            imageFile = new File(filePath);
            // Must run before Execute, which receives the upload field that createUpload fills.
            createUpload(imageFile);
            new UploadService(this).Execute(upload, new UiCallback());
            pdialog = new ProgressDialog(this);
            // The dialog cannot be cancelled by back or by touches outside, so it stays until
            // UiCallback dismisses it.
            pdialog.setCancelable(false);
            pdialog.setMessage("Uploading ....");
            pdialog.show();
            pdialog.setCanceledOnTouchOutside(false);

        }

    }

    private void createUpload(File image) {
        upload = new Upload();
        upload.image = image;
        // The upload title is the bare file name, for example "sunset.jpg" for a file at
        // /sdcard/Pictures/sunset.jpg.
        upload.title = image.getName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.fab:
                // The chooser's result comes back through onActivityResult, which acts on it only
                // for IntentHelper.FILE_PICK.
                IntentHelper.chooseFileIntent(this);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wallpapers, menu);

        // Item 0 of the inflated menu is treated as the grid-size option; its icon shows the
        // current mode.
        if (SharedPrefs.isComfy(mContext)) {
            menu.getItem(0).setIcon(R.drawable.ic_view_comfy_white_24dp);
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_apps_white_24dp);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's home button goes through onBackPressed, so it closes an open drawer
            // first.
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.grid_size: {
                // Flips the stored preference and then reads it back: with comfy on in landscape,
                // the next tap turns it off, shows the apps icon and sets 6 columns.
                SharedPrefs.setComfy(mContext, !SharedPrefs.isComfy(mContext));
                if (SharedPrefs.isComfy(mContext)) {
                    menu.getItem(0).setIcon(R.drawable.ic_view_comfy_white_24dp);
                    if (isLandscape()) {
                        wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 4));
                    } else {
                        wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 2));
                    }
                } else {
                    menu.getItem(0).setIcon(R.drawable.ic_apps_white_24dp);
                    if (isLandscape()) {
                        wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 6));
                    } else {
                        wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 3));
                    }
                }
                break;
            }
            case R.id.cloud_share: {
                cloud_share();
                break;
            }
        }
        // Returns true for every item, including ones no case handles.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void cloud_share() {
        CloudShareDialogFragment dFragment = new CloudShareDialogFragment();
        Bundle args = new Bundle();
        // Passes the profile on screen.
        args.putSerializable("profile", profile);
        dFragment.setArguments(args);
        dFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        dFragment.show(getSupportFragmentManager(), "Dialog Fragment");
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }


    /**
     * Static and free of activity state, so it reads only from storage. The filter lowercases
     * names before checking the suffix, so "Nature.POTATO" is accepted as well as "nature.potato".
     */
    static ArrayList<Profile> getProfiles()
    {
        ArrayList<Profile> profiles = new ArrayList<>();


        File directory = new File(Environment.getExternalStorageDirectory()+ "/" + "PotatoPapers");
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".potato");
            }
        });

        // listFiles gives null when the folder is missing or unreadable; that case, like an empty
        // folder, returns an empty list.
        if(files != null && files.length > 0){
            for ( int i = 0; i < files.length; i++)
            {
                try
                {
                    Log.d("Files", "FileName:" + files[i].getName());
                    Gson gson = new Gson();
                    FileReader reader = new FileReader(files[i].toString());
                    Profile profile = gson.fromJson(reader, Profile.class);
                    reader.close();
                    // Ties each parsed profile to its source file so setUp can reread it and
                    // UiCallback can write to it.
                    profile.setFile(files[i]);
                    profiles.add(profile);

                }
                catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return profiles;
    }


    /**
     * Receives the upload result; both methods dismiss the progress dialog shown in
     * onActivityResult.
     */
    private class UiCallback implements Callback<ImageResponse> {

        @Override
        public void success(ImageResponse imageResponse, Response response) {
            Log.d("AddWallpaperAdapter", "Success");
            Wallpaper wallpaper = new Wallpaper();
            wallpaper.setName(imageResponse.data.title);
            wallpaper.setUrl(imageResponse.data.link);
            // The thumbnail URL is set to the same link as the full image.
            wallpaper.setThumb_url(imageResponse.data.link);
            wallpaper.setId(imageResponse.data.id);
            profile.getWallpapers().add(wallpaper);
            Gson gson = new Gson();
            // The updated profile is written back as JSON to its own file, so setUp's reload below
            // picks up the new wallpaper.
            Utils.generateNoteOnSDNoExt(mContext, profile.getFile().getName(), gson.toJson(profile));
            // setUp then installs a new adapter built from the reloaded profile, replacing the one
            // notified here.
            wallpaperGrid.getAdapter().notifyDataSetChanged();
            setUp(profile);
            pdialog.dismiss();
        }

        @Override
        public void failure(RetrofitError error) {
            // A null error only adds a "No Internet" log; the user sees the same failure toast in
            // every case.
            if(error == null){
                Log.d("AddWallpaperAdapter", "No Internet");
            }
            Toast.makeText(mContext,"Failed to upload", Toast.LENGTH_LONG).show();
            pdialog.dismiss();
        }
    }

}
