/*
 * Shows the favourite wallpapers stored in SharedPrefs as a sorted grid, or an empty-state view
 * when there are none. The column count depends on the comfy setting and the orientation: comfy
 * gives 2 columns in portrait and 4 in landscape, otherwise 3 and 6. It is applied when the view
 * is created, on configuration change, and when the grid_size menu item toggles the setting. A
 * broadcast receiver, registered in onCreateView and unregistered in onDestroy, reloads the list
 * on "favorites_added" or "thumb_quality_changed". Reloads go through SetUpViews, which posts
 * refresh to the UI thread and then stops the host TabActivity's swipe-refresh spinner.
 */
package xyz.welsanor.allpaper.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.List;

import xyz.welsanor.allpaper.R;
import xyz.welsanor.allpaper.Settings;
import xyz.welsanor.allpaper.TabActivity;
import xyz.welsanor.allpaper.adapter.FavoriteWallpaperAdapter;
import xyz.welsanor.allpaper.helper.SharedPrefs;
import xyz.welsanor.allpaper.niggas.Wallpaper;

public class Favorites extends Fragment {

    private Context mContext;
    private LinearLayout emptyState;
    private RecyclerView wallpaperGrid;
    /**
     * Tracks whether mIntentReceiver is registered, so onCreateView registers it only when it is
     * not already registered and onDestroy unregisters only a registered receiver.
     */
    boolean mAttached;

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("favorites_added") || action.equals("thumb_quality_changed")) {
                refresh();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAttached) {
            getContext().unregisterReceiver(mIntentReceiver);
            mAttached = false;
        }
        Log.d("Favorites", "Destroyed");
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        // The activity is kept as mContext and reused by refresh, by the menu handlers and by
        // every GridLayoutManager built here.
        mContext = getActivity();
        emptyState = (LinearLayout) view.findViewById(R.id.empty_state);
        wallpaperGrid = (RecyclerView) view.findViewById(R.id.recycler_view);
        if (SharedPrefs.isComfyFavorites(mContext)) {
            if(isLandscape()) {
                wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 4));
            } else {
                wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 2));
            }
        } else {
            if(isLandscape()) {
                wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 6));
            } else {
                wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 3));
            }
        }
        // The first load goes through SetUpViews, so the host must be a TabActivity: onPostExecute
        // casts getActivity() to reach its swipe-refresh layout.
        new SetUpViews().execute();
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        if (!mAttached) {
            mAttached = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("favorites_added");
            filter.addAction("thumb_quality_changed");
            getContext().registerReceiver(mIntentReceiver, filter);
            Log.d("Favorites", "Attached");
        }
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the layout manager is replaced, so the adapter and its list stay as they are while
        // the column count follows the new orientation.
        if (SharedPrefs.isComfyFavorites(mContext)) {
            if(isLandscape()) {
                wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 4));
            } else {
                wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 2));
            }
        } else {
            if(isLandscape()) {
                wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 6));
            } else {
                wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 3));
            }
        }
    }

    /**
     * Runs refresh and then clears the refreshing state of the TabActivity's swipe-refresh layout.
     */
    private class SetUpViews extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // refresh touches views, so doInBackground only posts it to the UI thread; loading and
            // sorting the favourites therefore also run on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ((TabActivity)getActivity()).getSwipeRefreshLayout().setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks the grid up again from the current view each time the fragment resumes, so later
        // layout and adapter changes go to that view.
        wallpaperGrid = (RecyclerView) getView().findViewById(R.id.recycler_view);
    }

    /**
     * Public entry point for reloading from outside; like the first load it goes through
     * SetUpViews and so ends by clearing the TabActivity's refreshing state.
     */
    public void refresh_() {
        new SetUpViews().execute();
    }

    private void refresh() {
        List<Wallpaper> favorites = SharedPrefs.getFavorites(mContext);
        // An empty list shows the empty state and hides the grid, but the code below still runs
        // and sets an adapter over the empty list.
        if (favorites.size() < 1) {
            emptyState.setVisibility(View.VISIBLE);
            wallpaperGrid.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            wallpaperGrid.setVisibility(View.VISIBLE);
        }
        // Collections.sort uses Wallpaper's natural ordering, so Wallpaper must be Comparable; a
        // new adapter is built on every refresh.
        Collections.sort(favorites);
        wallpaperGrid.setAdapter(new FavoriteWallpaperAdapter(mContext, favorites));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflated with the activity's menu inflater; the first item's icon shows the current
        // mode, the comfy icon when comfy and the apps icon otherwise, matching what
        // onOptionsItemSelected sets.
        getActivity().getMenuInflater().inflate(R.menu.favorites, menu);
        if (SharedPrefs.isComfyFavorites(mContext)) {
            menu.getItem(0).setIcon(R.drawable.ic_view_comfy_white_24dp);
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_apps_white_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.grid_size:
                // The setting is toggled first and read back, so the branch follows the new value:
                // from comfy in portrait, a tap stores non-comfy, sets the apps icon and switches
                // to 3 columns.
                SharedPrefs.setComfyFavorites(mContext, !SharedPrefs.isComfyFavorites(mContext));
                if (SharedPrefs.isComfyFavorites(mContext)) {
                    item.setIcon(R.drawable.ic_view_comfy_white_24dp);
                    if(isLandscape()) {
                        wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 4));
                    } else {
                        wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 2));
                    }
                } else {
                    item.setIcon(R.drawable.ic_apps_white_24dp);
                    if(isLandscape()) {
                        wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 6));
                    } else {
                        wallpaperGrid.setLayoutManager(new GridLayoutManager(mContext, 3));
                    }
                }
                break;
            case R.id.menu:
                // Opens the Settings activity from the fragment's stored context.
                Intent i = new Intent(mContext, Settings.class);
                mContext.startActivity(i);
                break;
            default:
                break;
        }
        // Returns true for every item, including ones not handled above, so the selection is
        // consumed here.
        return true;
    }

    /**
     * Reads the current orientation from resources, so after rotation it already reflects the new
     * configuration.
     */
    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
