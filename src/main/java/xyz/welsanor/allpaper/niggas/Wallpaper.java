/*
 * Wallpaper record read from JSON, ordered by name. It derives thumbnail URLs by adding a size
 * letter to the part just before the last dot of a link. The decoded Bitmap is kept only in memory
 * and is left out of JSON through @JsonIgnore. getThumb_url adds an "s" to the stored thumbnail
 * link, while getThumbHQ adds an "m" to the main url, and both use the same dot-splitting loop.
 */
package xyz.welsanor.allpaper.niggas;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Wallpaper implements Serializable, Comparable<Wallpaper> {
    private String id;
    private String url;
    private String name;
    private String thumb_url;
    private String thumbHQ;


    private int bar_color;
    private Bitmap bitmap;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBar_color() {
        return bar_color;
    }

    public void setBar_color(int bar_color) {
        this.bar_color = bar_color;
    }

    @JsonIgnore
    public Bitmap getBitmap() {
        return bitmap;
    }

    @JsonIgnore
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getThumb_url() {
        // Returns null unchanged when no thumbnail is stored, so callers can test the result to
        // see whether one exists.
        return (thumb_url != null) ? getThumb(thumb_url) : thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    @Override
    public int compareTo(Wallpaper another) {
        // Orders wallpapers by name through String.compareTo, which is case-sensitive.
        return name.compareTo(another.name);
    }

    private String getThumb(String link) {
        String[] linkParts = link.split(Pattern.quote("."));
        String imageLink = "";
        // The counter starts at 1, so comparing it with length - 1 picks the part just before the
        // extension.
        int i = 1;
        for (String parts : linkParts) {
            if (i == linkParts.length - 1) {
                imageLink += "." + parts + "s";
            } else if (i == 1) {
                imageLink += parts;
            } else {
                imageLink += "." + parts;
            }
            i++;
        }
        return imageLink;
    }

    /**
     * Does the same rebuilding as getThumb, but on getUrl() and with "m". It does not read the
     * thumbHQ field, and url must be set first.
     */
    public String getThumbHQ() {
        String[] linkParts = getUrl().split(Pattern.quote("."));
        String imageLink = "";
        int i = 1;
        for (String parts : linkParts) {
            if (i == linkParts.length - 1) {
                imageLink += "." + parts + "m";
            } else if (i == 1) {
                imageLink += parts;
            } else {
                imageLink += "." + parts;
            }
            i++;
        }
        return imageLink;
    }
}
