/*
 * Shows one wallpaper full screen, with actions to favorite it, share it, or pass it to a "Set as"
 * chooser. onCreate reads the Wallpaper from the launching Intent, colors the bars, and loads the
 * URL into a Fresco view. A saved preference decides whether the image loads at full resolution or
 * scaled to about twice the screen size. The request's postprocessor keeps the decoded Bitmap in
 * wallBitmap; the share and set actions both need it, and both write it to PictUtil's one cache
 * file in an AsyncTask before starting a chooser on that file. A three-step showcase sequence,
 * keyed by a fixed id, points at placeholder icons for the actions.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;

import io.fabric.sdk.android.Fabric;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import xyz.welsanor.allpaper.helper.PictUtil;
import xyz.welsanor.allpaper.helper.SharedPrefs;
import xyz.welsanor.allpaper.helper.Utils;
import xyz.welsanor.allpaper.niggas.Wallpaper;

public class ViewImageSingle extends AppCompatActivity {
    private Wallpaper wallpaper;
    private Context mContext;
    /**
     * The set and share tasks that are running, kept so a repeated tap cancels the earlier run
     * before starting a new one.
     */
    private SetWallpaper setWallpaper;
    private ShareImage shareImage;
    /**
     * Set by the postprocessor once the image decodes. While it is null, the share and set actions
     * do nothing.
     */
    private Bitmap wallBitmap;
    private Toolbar mToolbar;
    private SimpleDraweeView draweeView;
    /**
     * In this class these views serve only as targets for the showcase sequence.
     */
    private ImageView fakeFavorites, fakeSetWallpaper, fakeShare;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // This runs before setContentView because the layout inflates the SimpleDraweeView
        // R.id.image, which needs Fresco ready.
        Fresco.initialize(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_view_image_single);

        mContext = this;

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        wallpaper = (Wallpaper) getIntent().getSerializableExtra("wallpaper");

        // The null check guards only the title and the bars; the request below calls
        // wallpaper.getUrl() anyway, so the "wallpaper" extra is required.
        if (wallpaper != null) {
            getSupportActionBar().setTitle(wallpaper.getName());
            getSupportActionBar().setSubtitle(wallpaper.getUrl());
            setBars(wallpaper.getBar_color());
        }

        draweeView = (SimpleDraweeView) findViewById(R.id.image);

        final int width;
        final int height;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // The target is twice the screen size. For example, a 1080x1920 screen gives
        // ResizeOptions(2160, 3840). Only the low-resolution branch uses it.
        if (isICS()) {
            display.getSize(size);
            width = size.x*2;
            height = size.y*2;
        }
        else {
            width = display.getWidth()*2;
            height = display.getHeight()*2;
        }

        // Fresco calls process with each decoded bitmap, and it is stored for the share and set
        // actions to use later.
        Postprocessor keepBitmapPostprocessor = new BasePostprocessor() {
            @Override
            public String getName () {
                return "keepBitmapPostprocessor";
            }

            @Override
            public void process (Bitmap bitmap) {
                // Keep the decoded bitmap for sharing and setting as wallpaper
                wallBitmap = bitmap;
            }
        };

        ImageRequest request;

        // With the full-resolution preference on, the source loads unchanged; otherwise
        // ResizeOptions let Fresco downsample while decoding to about the doubled screen size.
        if (SharedPrefs.isFullResolution(mContext)) {
            request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(wallpaper.getUrl()))
                    .setPostprocessor(keepBitmapPostprocessor)
                    .build();
            Log.d("ViewImageSingle", "Loading full resolution");
        }
        else {
            request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(wallpaper.getUrl()))
                    .setPostprocessor(keepBitmapPostprocessor)
                    .setResizeOptions(new ResizeOptions(width,height))
                    .build();
            Log.d("ViewImageSingle", "Loading low resolution");
        }
        PipelineDraweeController controller = (PipelineDraweeController)
                Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(draweeView.getController())
                        .build();
        // An OutOfMemoryError thrown while the controller is attached is logged instead of ending
        // the activity.
        try {
            draweeView.setController(controller);
        } catch (java.lang.OutOfMemoryError ooh_noes) {
            Log.d("ViewImage", "Out of memory");
        }

        fakeFavorites = (ImageView) findViewById(R.id.imageViewFavorites);
        fakeSetWallpaper = (ImageView) findViewById(R.id.imageViewSetWallpaper);
        fakeShare = (ImageView) findViewById(R.id.imageViewShare);

        // The showcase sequence runs only above API 10.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            showShowcaseView();
        }
    }

    /**
     * True from API 14, the level at which Display.getSize is available.
     */
    private boolean isICS() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    private void showShowcaseView() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half second between each showcase view
        // The fixed string is the sequence's id, which the library uses to track this sequence.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "All Papers Wallpaper");
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
            }
        });

        sequence.setConfig(config);

        // The steps appear in this order, each one after the previous is dismissed, with the
        // configured 500 ms delay: set wallpaper, then share, then favorites.
        sequence.addSequenceItem(
                        new MaterialShowcaseView.Builder(this)
                                .setTarget(fakeSetWallpaper)
                                .setTitleText("Set Wallpaper")
                                .setDismissText("GOT IT")
                                .setContentText(mContext.getResources().getString(R.string.set_wallpaper_description))
                                .build()
        );

        sequence.addSequenceItem(
                        new MaterialShowcaseView.Builder(this)
                                .setTarget(fakeShare)
                                .setTitleText("Share Wallpaper")
                                .setDismissText("GOT IT")
                                .setContentText(mContext.getResources().getString(R.string.share_description))
                                .build()
        );

        sequence.addSequenceItem(
                        new MaterialShowcaseView.Builder(this)
                                .setTarget(fakeFavorites)
                                .setTitleText("Add to Favorites")
                                .setDismissText("GOT IT")
                                .setContentText(mContext.getResources().getString(R.string.favorites_description))
                                .build()
        );
        sequence.start();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setBars(int barColor) {
        Log.d("ViewImage", "Color: " +barColor);
        if (barColor == 0)
            barColor = mContext.getResources().getColor(R.color.colorPrimaryDark);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(barColor));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Utils.darken(barColor, 0.3));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_image, menu);

        // A wallpaper without an id is checked through the underscore variant of SharedPrefs.
        // getItem(0) relies on the favorites entry being first in R.menu.view_image. The heart is
        // filled when the wallpaper is favorited and outlined when it is not.
        if (wallpaper.getId() == null)
            menu.getItem(0).setIcon(!SharedPrefs._isFavorited(mContext, wallpaper) ?
                R.drawable.ic_favorite_border_white_24dp : R.drawable.ic_favorite_white_24dp);
        else
            menu.getItem(0).setIcon(!SharedPrefs.isFavorited(mContext, wallpaper) ?
                    R.drawable.ic_favorite_border_white_24dp : R.drawable.ic_favorite_white_24dp);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.add_to_favorites:
                // The flag that the add call returns picks the icon: true shows the filled heart
                // and false the outline. Wallpapers without an id use the underscore variant, as
                // in onCreateOptionsMenu.
                if (wallpaper.getId() == null)
                    item.setIcon(!SharedPrefs._addToFavorites(mContext, wallpaper) ?
                        R.drawable.ic_favorite_border_white_24dp : R.drawable.ic_favorite_white_24dp);
                else
                    item.setIcon(!SharedPrefs.addToFavorites(mContext, wallpaper) ?
                            R.drawable.ic_favorite_border_white_24dp : R.drawable.ic_favorite_white_24dp);
                break;
            case R.id.share_image:
                // Sharing is available only after the image has decoded into wallBitmap.
                if (wallBitmap != null)
                    shareImage();
                break;
            case R.id.use_image:
                // Cancelling the earlier task stops it before onPostExecute, so only the newest
                // run opens a chooser.
                if (setWallpaper != null)
                    setWallpaper.cancel(true);
                if (wallBitmap != null) {
                    setWallpaper = new SetWallpaper();
                    setWallpaper.execute();
                }
                break;
        }
        return true;
    }

    /**
     * Cancels any earlier share task so that only the latest one starts a chooser.
     */
    private void shareImage() {
        if (shareImage != null)
            shareImage.cancel(true);
        shareImage = new ShareImage();
        shareImage.execute();
    }

    /**
     * Saves wallBitmap to the cache file in the background, then offers the file through a share
     * chooser. A dialog that can't be dismissed covers the wait.
     */
    class ShareImage extends AsyncTask<Void, Void, Void> {
        ProgressDialog pdialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new ProgressDialog(ViewImageSingle.this);
            pdialog.setCancelable(false);
            pdialog.setMessage("Potating. . .");
            pdialog.show();
            pdialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(wallBitmap != null) {
                PictUtil.saveToCacheFile(wallBitmap);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Uri uriToImage = Uri.parse("file://" + PictUtil.getCacheFilename());
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, "Share image"));
            pdialog.dismiss();
        }
    }

    /**
     * Saves the same bitmap to the same cache file as ShareImage, then opens a chooser on it;
     * running one task after the other rewrites that file with the same image.
     */
    class SetWallpaper extends AsyncTask<Void, Void, Void> {
        ProgressDialog pdialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new ProgressDialog(ViewImageSingle.this);
            pdialog.setCancelable(false);
            pdialog.setMessage("Potating. . .");
            pdialog.show();
            pdialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pdialog.dismiss();

            // ACTION_ATTACH_DATA with type image/jpeg on the cache file's URI lists the apps that
            // can use the image as a wallpaper or a contact photo.
            Uri myUri = Uri.parse("file://" + PictUtil.getCacheFilename());
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(myUri, "image/jpeg");
            intent.putExtra("mimeType", "image/jpeg");
            startActivity(Intent.createChooser(intent, "Set as:"));

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The bitmap is checked again here because this runs later, on a background thread.
            if(wallBitmap != null) {
                PictUtil.saveToCacheFile(wallBitmap);
            }
            return null;
        }
    }
}
