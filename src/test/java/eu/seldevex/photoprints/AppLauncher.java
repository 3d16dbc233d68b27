package eu.seldevex.photoprints;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

import eu.seldevex.photoprints.activities.ShareActivity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the app as Android does, from its package's launcher intent, as a new process would:
 * Robolectric gives each test a new storage folder, so FileProvider's static cache of the
 * folders it shares is emptied first.
 */
public final class AppLauncher {

    public static ActivityController<ShareActivity> launch() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, launcher).setup();
        shadowOf(getMainLooper()).idle();
        return share;
    }
}
