/*
 * Shows favourite wallpapers as 100x100 thumbnails with a title bar. The bar colour is derived
 * once from the image with Palette and cached on the Wallpaper. Tapping a row opens
 * ViewImageSingle with the wallpaper and its position as extras. Unlike the add-wallpaper list
 * there is no trailing row, so the count equals the list size.
 */
package xyz.welsanor.allpaper.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import xyz.welsanor.allpaper.ViewImageSingle;
import xyz.welsanor.allpaper.helper.SharedPrefs;
import xyz.welsanor.allpaper.helper.ThumbnailHelper;
import xyz.welsanor.allpaper.niggas.Wallpaper;

public class FavoriteWallpaperAdapter extends RecyclerView.Adapter<FavoriteWallpaperAdapter.MyViewHolder> {

    private List<Wallpaper> wallpapers;
    private Context mContext;

    /**
     * Caches the title, image and bar views of one favourites row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public SimpleDraweeView image;
        public LinearLayout info;


        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.wallpaper_title);
            image = (SimpleDraweeView) view.findViewById(R.id.wallpaper_image);
            info = (LinearLayout) view.findViewById(R.id.info_view);

        }
    }


    public FavoriteWallpaperAdapter(Context context, List<Wallpaper> wallpapers) {
        this.wallpapers = wallpapers;
        mContext = context;
    }

    @Override
    public FavoriteWallpaperAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_wallpapers_favorites, parent, false);

        return new FavoriteWallpaperAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final FavoriteWallpaperAdapter.MyViewHolder holder, final int position) {

        final Wallpaper wallpaper = wallpapers.get(position);
        holder.title.setText(wallpaper.getName());

        // A non-zero bar colour was derived on an earlier bind and is reused; 0 means not yet
        // derived, and a recycled row shows colorPrimaryDark until the palette runs.
        if (wallpaper.getBar_color() != 0) {
            holder.info.setBackgroundColor(wallpaper.getBar_color());
        } else {
            holder.info.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
        }
        // The tag records which wallpaper this row now shows, so a late palette callback can tell
        // whether the row still belongs to it.
        holder.info.setTag(wallpaper);

        // Passed to ResizeOptions, so the decoded bitmap is downscaled to about this size.
        int width = 100;
        int height = 100;


        Postprocessor paletteColorPostprocessor = new BasePostprocessor() {
            @Override
            public String getName() {
                return "paletteColorPostprocessor";
            }
            @Override
            public void process(Bitmap bitmap) {
                // Below API 14 no palette runs, so the bar keeps the default colour and bar_color
                // stays 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Palette.PaletteAsyncListener paletteListener = new Palette.PaletteAsyncListener() {
                        public void onGenerated(Palette palette) {
                            if (wallpaper.getBar_color() == 0) {
                                int bar_color = palette.getDarkMutedColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                                // A row rebound to another wallpaper meanwhile keeps its own colour.
                                if (holder.info.getTag() == wallpaper)
                                    holder.info.setBackgroundColor(bar_color);
                                wallpaper.setBar_color(bar_color);
                            }

                        }
                    };
                    // With no bitmap, colorPrimaryDark is both shown and stored. The non-zero
                    // value then marks the colour as derived, and later binds do not retry the
                    // palette.
                    if(bitmap != null)
                        Palette.from(bitmap).generate(paletteListener);
                    else{
                        holder.info.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
                        wallpaper.setBar_color(mContext.getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            }
        };

        // The thumbnail URL only acts as a flag here. When it is present, the image comes from
        // ThumbnailHelper applied to the full URL, in high or small quality depending on
        // SharedPrefs; otherwise the full URL is loaded directly.
        String image_url;
        if(wallpaper.getThumb_url()!=null) {
            if(SharedPrefs.isThumbHQ(mContext))
                image_url = ThumbnailHelper.getHQThumb(wallpaper.getUrl());
            else
                image_url = ThumbnailHelper.getSmallThumb(wallpaper.getUrl());
        }else
            image_url = wallpaper.getUrl();

        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(image_url))
                .setPostprocessor(paletteColorPostprocessor)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();

        PipelineDraweeController controller = (PipelineDraweeController)
                Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(holder.image.getController())
                        .build();


        // Turning the fade off and setting a placeholder icon means a recycled row swaps to the
        // icon at once while its new image loads.
        holder.image.getHierarchy().setFadeDuration(0);
        holder.image.getHierarchy().setPlaceholderImage(R.drawable.ic_image_white_48dp);

        holder.image.setController(controller);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ViewImageSingle.class);
                // The Wallpaper goes into the Intent as an extra, so it must be Serializable or
                // Parcelable for an Intent.putExtra overload to accept it.
                i.putExtra("wallpaper", wallpaper);
                // This is the position captured when the row was bound.
                i.putExtra("position", position);

                mContext.startActivity(i);
            }
        });

    }



    @Override
    public int getItemCount() {
        return wallpapers.size();
    }
}
