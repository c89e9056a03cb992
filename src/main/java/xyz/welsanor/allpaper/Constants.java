package xyz.welsanor.allpaper;

public class Constants {
    /**
     * The id of the app registered with Imgur.
     */
    public static final String MY_IMGUR_CLIENT_ID = "your-client-id";

    public static String getClientAuth() {
        return "Client-ID " + MY_IMGUR_CLIENT_ID;
    }
}
