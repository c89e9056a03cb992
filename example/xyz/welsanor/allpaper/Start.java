package xyz.welsanor.allpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import stubs.firebase.FirebaseStub;
import stubs.imgur.ImgurStub;

/**
 * The start: does the host's part under Robolectric. It starts the Imgur stand-in (port
 * -Dimgur.port, 8080 by default) with the images of the folder -Dimages.dir, each under its name
 * less the extension, and the Firebase stand-in (port -Dfirebase.port, any by default), and points
 * the app at both. It copies the .potato files of the folder -Dpotato.dir into the app's
 * PotatoPapers, launches TabActivity, writes a PNG of the screen to target/screen.png and prints
 * the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        SoLoader.setInTestMode();
        ImgurStub imgur = new ImgurStub(Integer.getInteger("imgur.port", 8080));
        FirebaseStub firebase = new FirebaseStub(Integer.getInteger("firebase.port", 0));
        try {
            run(imgur, firebase);
        } finally {
            imgur.stop();
            firebase.stop();
        }
    }

    private void run(ImgurStub imgur, FirebaseStub firebase) throws Exception {
        String images = System.getProperty("images.dir");
        if (images != null && !images.isEmpty()) {
            for (File file : new File(images).listFiles()) {
                imgur.put(file.getName().replaceFirst("\\.[^.]*$", ""), Files.readAllBytes(file.toPath()));
            }
        }
        System.setProperty("imgur.endpoint", imgur.endpoint());
        System.setProperty("firebase.url", firebase.url());
        System.out.println("Imgur stand-in: " + imgur.endpoint() + ", Firebase stand-in: " + firebase.url());
        String dir = System.getProperty("potato.dir");
        if (dir != null && !dir.isEmpty()) {
            File papers = new File(Environment.getExternalStorageDirectory(), "PotatoPapers");
            papers.mkdirs();
            for (File file : new File(dir).listFiles()) {
                if (file.getName().toLowerCase().endsWith(".potato")) {
                    Files.copy(file.toPath(), new File(papers, file.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        // Images load on Fresco's threads: give them a few seconds, then the fade-in.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        printTexts(screen);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
