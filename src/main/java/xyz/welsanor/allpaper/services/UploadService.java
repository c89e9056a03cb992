/*
 * Uploads an image file to Imgur asynchronously and passes the outcome to the caller's callback.
 * Each Execute call builds a new Retrofit RestAdapter for the endpoint given by Constants and
 * creates an ImgurAPI client from it. It then posts the file with the client authorization from
 * Constants and the title, description and album id taken from the Upload. Retrofit runs the
 * request in the background and calls the inner callback. That callback logs the reply and
 * forwards success or failure to the caller's callback, if one was given.
 */
package xyz.welsanor.allpaper.services;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import xyz.welsanor.allpaper.Constants;
import xyz.welsanor.allpaper.imgurmodel.ImageResponse;
import xyz.welsanor.allpaper.imgurmodel.ImgurAPI;
import xyz.welsanor.allpaper.imgurmodel.Upload;

public class UploadService {
    public static final String TAG = UploadService.class.getSimpleName();
    /**
     * Held weakly so that the service does not keep a destroyed Activity or other Context in
     * memory.
     */
    private WeakReference<Context> mContext;

    public UploadService(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * Returns at once, and the result arrives later through cb. cb may be null when the caller
     * only needs the upload to happen. picture.image must be set, because it becomes the file body
     * of the request.
     */
    public void Execute(Upload picture, final Callback<ImageResponse> cb) {
        Log.d("UploadService", "img: Uploading");

        RestAdapter restAdapter = buildRestAdapter();

        ImgurAPI api = restAdapter.create(ImgurAPI.class);
        api.postImage(
                Constants.getClientAuth(),
                picture.title,
                picture.description,
                picture.albumId,
                null,
                new TypedFile("image/*", picture.image),

                new Callback<ImageResponse>() {
                    @Override
                    public void success(ImageResponse imageResponse, Response response) {
                        Log.d("UploadService", imageResponse.toString());

                        // The caller is notified first, before the local checks of the response
                        // below run.
                        if (cb != null) {
                            cb.success(imageResponse, response);
                        }

                        if (response == null) {
                            Log.d("UploadService", "Failed");
                        } else {
                            if (imageResponse.success) {
                                String[] linkParts = imageResponse.data.link.split(".");
                                String imageLink = "";
                                int i = 0;
                                for (String parts : linkParts) {
                                    parts = "." + parts;
                                    if (i == linkParts.length - 1) {
                                        imageLink += parts + "s";
                                    } else {
                                        imageLink += parts;
                                    }
                                    i++;
                                }

                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Network, HTTP and conversion errors all arrive here as a RetrofitError
                        // and are passed on unchanged.
                        if (cb != null) {
                            cb.failure(error);
                        }
                        Log.d("UploadService", "Failed");
                    }
                }
        );
    }

    /**
     * A new adapter is built on every call, and its base URL comes from Constants.
     */
    private RestAdapter buildRestAdapter() {
        return new RestAdapter.Builder()
                .setEndpoint(Constants.getImgurEndpoint())
                .build();
    }
}
