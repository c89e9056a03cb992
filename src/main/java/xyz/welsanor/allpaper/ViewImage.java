/*
 * Shows a swipeable full-screen gallery of one profile's wallpapers, and lets the user favorite
 * the page on screen or pass its image to a "Set as" chooser. onCreate reads a Wallpaper, the
 * Profile's list and a start index from the launching Intent, then builds a ViewPager whose
 * adapter creates one Fresco view per page. current_position follows the selected page, and the
 * menu actions and the background task read it. Each page's postprocessor stores its decoded
 * Bitmap on its own Wallpaper entry, so an image can only be used once its page has loaded. The
 * bar colors follow the selected wallpaper.
 */
package xyz.welsanor.allpaper;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import xyz.welsanor.allpaper.helper.PictUtil;
import xyz.welsanor.allpaper.helper.SharedPrefs;
import xyz.welsanor.allpaper.helper.Utils;
import xyz.welsanor.allpaper.niggas.Profile;
import xyz.welsanor.allpaper.niggas.Wallpaper;

public class ViewImage extends AppCompatActivity {
    private Wallpaper wallpaper;
    private Context mContext;
    /**
     * The save task that is running, kept so a later menu tap can cancel it before starting
     * another.
     */
    private SetWallpaper setWallpaper;
    private List<Wallpaper> wallpapers;
    private Bitmap wallBitmap;
    /**
     * Filled from the list size in onCreate; getCount reads the list directly instead.
     */
    private int NUM_PAGES = 0;

    private Toolbar mToolbar;
    private ViewPager mPager;
    private ImagePagerAdapter mPagerAdapter;
    /**
     * Index into wallpapers of the page on screen. It starts from the "position" extra and
     * onPageSelected updates it. The menu actions and SetWallpaper index the list with it, so it
     * has to stay in range.
     */
    int current_position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // From API 21 on, content is laid out under the status bar, which is made transparent;
            // LAYOUT_STABLE keeps the insets steady as system bars show or hide.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_view_image);

        mContext = this;
        // Fresco has to be initialized before any SimpleDraweeView exists; the pager's views are
        // created later, in instantiateItem.
        Fresco.initialize(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        wallpaper = (Wallpaper) getIntent().getSerializableExtra("wallpaper");
        // The Profile extra is required, because its list backs the pager, the titles and both
        // menu actions.
        wallpapers = ((Profile) getIntent().getSerializableExtra("profile")).getWallpapers();
        // Defaults to -1 when the extra is absent.
        current_position = getIntent().getIntExtra("position", -1);
        NUM_PAGES = wallpapers.size();

        // The first title comes from the "wallpaper" extra, but titles after a swipe come from the
        // list entry of the selected page.
        if (wallpaper != null) {
            getSupportActionBar().setTitle(wallpaper.getName());
            getSupportActionBar().setSubtitle(wallpaper.getUrl());
        }

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ImagePagerAdapter();
        mPager.setAdapter(mPagerAdapter);
        // The listener is attached only after this jump, so it never sees the starting page; the
        // bars for that page are therefore colored by the direct call below.
        mPager.setCurrentItem(current_position);

        setBars(wallpapers.get(current_position).getBar_color());

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Everything switches to the new entry. For example, after a swipe from page 2 to
                // page 3 the title, subtitle and bar color come from wallpapers.get(3), and the
                // menu then acts on index 3.
                getSupportActionBar().setTitle(wallpapers.get(position).getName());
                getSupportActionBar().setSubtitle(wallpapers.get(position).getUrl());
                current_position = position;
                setBars(wallpapers.get(current_position).getBar_color());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }


        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setBars(int barColor) {
        Log.d("ViewImage", "Color: " +barColor);

        if (barColor == 0)
            barColor = mContext.getResources().getColor(R.color.colorPrimaryDark);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(barColor));

        // setNavigationBarColor exists only from API 21, so the runtime check is needed even with
        // @TargetApi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Utils.darken(barColor, 0.3));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch ends at the shared return true, so the item counts as handled even when no
        // action runs.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the Back button.
                onBackPressed();
                break;
            case R.id.add_to_favorites:
                // The page on screen, not the wallpaper the activity was opened with.
                SharedPrefs.addToFavorites(mContext, wallpapers.get(current_position));
                break;
            case R.id.use_image:
                // Cancelling the earlier task keeps it from reaching onPostExecute, so only the
                // latest run opens a chooser. None starts before the page's image has decoded.
                if (setWallpaper != null)
                    setWallpaper.cancel(true);
                if (wallpapers.get(current_position).getBitmap() != null) {
                    setWallpaper = new SetWallpaper();
                    setWallpaper.execute();
                }
                break;
        }
        return true;
    }

    /**
     * Writes the current page's bitmap to PictUtil's cache file off the UI thread, then opens a
     * chooser on that file. A progress dialog that can't be dismissed stays up until the file is
     * written.
     */
    class SetWallpaper extends AsyncTask<Void, Void, Void> {
        ProgressDialog pdialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new ProgressDialog(ViewImage.this);
            // Neither Back nor an outside touch closes the dialog; only onPostExecute does.
            pdialog.setCancelable(false);
            pdialog.setMessage("Potating. . .");
            pdialog.show();
            pdialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pdialog.dismiss();

            Uri myUri = Uri.parse("file://" + PictUtil.getCacheFilename());
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(myUri, "image/jpeg");
            intent.putExtra("mimeType", "image/jpeg");
            startActivity(Intent.createChooser(intent, "Set as:"));

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The bitmap is looked up through current_position at run time, so it belongs to the
            // page that is current when the background work starts.
            if(wallpapers.get(current_position).getBitmap() != null) {
                PictUtil.saveToCacheFile(wallpapers.get(current_position).getBitmap());
            }
            return null;
        }
    }

    /**
     * Creates a SimpleDraweeView for each page on demand and removes it when the pager drops that
     * page. The view itself is returned as the page key, so isViewFromObject compares by identity.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * Holds only the most recently created page view; each instantiateItem call replaces it.
         */
        SimpleDraweeView draweeView;

        @Override
        public int getCount() {
            return wallpapers.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Screen size in pixels: Display.getSize from API 14 on, and the older getWidth and
            // getHeight before that.
            final int width;
            final int height;

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();

            Log.d("ViewImage", "Loading Image in position - "+position);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                display.getSize(size);
                width = size.x;
                height = size.y;
            }
            else {
                width = display.getWidth();
                height = display.getHeight();
            }

            draweeView = new SimpleDraweeView(mContext);

            // Fresco calls process with the decoded bitmap. The final position that is captured
            // makes each page write to its own list entry, which the use_image action checks
            // before saving.
            Postprocessor keepBitmapPostprocessor = new BasePostprocessor() {
                @Override
                public String getName () {
                    return "keepBitmapPostprocessor";
                }

                @Override
                public void process (Bitmap bitmap) {
                    // Keep the decoded bitmap so it can be set as wallpaper later
                    wallpapers.get(position).setBitmap(bitmap);
                }
            };


            // The entry's URL is requested with no resize options, so the image decodes at full
            // resolution.
            final ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(wallpapers.get(position).getUrl()))
                    .setPostprocessor(keepBitmapPostprocessor)
                    .build();

            final PipelineDraweeController controller = (PipelineDraweeController)
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(draweeView.getController())
                            .build();
            draweeView.setController(controller);

            // Index 0 puts the view first among the container's children; ViewPager places the
            // pages itself.
            container.addView(draweeView, 0);

            return draweeView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast holds because SimpleDraweeView is a subclass of ImageView.
            container.removeView((ImageView) object);
        }
    }

    /**
     * Builds a gesture listener bound to one page position. Long press and double tap only log
     * that position, and onDoubleTap returns true so the gesture is consumed.
     */
    private GestureDetector.SimpleOnGestureListener createTapListener(final int position) {
        return new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                Log.d("MyPagerAdapter", "onLongPress: " + position);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.d("MyPagerAdapter", "onLongPress: " + position);

                // true if the event is consumed, false if
                // the event should continue dispatching.
                return true;
            }
        };
    }

}
