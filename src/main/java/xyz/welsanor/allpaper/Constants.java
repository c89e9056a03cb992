package xyz.welsanor.allpaper;

public class Constants {
    /**
     * The id of the app registered with Imgur.
     */
    public static final String MY_IMGUR_CLIENT_ID = "your-client-id";

    /**
     * The Imgur API's base URL: the system property "imgur.endpoint", else Imgur's own.
     */
    public static String getImgurEndpoint() {
        return System.getProperty("imgur.endpoint", "https://api.imgur.com");
    }

    /**
     * The Firebase database's base URL, ending in "/": the system property "firebase.url", else
     * the app's own.
     */
    public static String getFirebaseUrl() {
        return System.getProperty("firebase.url", "https://your-app-id.firebaseio.com/");
    }

    public static String getClientAuth() {
        return "Client-ID " + MY_IMGUR_CLIENT_ID;
    }
}
