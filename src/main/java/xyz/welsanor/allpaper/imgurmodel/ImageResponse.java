/*
 * Plain data holders for the JSON reply to an image upload: an outer envelope with a success flag
 * and a status code, and a nested record describing the stored image. The fields are public and
 * have no setters, so Retrofit's converter fills them by field name. Field names such as
 * account_url and deletehash must therefore match the reply's keys exactly.
 */
package xyz.welsanor.allpaper.imgurmodel;

public class ImageResponse {
    public boolean success;
    public int status;
    public UploadedImage data;


    /**
     * Builds a one-line debug string. It calls data.toString() directly, so data must be set
     * before this is used.
     */
    @Override
    public String toString() {
        return "ImageResponse{" +
                "success=" + success +
                ", status=" + status +
                ", data=" + data.toString() +
                '}';
    }

    /**
     * Details of the uploaded image. link is the image URL that callers read after a successful
     * upload.
     */
    public static class UploadedImage {
        public String id;
        public String title;
        public String description;
        public String type;
        public boolean animated;
        public int width;
        public int height;
        public int size;
        public int views;
        public int bandwidth;
        public String vote;
        public boolean favorite;
        public String account_url;
        public String deletehash;
        public String name;
        public String link;

        @Override
        public String toString() {
            // Wraps string fields in quotes but not numbers or booleans, so a missing string
            // prints as 'null'.
            return "UploadedImage{" +
                    "id='" + id + '\'' +
                    ", title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    ", type='" + type + '\'' +
                    ", animated=" + animated +
                    ", width=" + width +
                    ", height=" + height +
                    ", size=" + size +
                    ", views=" + views +
                    ", bandwidth=" + bandwidth +
                    ", vote='" + vote + '\'' +
                    ", favorite=" + favorite +
                    ", account_url='" + account_url + '\'' +
                    ", deletehash='" + deletehash + '\'' +
                    ", name='" + name + '\'' +
                    ", link='" + link + '\'' +
                    '}';
        }
    }
}
