package eu.seldevex.photoprints;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import eu.seldevex.photoprints.activities.BasketActivity;
import eu.seldevex.photoprints.activities.ConfirmationActivity;
import eu.seldevex.photoprints.activities.ShareActivity;
import eu.seldevex.photoprints.databases.DownloadsOperations;
import eu.seldevex.photoprints.databases.HistoryOperations;
import eu.seldevex.photoprints.models.History;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.Order;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps the job tests share: starting the app, moving between its screens, reading and
 * tapping views, waiting for background work, and the basket, checkout and stored rows.
 */
public final class JobSteps {

    /**
     * Launches the app as Android does, from its package's launcher intent, as a new process would:
     * Robolectric gives each test a new storage folder, so FileProvider's static cache of the
     * folders it shares is emptied first.
     */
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
        idle();
        return share;
    }

    // An entry of the app menu tapped
    public static void select(ShareActivity share, int id) {
        ((NavigationView) share.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    // The screen the caller started for a result, on the screen; the caller goes to the background
    public static <T extends Activity> ActivityController<T> open(ActivityController<?> caller, Class<T> screen) {
        ShadowActivity.IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        caller.pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(screen, carry(started.intent)).setup();
        idle();
        return controller;
    }

    // The screen has finished: its result goes to the caller, which comes back to the front
    public static void back(ActivityController<?> caller, Activity screen) {
        caller.restart();
        deliverResult(caller.get(), screen);
        caller.resume();
        idle();
    }

    /**
     * The finished screen's result goes to the screen that started it (found by its class).
     */
    public static void deliverResult(Activity starter, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(starter).receiveResult(new Intent(starter, finished.getClass()), shadowOf(finished).getResultCode(),
                carry(shadowOf(finished).getResultIntent()));
    }

    /**
     * Intents and results cross between screens as parcels, so each screen gets its own copies.
     * A ResultReceiver ("finish") stays itself: under Robolectric a parcelled copy's send does not
     * reach the original, as it does through Android's binder.
     */
    public static Intent carry(Intent intent) {
        if (intent == null)
            return null;
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(JobSteps.class.getClassLoader());
            if (intent.hasExtra("finish"))
                copy.putExtra("finish", (ResultReceiver) intent.getParcelableExtra("finish"));
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    // Runs what the main looper has due now
    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock ahead, until done: server answers and other background work
     * arrive on other threads.
     */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("Waited in vain for " + what);
            Thread.sleep(20);
        }
    }

    // A tap on the view, which must take it
    public static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    // Proceed in the confirmation dialog showing (a platform or a support AlertDialog)
    public static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // The rows of a list in a dialog, as text
    public static List<String> rows(Dialog dialog, int list) {
        ListView listView = dialog.findViewById(list);
        List<String> rows = new ArrayList<>();
        if (listView.getAdapter() != null)
            for (int i = 0; i < listView.getAdapter().getCount(); i++)
                rows.add(listView.getAdapter().getItem(i).toString());
        return rows;
    }

    // An item of the screen's action bar
    public static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    public static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Connects to the Wi-Fi network of that SSID (as getSSID gives it, in quotes) and grants the
     * location the app needs to read it, turned on or off.
     */
    public static void setNetwork(String ssid, boolean locationOn) {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(locationOn);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
    }

    /**
     * Writes one PNG of each colour into the camera folder and hands their paths to the launcher
     * as the gallery screen does.
     */
    public static List<File> addToBasket(ShareActivity share, int... colors) throws IOException {
        List<File> photos = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        for (int color : colors) {
            File photo = writePhoto(new File(Environment.getExternalStorageDirectory(),
                    "DCIM/Camera/IMG_" + (photos.size() + 1) + ".png"), color);
            photos.add(photo);
            paths.add(photo.getPath());
        }
        shadowOf(share).callOnActivityResult(ShareActivity.CODE_SELECTION, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("Media Uris", paths));
        assertEquals(colors.length, share.getBasketList().size());
        // The basket's own copies of the photos
        photos.clear();
        for (Media media : share.getBasketList())
            photos.add(new File(media.getData()));
        return photos;
    }

    /**
     * The downloads screen hands back the basket with its first photo in it twice (one download
     * added again)
     */
    public static void addFirstAgain(ShareActivity share, File first) {
        Order order = share.getOrder();
        ArrayList<Media> list = share.getBasketList();
        Media again = new Media();
        again.setData(first.getPath());
        list.add(1, again);
        order.getListImageUris().add(1, Uri.fromFile(first));
        order.getListTempImageUris().add(1, Uri.fromFile(first));
        shadowOf(share).callOnActivityResult(116, Activity.RESULT_OK,
                new Intent().putExtra("Order", order).putExtra("Basket List", list));
    }

    // A photo of one colour: a JPEG if the file's name ends in .jpg, else a PNG
    public static File writePhoto(File file, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        }
        return file;
    }

    /**
     * The home screen's checkout button opens the basket.
     */
    public static ActivityController<BasketActivity> openBasket(ActivityController<ShareActivity> share) {
        click(share.get(), R.id.btn_checkout);
        return open(share, BasketActivity.class);
    }

    /**
     * The basket's checkout item, then proceed in its dialog.
     */
    public static void checkout(BasketActivity basket) {
        shadowOf(basket).clickMenuItem(R.id.checkout);
        confirm();
    }

    /**
     * Until every photo has reported and the button reads Finish.
     */
    public static void waitForEnd(final ConfirmationActivity confirmation) throws InterruptedException {
        waitFor("the end of the sending", () -> text(confirmation, R.id.btn_action).equals(confirmation.getString(R.string.finish)));
    }

    // The home pager pages through the given files, and the basket badge counts them
    public static void assertBasket(ShareActivity share, String... paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths)
            uris.add(Uri.fromFile(new File(path)));
        assertEquals(uris, share.getOrder().getListImageUris());
        assertEquals(uris, share.getOrder().getListTempImageUris());
        assertEquals(paths.length, share.getBasketList().size());
        for (int i = 0; i < paths.length; i++)
            assertEquals(paths[i], share.getBasketList().get(i).getData());
        ViewPager pager = (ViewPager) share.findViewById(R.id.view_pager);
        assertTrue(pager.isShown());
        assertEquals(paths.length, pager.getAdapter().getCount());
        assertEquals(String.valueOf(paths.length), text(share, R.id.cart_badge));
    }

    // The stored history rows
    public static ArrayList<History> history() {
        HistoryOperations operations = new HistoryOperations(RuntimeEnvironment.getApplication());
        operations.open();
        try {
            return operations.getAllHistory();
        } finally {
            operations.close();
        }
    }

    // The stored download rows
    public static ArrayList<Media> downloads() {
        DownloadsOperations operations = new DownloadsOperations(RuntimeEnvironment.getApplication());
        operations.open();
        try {
            return operations.getAllDownloads();
        } finally {
            operations.close();
        }
    }
}
