/*
 * Works wholly through ImageIO and Java2D: it decodes to a full RGB image, scales with bilinear
 * filtering and encodes again, so its output bytes and pixels need not match Fresco's native
 * transcoder.
 */
package stubs.fresco;

import com.facebook.imagepipeline.nativecode.NativeJpegTranscoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the native code behind Fresco's NativeJpegTranscoder, which has no JVM library: a
 * Robolectric shadow that decodes the JPEG in Java, scales it by scaleNumerator / 8, turns it
 * clockwise and writes it again as a JPEG of the given quality. Fresco shrinks JPEGs through it
 * when a request asks for fewer pixels than the image has.
 */
@Implements(NativeJpegTranscoder.class)
public class ShadowNativeJpegTranscoder {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeTranscodeJpeg(InputStream in, OutputStream out, int rotationAngle,
            int scaleNumerator, int quality) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("not a JPEG");
        }
        write(turn(scale(image, scaleNumerator), rotationAngle), out, quality);
    }

    @Implementation
    protected static void nativeTranscodeJpegWithExifOrientation(InputStream in, OutputStream out,
            int exifOrientation, int scaleNumerator, int quality) throws IOException {
        // Only Exif values 3, 6 and 8 turn the image here and no flip is ever applied, unlike
        // Fresco's native path, which also undoes the mirrored orientations.
        int rotationAngle = exifOrientation == 3 ? 180 : exifOrientation == 6 ? 90 : exifOrientation == 8 ? 270 : 0;
        nativeTranscodeJpeg(in, out, rotationAngle, scaleNumerator, quality);
    }

    private static BufferedImage scale(BufferedImage image, int scaleNumerator) {
        int width = Math.max(1, (image.getWidth() * scaleNumerator + 7) / 8);
        int height = Math.max(1, (image.getHeight() * scaleNumerator + 7) / 8);
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return scaled;
    }

    private static BufferedImage turn(BufferedImage image, int degrees) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (degrees % 360 == 0) {
            return image;
        }
        boolean sideways = degrees % 180 != 0;
        BufferedImage turned = new BufferedImage(sideways ? height : width, sideways ? width : height,
                BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int rgb = image.getRGB(x, y);
                if (degrees == 90) {
                    turned.setRGB(height - 1 - y, x, rgb);
                } else if (degrees == 180) {
                    turned.setRGB(width - 1 - x, height - 1 - y, rgb);
                } else {
                    turned.setRGB(y, width - 1 - x, rgb);
                }
            }
        }
        return turned;
    }

    private static void write(BufferedImage image, OutputStream out, int quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }
}
