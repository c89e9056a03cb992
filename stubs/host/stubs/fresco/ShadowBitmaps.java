package stubs.fresco;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.nativecode.Bitmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native pixel copy of Fresco's Bitmaps, which has no JVM library: a Robolectric
 * shadow that copies the pixels in Java. Postprocessors run on such a copy.
 */
@Implements(Bitmaps.class)
public class ShadowBitmaps {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeCopyBitmap(Bitmap dest, int destStride, Bitmap src, int srcStride, int rows) {
        int width = src.getWidth();
        int[] pixels = new int[width * rows];
        src.getPixels(pixels, 0, width, 0, 0, width, rows);
        dest.setPixels(pixels, 0, width, 0, 0, width, rows);
    }
}
