package xyz.welsanor.allpaper.niggas;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of wallpapers, kept as JSON in a ".potato" file. The uuid is the encoded device id
 * of the device that made it; file is where it was read from, and travels with it in intents.
 */
public class Profile implements Serializable {
    private String title;
    private String author;
    private String uuid;
    private List<Wallpaper> wallpapers = new ArrayList<>();
    private File file;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<Wallpaper> getWallpapers() {
        return wallpapers;
    }

    public void setWallpapers(List<Wallpaper> wallpapers) {
        this.wallpapers = wallpapers;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
