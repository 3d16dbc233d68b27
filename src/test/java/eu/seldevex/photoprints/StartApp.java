/*
 * Launches the app under Robolectric against a local print server and reports what a user would
 * first see, without asserting anything. The rule's before step starts the server and sets the
 * server and ping properties ahead of the test body, so the activity already reads them when it is
 * created. The test then prints the visible texts in view-tree order, the visible toolbar actions
 * and every navigation menu entry, and renders the window to a PNG.
 */
package eu.seldevex.photoprints;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test: surefire runs it only when named, mvn -B test -Dtest=StartApp).
 * Starts the print server stand-in on loopback with its sample data, launches the app from its
 * launcher intent as Android would, prints the texts on the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * As a JUnit rule, its before step runs ahead of start() and its after step runs even when
     * start() throws, so the system properties are always restored.
     */
    @Rule
    public PrintServerRule mServer = new PrintServerRule();

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity comes from the manifest's launcher filter rather than a named class; a
        // package without one gives null here, and the next line then throws NullPointerException.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the decor view is laid out and has a size before the bitmap is made.
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // Runs what the activity posted to the main looper while starting, so the screen is read
        // in its settled state.
        shadowOf(getMainLooper()).idle();

        System.out.println("Print server stand-in: " + mServer.getAddress() + " (" + mServer.getFolder() + ")");
        System.out.println("Launched " + launcher.getComponent().flattenToShortString());
        View decor = activity.getWindow().getDecorView();
        System.out.println("On the screen:");
        printTexts(decor);

        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        System.out.println("Toolbar actions:");
        // Only visible items are printed, so actions hidden in the current state are left out,
        // unlike the app menu below, which lists every item.
        for (int i = 0; i < options.size(); i++)
            if (options.getItem(i).isVisible())
                System.out.println("  " + options.getItem(i).getTitle());

        Menu appMenu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        System.out.println("App menu:");
        for (int i = 0; i < appMenu.size(); i++)
            System.out.println("  " + appMenu.getItem(i).getTitle());

        // The qualifier's 360x640 dp at xhdpi's density of 2 gives 720x1280 pixels; a view never
        // laid out would give a zero size, and createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality argument is ignored for lossless PNG; FileOutputStream fails if the
            // target folder does not exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    // The visible texts (the toolbar's title among them), in the order of the view tree
    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown())
            return;
        // Buttons are TextViews too, so their labels print; empty texts are skipped to avoid blank
        // lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
