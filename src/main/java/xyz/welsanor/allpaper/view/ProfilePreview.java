/*
 * Compound view that previews a list of wallpapers, either as one large image or as a grid of up
 * to four small ones with a count of the rest. The constructor inflates view_profile_preview into
 * itself and looks up its child views. setUpViews then shows, hides and fills those views from a
 * list of Wallpaper objects. Each image is loaded through Fresco by loadImage, which builds a
 * downscaled request and installs it as the SimpleDraweeView's controller.
 */
package xyz.welsanor.allpaper.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

import xyz.welsanor.allpaper.R;
import xyz.welsanor.allpaper.helper.ThumbnailHelper;
import xyz.welsanor.allpaper.niggas.Wallpaper;

public class ProfilePreview extends LinearLayout {
    private Context mContext;
    private SimpleDraweeView image1;
    private SimpleDraweeView image2;
    private SimpleDraweeView image3;
    private SimpleDraweeView image4;
    private SimpleDraweeView wallpaperSingle;
    private TextView total_wallpapers;
    private LinearLayout wallpaperMultiple;

    public ProfilePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // Inflating with this view as the root attaches the layout's children to it directly, so
        // the findViewById calls below can find them.
        this.inflate(getContext(), R.layout.view_profile_preview, this);

        image1 = (SimpleDraweeView) findViewById(R.id.wallpaper1);
        image2 = (SimpleDraweeView) findViewById(R.id.wallpaper2);
        image3 = (SimpleDraweeView) findViewById(R.id.wallpaper3);
        image4 = (SimpleDraweeView) findViewById(R.id.wallpaper4);
        total_wallpapers = (TextView) findViewById(R.id.total_images);
        wallpaperSingle = (SimpleDraweeView) findViewById(R.id.wallpaper_single);
        wallpaperMultiple = (LinearLayout) findViewById(R.id.wallpaper_multiple);
    }

    /**
     * Picks the layout from the list size. One or two wallpapers show only the first one, in the
     * single view. Three or more fill the grid in list order. The list must not be null, and each
     * call decides visibility again from the new list.
     */
    public void setUpViews(List<Wallpaper> wallpapers) {
        SimpleDraweeView[] draweeViews = {image1, image2, image3, image4};
        int current_index = 0;

        if (wallpapers.size() > 0) {
            if (wallpapers.size() < 3 && wallpapers.size() > 0) {
                wallpaperSingle.setVisibility(VISIBLE);
                wallpaperMultiple.setVisibility(GONE);
                loadImage(wallpaperSingle, wallpapers.get(0));
            } else {
                wallpaperSingle.setVisibility(GONE);
                wallpaperMultiple.setVisibility(VISIBLE);

                // Walks the whole list but loads an image only while current_index is below 4. A
                // list of three therefore leaves the fourth grid cell without a new image.
                for (Wallpaper wallpaper : wallpapers) {
                    if (current_index < draweeViews.length) {
                        loadImage(draweeViews[current_index], wallpaper);
                    }
                    current_index++;
                }

                //load just enough to populate the ui
                //now check if is more images than 4 and display the total images count
                if (wallpapers.size() > 4) {
                    total_wallpapers.setVisibility(VISIBLE);
                    // Counts the wallpapers beyond the four shown. For example, seven wallpapers
                    // give 3 and the label "3+".
                    int total_images_left = wallpapers.size() - 4;
                    total_wallpapers.setText(total_images_left + "+");
                } else {
                    total_wallpapers.setVisibility(GONE);
                }
            }
        } else {
            // An empty list hides both the single view and the grid.
            wallpaperMultiple.setVisibility(GONE);
            wallpaperSingle.setVisibility(GONE);
        }
    }

    /**
     * Uses a thumbnail only when the wallpaper reports one, and in that case passes getUrl(), not
     * the thumbnail link, to ThumbnailHelper.getSmallThumb. Otherwise it loads the full url.
     */
    private void loadImage(SimpleDraweeView draweeView, Wallpaper wallpaper) {
        String image_url;

        if (wallpaper.getThumb_url() != null) {
            image_url = ThumbnailHelper.getSmallThumb(wallpaper.getUrl());
        } else {
            image_url = wallpaper.getUrl();
        }

        // ResizeOptions asks Fresco to decode the image at about 100 by 100 pixels, which keeps
        // memory use low for the small preview cells.
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(image_url))
                .setResizeOptions(new ResizeOptions(100, 100))
                .build();
        // Passing the old controller lets Fresco reuse it when this view is filled again.
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(draweeView.getController())
                .build();
        // With zero fade the image appears at once, and the placeholder drawable shows until it
        // arrives.
        draweeView.getHierarchy().setFadeDuration(0);
        draweeView.getHierarchy().setPlaceholderImage(R.drawable.ic_image_white_48dp);
        draweeView.setController(controller);
    }
}
