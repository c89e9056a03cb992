/*
 * Builds thumbnail URLs from an image URL by inserting a one-letter suffix, "s" or "m", just
 * before the last dot. Both methods use the same split-and-rejoin loop and differ only in that
 * letter.
 */
package xyz.welsanor.allpaper.helper;

import java.util.regex.Pattern;

public class ThumbnailHelper {

    // Appends "s" to the part before the file extension.
    public static String getSmallThumb(String url){
        String imageLink = "";

        // Pattern.quote makes split treat the dot literally rather than as a regex wildcard. For
        // "a.b/c.jpg" the parts are "a", "b/c" and "jpg"; the counter starts at 1, so the suffix
        // lands on the second-to-last part, giving "a.b/cs.jpg".
        String[] linkParts = url.split(Pattern.quote("."));
        int i = 1;
        for(String parts : linkParts){
            // A URL with no dot splits into one part, so this test never holds and the URL comes
            // back unchanged.
            if(i == linkParts.length - 1){
                imageLink += "." + parts + "s";
            }else{
                if(i == 1)
                    imageLink += parts;
                else
                    imageLink += "." + parts;
            }
            i++;
        }


        return imageLink;
    }

    // Appends "m" to the part before the file extension.
    public static String getHQThumb(String url){
        String imageLink = "";

        // Same split as in getSmallThumb, so "a.b/c.jpg" becomes "a.b/cm.jpg".
        String[] linkParts = url.split(Pattern.quote("."));
        int i = 1;
        for(String parts : linkParts){
            if(i == linkParts.length - 1){
                imageLink += "." + parts + "m";
            }else{
                if(i == 1)
                    imageLink += parts;
                else
                    imageLink += "." + parts;
            }
            i++;
        }

        return imageLink;
    }

}
