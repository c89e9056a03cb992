/*
 * Shows one profile's wallpapers as rows, each loading an image through Fresco at a reduced size
 * and tinting its title bar with a color taken from that image. The postprocessor computes
 * Palette's dark muted color asynchronously and caches it on the Wallpaper object, so later binds
 * apply it at once instead of waiting. Tapping a row opens ViewImage with the wallpaper, the
 * profile and the position. The overflow menu edits or deletes a wallpaper and then rewrites the
 * whole profile as JSON under the profile's file name. That menu is visible only when the
 * profile's uuid matches this device's encoded UUID.
 */
package xyz.welsanor.allpaper.adapter;

import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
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
import com.google.gson.Gson;

import java.util.List;

import xyz.welsanor.allpaper.R;
import xyz.welsanor.allpaper.ViewImage;
import xyz.welsanor.allpaper.helper.DeviceUuidFactory;
import xyz.welsanor.allpaper.helper.EncryptUtils;
import xyz.welsanor.allpaper.helper.SharedPrefs;
import xyz.welsanor.allpaper.helper.ThumbnailHelper;
import xyz.welsanor.allpaper.helper.Utils;
import xyz.welsanor.allpaper.niggas.Profile;
import xyz.welsanor.allpaper.niggas.Wallpaper;

public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.MyViewHolder> {

    /**
     * Items bound to rows; edits change these Wallpaper objects in place, and saving serializes
     * the profile field.
     */
    private List<Wallpaper> wallpapers;
    private Context mContext;
    /**
     * Profile that owns these wallpapers: its uuid decides whether rows get a menu, and its file
     * name is where every change is saved.
     */
    private Profile profile;

    public WallpaperAdapter(Context c, List<Wallpaper> p, Profile profile) {
        wallpapers = p;
        mContext = c;
        this.profile = profile;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_wallpapers, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Wallpaper wallpaper = wallpapers.get(position);
        holder.title.setText(wallpaper.getName());

        // A bar color of 0 means none has been computed yet: a recycled row shows colorPrimaryDark
        // until the palette runs. A stored color is applied at once, so the bar doesn't wait for it.
        if (wallpaper.getBar_color() != 0) holder.info.setBackgroundColor(wallpaper.getBar_color());
        else holder.info.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
        // The tag records which wallpaper this row shows right now, so a palette result that
        // arrives later can check whether the row still belongs to that wallpaper.
        holder.info.setTag(wallpaper);

        // Decode size requested from Fresco, so each image is downsampled toward 150 by 150
        // pixels, which also keeps the bitmap handed to Palette small.
        final int width = 150;
        final int height = 150;

        // Fresco runs this on the decoded bitmap. On ICE_CREAM_SANDWICH and later it starts an
        // async Palette generation, and the listener acts only while no color is stored, so a
        // color computed once is never replaced. On older versions nothing happens, and the bar
        // keeps the default set during bind.
        Postprocessor paletteColorPostprocessor = new BasePostprocessor() {
            @Override
            public String getName() {
                return "paletteColorPostprocessor";
            }

            @Override
            public void process(Bitmap bitmap) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Palette.PaletteAsyncListener paletteListener = new Palette.PaletteAsyncListener() {
                        public void onGenerated(Palette palette) {
                            if (wallpaper.getBar_color() == 0) {
                                // colorPrimary is the fallback Palette returns when the image
                                // yields no dark muted swatch.
                                int bar_color = palette.getDarkMutedColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                                // A row rebound to another wallpaper meanwhile keeps its own color.
                                if (holder.info.getTag() == wallpaper) holder.info.setBackgroundColor(bar_color);
                                // The color is stored even when the row has been rebound, so the
                                // next bind of this wallpaper applies it directly.
                                wallpaper.setBar_color(bar_color);
                            }
                        }
                    };
                    if (bitmap != null) {
                        Palette.from(bitmap).generate(paletteListener);
                    } else {
                        // With no bitmap, colorPrimaryDark is both shown and stored; being
                        // nonzero, it is then applied directly on later binds, and the palette
                        // listener will not overwrite it.
                        holder.info.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
                        wallpaper.setBar_color(mContext.getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            }
        };

        String image_url;

        // A non-null thumb URL only switches on thumbnail mode. The thumbnail address is then
        // derived from the full url by ThumbnailHelper, in the high-quality or small form
        // depending on SharedPrefs. Without a thumb URL, the full image url is loaded and
        // downsized.
        if (wallpaper.getThumb_url() != null) {
            if (SharedPrefs.isThumbHQ(mContext)) {
                image_url = ThumbnailHelper.getHQThumb(wallpaper.getUrl());
            } else {
                image_url = ThumbnailHelper.getSmallThumb(wallpaper.getUrl());
            }
        } else {
            image_url = wallpaper.getUrl();
        }

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(image_url))
                .setPostprocessor(paletteColorPostprocessor)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        // Passing the recycled row's old controller lets Fresco reuse it rather than build a new
        // one for every bind.
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(holder.image.getController())
                .build();
        // A zero fade makes recycled rows swap images instantly; the placeholder shows while
        // loading and the failure icon shows if the request fails.
        holder.image.getHierarchy().setFadeDuration(0);
        holder.image.getHierarchy().setPlaceholderImage(R.drawable.ic_image_white_48dp);
        holder.image.getHierarchy().setFailureImage(R.drawable.ic_priority_high_white_48dp);
        holder.image.setController(controller);

        // putExtra accepts the Wallpaper and Profile objects only because their types are
        // Parcelable or Serializable.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ViewImage.class);
                i.putExtra("wallpaper", wallpaper);
                i.putExtra("profile", profile);
                // These extra keys must match what ViewImage reads.
                i.putExtra("position", position);
                mContext.startActivity(i);
            }
        });

        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(mContext, holder.more);
                popup.getMenuInflater().inflate(R.menu.popup_wallpaper, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.edit:
                                showDialog(wallpaper);
                                break;
                            case R.id.delete:
                                // Removes the item at the bind-time index from the profile's
                                // wallpaper list, saves, and then redraws every row, so the
                                // positions captured by the other rows' listeners are refreshed
                                // when they rebind.
                                profile.getWallpapers().remove(position);
                                Gson gson = new Gson();
                                // Deletion saves under the profile's file name, as edits do.
                                Utils.generateNoteOnSDNoExt(mContext, profile.getFile().getName(), gson.toJson(profile));
                                notifyDataSetChanged();
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    /**
     * The overflow button's visibility is settled once per holder, because this class never
     * reassigns the adapter's profile. It is shown only when the profile's uuid equals the
     * base64-encoded device UUID, and hidden when the uuid differs or is null.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public SimpleDraweeView image;
        public LinearLayout info;
        public ImageView more;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.wallpaper_title);
            image = (SimpleDraweeView) view.findViewById(R.id.wallpaper_image);
            info = (LinearLayout) view.findViewById(R.id.info_view);
            more = (ImageView) view.findViewById(R.id.more);

            String uuid = EncryptUtils.base64encode(new DeviceUuidFactory(mContext).getDeviceUuid()
                    .toString());

            if (profile.getUuid() != null) {
                more.setVisibility(uuid.compareTo(profile.getUuid()) == 0 ? View.VISIBLE : View.GONE);
            } else {
                more.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Edit dialog prefilled with the wallpaper's name and url. Save requires a non-empty url,
     * while the name may be empty. It then updates the wallpaper in place, writes the whole
     * profile as JSON under the profile file's name, and redraws every row.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void showDialog(final Wallpaper wallpaper) {
        LayoutInflater li = LayoutInflater.from(mContext);
        View promptsView = li.inflate(R.layout.dialog_add_wallpaper, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(promptsView);

        final EditText mTitle = (EditText) promptsView.findViewById(R.id.name);
        final EditText mUrl = (EditText) promptsView.findViewById(R.id.url);

        mTitle.setText(wallpaper.getName());
        mUrl.setText(wallpaper.getUrl());

        ImageView paste = (ImageView) promptsView.findViewById(R.id.paste);

        // At ICE_CREAM_SANDWICH and below the paste button is hidden; its listener is still
        // attached, but a gone view receives no taps.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            paste.setVisibility(View.GONE);
        }

        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The url field is cleared first, so when the clipboard holds no text the field
                // ends up empty rather than keeping the old url.
                ClipboardManager clipBoard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                mUrl.setText("");
                CharSequence clipText = clipBoard.getText();
                if (clipText != null) {
                    mUrl.setText(clipText.toString());
                }
            }
        });

        // Not cancelable, so back presses and outside touches leave the dialog open; only Save or
        // Cancel close it.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Save",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!mUrl.getText().toString().isEmpty()) {
                                    wallpaper.setName(mTitle.getText().toString());
                                    wallpaper.setUrl(mUrl.getText().toString());

                                    if (!mUrl.getText().toString().isEmpty()) {
                                        Gson gson = new Gson();
                                        Utils.generateNoteOnSDNoExt(mContext, profile.getFile().getName(), gson.toJson(profile));
                                        notifyDataSetChanged();
                                    }
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Same version test as the Palette branch in the postprocessor.
     */
    @SuppressWarnings("unused")
    private boolean isICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
