/*
 * Shows a profile's wallpapers in a RecyclerView, followed by one trailing "add" row. Each image
 * row loads a 200x200 thumbnail through Fresco. Once the bitmap is decoded, Palette derives a bar
 * colour from it, and that colour is cached on the Wallpaper so later binds reuse it. An overflow
 * menu on each image row deletes the item from the list and redraws. Taps on the trailing row go
 * to the registered OnAddWallpaperClickedListener.
 */
package xyz.welsanor.allpaper.adapter;

import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;

import java.util.List;

import xyz.welsanor.allpaper.R;
import xyz.welsanor.allpaper.niggas.Profile;
import xyz.welsanor.allpaper.niggas.Wallpaper;

public class AddWallpaperAdapter extends RecyclerView.Adapter<AddWallpaperAdapter.ViewHolder> {

    /**
     * Held by reference, so removals made from the row menu change the caller's list as well.
     */
    private List<Wallpaper> wallpapers;
    private Profile profile;
    private Context mContext;

    /**
     * View-type codes that getItemViewType returns and onCreateViewHolder switches on.
     */
    private final int VIEW_IMAGE=0;
    private final int VIEW_ADD=1;

    /**
     * Called directly when the add row is tapped, so it must be set before that row can be
     * clicked.
     */
    private OnAddWallpaperClickedListener onAddWallpaperClicked;


    public AddWallpaperAdapter(Context context, List<Wallpaper> wallpapers, Profile profile) {
        this.wallpapers = wallpapers;
        this.profile = profile;
        mContext = context;

    }

    public void setOnWallpaperAddClickListener(OnAddWallpaperClickedListener onAddWallpaperClickedListener) {
        this.onAddWallpaperClicked = onAddWallpaperClickedListener;
    }


    public interface OnAddWallpaperClickedListener {
        void onAddWallpaperClicked();

    }

    public List<Wallpaper> getWallpapers() {
        return wallpapers;
    }

    /**
     * Only swaps the reference; the RecyclerView is not notified, so the caller has to request a
     * refresh.
     */
    public void setWallpapers(List<Wallpaper> wallpapers) {
        this.wallpapers = wallpapers;
    }

    @Override
    public AddWallpaperAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        View itemView = null;
        switch (viewType) {
            case VIEW_IMAGE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_wallpapers, parent, false);
                holder = new ImageViewHolder(itemView);
                break;
            case VIEW_ADD:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_add_wallpaper, parent, false);
                Log.d("AddWallpaperAdapter","Add");
                holder = new AddImageViewHolder(itemView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final AddWallpaperAdapter.ViewHolder holder, final int position) {

        if(holder.getItemViewType() == VIEW_IMAGE){
            final ImageViewHolder imageViewHolder = (ImageViewHolder) holder;

            // Safe to index here because the add row always takes the last position: with 3
            // wallpapers the count is 4, positions 0–2 are images and 3 is the add row.
            final Wallpaper wallpaper = wallpapers.get(position);
            imageViewHolder.title.setText(wallpaper.getName());
            // A stored bar colour is applied at once; without one, the bar shows colorPrimaryDark
            // until the palette runs.
            if (wallpaper.getBar_color() != 0) imageViewHolder.info.setBackgroundColor(wallpaper.getBar_color());
            else imageViewHolder.info.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
            // The tag records which wallpaper this row currently shows; the asynchronous palette
            // callback compares against it.
            imageViewHolder.info.setTag(wallpaper);

            // Passed to ResizeOptions so Fresco decodes a downscaled bitmap rather than the full
            // image.
            int width = 200;
            int height = 200;


            // Runs on the decoded bitmap. Palette then generates asynchronously, and the listener
            // acts only while the bar colour is still 0. The first derived colour therefore
            // sticks, and later binds take the stored-colour branch above.
            Postprocessor paletteColorPostprocessor = new BasePostprocessor() {
                @Override
                public String getName() {
                    return "paletteColorPostprocessor";
                }

                @Override
                public void process(Bitmap bitmap) {
                    Palette.PaletteAsyncListener paletteListener = new Palette.PaletteAsyncListener() {
                        public void onGenerated(Palette palette) {
                            if (wallpaper.getBar_color() == 0) {
                                // Uses the dark muted swatch and falls back to colorPrimary when
                                // the palette has none.
                                int bar_color = palette.getDarkMutedColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                                // A row rebound to another wallpaper meanwhile keeps its own colour.
                                if (imageViewHolder.info.getTag() == wallpaper)
                                    imageViewHolder.info.setBackgroundColor(bar_color);
                                wallpaper.setBar_color(bar_color);
                            }
                        }
                    };
                    Palette.from(bitmap).generate(paletteListener);
                }
            };

            // With no thumbnail URL, the request is built from an empty string rather than from
            // null.
            String image_url="";
            if(wallpaper.getThumb_url()!=null) {
                image_url = wallpaper.getThumb_url();
            }

            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(image_url))
                    .setPostprocessor(paletteColorPostprocessor)
                    .setResizeOptions(new ResizeOptions(width, height))
                    .build();

            // Passing the view's previous controller lets Fresco reuse it when the row is
            // recycled.
            PipelineDraweeController controller = (PipelineDraweeController)
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(imageViewHolder.image.getController())
                            .build();

            imageViewHolder.image.setController(controller);

            imageViewHolder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the "more" icon. The edit entry is removed right
                    // after inflation, so this menu never offers it.
                    PopupMenu popup = new PopupMenu(mContext, imageViewHolder.more);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.popup_wallpaper, popup.getMenu());
                    popup.getMenu().removeItem(R.id.edit);


                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {

                                case R.id.edit:
                                    showEditDialog(wallpaper);
                                    break;

                                case R.id.delete:
                                    // Removes by the position captured at bind time, then does a
                                    // full refresh so the remaining rows and the add row rebind
                                    // with their new positions.
                                    wallpapers.remove(position);
                                    notifyDataSetChanged();
                                    break;
                            }
                            // Returning true marks the menu click as handled.
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }else{
            // The add row has no data of its own; tapping it only notifies the listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onAddWallpaperClicked.onAddWallpaperClicked();
                }
            });
        }

    }


    @Override
    public int getItemViewType(int position) {
        // The last position is always the add row; with an empty list the count is 1, so position
        // 0 is the add row.
        return (position == getItemCount() - 1) ? VIEW_ADD : VIEW_IMAGE;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the trailing add row.
        return wallpapers.size()+1;
    }

    /**
     * Caches the views of an image row so rebinding skips the lookups.
     */
    public class ImageViewHolder extends ViewHolder {

        public TextView title;
        public SimpleDraweeView image;
        public LinearLayout info;
        public ImageView more;


        public ImageViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.wallpaper_title);
            image = (SimpleDraweeView) view.findViewById(R.id.wallpaper_image);
            info = (LinearLayout) view.findViewById(R.id.info_view);
            more = (ImageView) view.findViewById(R.id.more);
        }
    }

    /**
     * The trailing add row needs no view lookups; its click is wired in onBindViewHolder.
     */
    public class AddImageViewHolder extends ViewHolder {

        public AddImageViewHolder(View view) {
            super(view);

        }
    }

    /**
     * A common base type lets one adapter serve both row kinds.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v){
            super(v);

        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void showEditDialog(final Wallpaper wallpaper){
        LayoutInflater li = LayoutInflater.from(mContext);
        View promptsView = li.inflate(R.layout.dialog_add_wallpaper, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        // set dialog_add_wallpaper.xml to be the layout file of the alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText mTitle = (EditText) promptsView.findViewById(R.id.name);
        final EditText mUrl = (EditText) promptsView.findViewById(R.id.url);

        mTitle.setText(wallpaper.getName());
        mUrl.setText(wallpaper.getUrl());

        ImageView paste = (ImageView)promptsView.findViewById(R.id.paste);
        // The paste button is hidden on API 14 and below, though its click listener is still
        // attached.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            paste.setVisibility(View.GONE);
        }
        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the clipboard's plain text. The field is cleared first, so an empty
                // clipboard leaves it blank instead of keeping the old URL.
                ClipboardManager clipBoard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence clipText = clipBoard.getText();
                mUrl.setText("");
                if (clipText != null)
                    mUrl.setText(clipText.toString());
            }
        });

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Save",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                // An empty URL saves nothing; the dialog still closes.
                                if(!mUrl.getText().toString().isEmpty()) {
                                    wallpaper.setName(mTitle.getText().toString());
                                    wallpaper.setUrl(mUrl.getText().toString());

                                    if(!mUrl.getText().toString().isEmpty())
                                        notifyDataSetChanged();
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
