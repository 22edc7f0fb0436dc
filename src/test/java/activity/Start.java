/*
 * Builds the launcher's tab host, then opens each tab's activity from the intent its tab spec
 * holds. For each screen it waits, runs pending main-thread work, draws the decor view into a PNG
 * and prints every visible text. It needs StubServer running first, so the screens can load their
 * data over the network.
 */
package activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stub.StubServer;

/**
 * Starts the app as a user would, with Robolectric as its host: the stub servers, the launcher
 * activity with its three tabs, then each tab's screen (Robolectric does not start a TabActivity's
 * children), each saved as target/screen-<tab>.png with its texts printed.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        // The screens are built, saved and printed in this order.
        for (String tag : new String[] {"tag3", "tag1", "tag2"}) {
            ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag(tag));
            // The tab's content is an intent naming an activity class. The class is loaded by name
            // and started with that same intent, so it gets the tab's extras.
            Intent content = spec.getContentAsIntent();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content).setup().get();
            // The one-second sleep gives background loading time to finish. idle() then runs what
            // that loading posted to the main thread, so the picture shows the loaded data.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. With GraphicsMode NATIVE, draw
            // produces real pixels. createBitmap throws if either size is 0.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen-" + tag + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Tab " + spec.getIndicatorLabel() + " (" + screen.getClass().getSimpleName()
                    + "), saved as target/screen-" + tag + ".png");
            printTexts(root);
        }
    }

    /**
     * Walks the view tree depth first. An INVISIBLE or GONE view is skipped along with everything
     * under it. Only non-empty TextViews are printed, and Buttons count as TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
