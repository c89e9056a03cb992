/*
 * Upload request: image file plus title, description and album id.
 */
package xyz.welsanor.allpaper.imgurmodel;

import java.io.File;

public class Upload {
    public String image_url;
    public File image;
    public String title;
    public String description;
    public String albumId;
}
