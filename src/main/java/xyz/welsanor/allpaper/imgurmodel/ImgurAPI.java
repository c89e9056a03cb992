/*
 * Retrofit interface for a single Imgur image upload: a multipart POST to /3/image carrying the
 * Authorization header, text parts and the image file, answered asynchronously as an ImageResponse
 * through the Callback.
 */
package xyz.welsanor.allpaper.imgurmodel;

import retrofit.Callback;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public interface ImgurAPI {

    /**
     * Uploads one image; null parts are left out.
     */
    @Multipart
    @POST("/3/image")
    void postImage(
            @Header("Authorization") String auth,
            @Part("title") String title,
            @Part("description") String description,
            @Part("album") String albumId,
            @Part("account_url") String username,
            @Part("image") TypedFile file,
            Callback<ImageResponse> cb
    );
}
