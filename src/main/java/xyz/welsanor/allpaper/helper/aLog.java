package xyz.welsanor.allpaper.helper;

/**
 * Calls to w print nothing, but callers still evaluate their arguments.
 */
public class aLog {

    // Logging is disabled.
    public static void w(final String TAG, final String msg) {
    }

}
