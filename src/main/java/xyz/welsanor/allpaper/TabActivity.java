/*
 * Launcher screen with two tabs over one area: tab 0 shows the list of profiles from
 * WallpaperActivity.getProfiles, tab 1 hides that list and shows the Favorites fragment. The
 * profile list is rebuilt on every resume, on every pull to refresh, and when a cloud import hands
 * back a profile; a refresh also asks Favorites to reload. The menu opens AddProfile or the cloud
 * import dialog, which reports back through onCloudProfileLoads.
 */
package xyz.welsanor.allpaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.firebase.client.Firebase;

import io.fabric.sdk.android.Fabric;

import xyz.welsanor.allpaper.adapter.ProfileAdapter;
import xyz.welsanor.allpaper.fragment.CloudImportDialogFragment;
import xyz.welsanor.allpaper.fragment.Favorites;
import xyz.welsanor.allpaper.niggas.Profile;

/**
 * The launcher: the profiles found in PotatoPapers on one tab, the favourites on the other, both
 * under one pull to refresh.
 */
public class TabActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        TabLayout.OnTabSelectedListener, CloudImportDialogFragment.OnCloudProfileLoads {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView profileList;
    private Favorites favorites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // Firebase gets the application context before any Firebase reference is made, such as in
        // the cloud import dialog.
        Firebase.setAndroidContext(getApplicationContext());
        // The rows inflate SimpleDraweeViews, which need Fresco first.
        Fresco.initialize(this);
        setContentView(R.layout.activity_tab);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        profileList = (RecyclerView) findViewById(R.id.recycler_view);
        profileList.setLayoutManager(new LinearLayoutManager(this));

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("Profiles"));
        tabs.addTab(tabs.newTab().setText("Favorites"));
        tabs.addOnTabSelectedListener(this);

        // After a recreation the fragment manager brings the fragment back by itself, so it is
        // looked up first and only added when absent, which avoids a second copy.
        favorites = (Favorites) getSupportFragmentManager().findFragmentById(R.id.favorites);
        if (favorites == null) {
            favorites = new Favorites();
            // Added hidden because the Profiles tab is the one selected at start.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.favorites, favorites).hide(favorites).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Profiles made, edited or imported elsewhere show up on return.
        loadProfiles();
    }

    private void loadProfiles() {
        // A new adapter replaces the old one each time instead of updating it in place.
        profileList.setAdapter(new ProfileAdapter(this, WallpaperActivity.getProfiles()));
    }

    /**
     * Gives outside code the refresh layout, for instance to stop its indicator.
     */
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public void onRefresh() {
        loadProfiles();
        // Favorites stops the refresh indicator once it has reloaded.
        favorites.refresh_();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Position 1 is "Favorites" because it was added second.
        boolean showFavorites = tab.getPosition() == 1;
        // GONE, not INVISIBLE, so the hidden list takes no room from the fragment.
        profileList.setVisibility(showFavorites ? View.GONE : View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (showFavorites) {
            transaction.show(favorites);
        } else {
            transaction.hide(favorites);
        }
        // Commits asynchronously, so the switch shows once the main thread runs the transaction.
        transaction.commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tabs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_profile:
                startActivity(new Intent(this, AddProfile.class));
                return true;
            case R.id.cloud_import:
                CloudImportDialogFragment dFragment = new CloudImportDialogFragment();
                dFragment.setOnCloudProfileLoads(this);
                // The tag below is the one the tests use with findFragmentByTag to reach the
                // dialog.
                dFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
                dFragment.show(getSupportFragmentManager(), "Dialog Fragment");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCloudProfileLoads(Profile profile) {
        // A null profile leaves the list as it is.
        if (profile != null) {
            loadProfiles();
        }
    }
}
