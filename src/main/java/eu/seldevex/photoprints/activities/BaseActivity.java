package eu.seldevex.photoprints.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.listeners.KioskListener;
import eu.seldevex.photoprints.listeners.PrintJobsListener;
import eu.seldevex.photoprints.listeners.PrintServiceListener;
import eu.seldevex.photoprints.models.Configuration;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.Order;
import eu.seldevex.photoprints.models.PrinterStatus;
import eu.seldevex.photoprints.preferences.SharedPreferences;
import eu.seldevex.photoprints.services.server.GetJobsService;
import eu.seldevex.photoprints.services.server.GetPrinterStatusService;
import eu.seldevex.photoprints.services.server.GetSystemConfigurationService;
import eu.seldevex.photoprints.utils.JsonUtil;
import eu.seldevex.photoprints.utils.NetworkUtil;
import eu.seldevex.photoprints.utils.WifiUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the checkout, print, transfer and printer status screens: the Wi-Fi and location
 * checks, the print server requests, the kiosk search and the photo file helpers. Every result goes
 * to the screen that asked, through the on...Result callbacks, which do nothing unless overridden.
 */
public class BaseActivity extends AppCompatActivity {

    public static final String TAG = BaseActivity.class.getSimpleName();

    // Request code of the location permission; BasketActivity retries checkout on it
    protected static final int PERMISSION_REQUEST_LOCATION = 120;

    // The server check blocks the caller, so it is kept short
    private static final int SERVER_CHECK_TIMEOUT = 1500;  // in millis, per connect and per read
    private static final int SERVER_CHECK_WAIT = 3500;  // in millis, the whole check

    // Kiosk search: every host of the server's /24 is asked at once by this many threads
    private static final int KIOSK_PROBE_THREADS = 32;
    private static final int KIOSK_CONNECT_TIMEOUT = 500;  // in millis
    private static final int KIOSK_READ_TIMEOUT = 1000;  // in millis

    // Wi-Fi wait after enableWifi
    private static final int WIFI_POLL_INTERVAL = 500;  // in millis
    private static final int WIFI_POLL_LIMIT = 40;  // polls, so 20 s

    // Wi-Fi
    protected WifiManager mWifiManager;
    protected WifiInfo mWifiInfo;

    // For the subclasses' own polling (TransferActivity); this class never schedules on it
    protected Timer mTimer;

    // Progress
    private ProgressDialog mProgressDialog;
    private ProgressDialog mKioskDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerWifi();
    }

    /**
     * Every screen hands itself in from onCreate and again on return from another screen. Results
     * and dialogs always belong to the screen that asked, so there is nothing to record.
     */
    protected void insertContext(BaseActivity activity) {
    }

    /**
     * Sets up mWifiManager (WifiUtil also switches Wi-Fi on) and reads the current connection.
     */
    protected void registerWifi() {
        mWifiManager = new WifiUtil().registerWifi(this);
        mWifiInfo = mWifiManager.getConnectionInfo();
    }

    /**
     * Reading the Wi-Fi network name needs the fine location permission and location turned on.
     */
    protected boolean isLocationOn() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Dismisses the caller's progress first. Without the permission it asks for it (request 120,
     * fine location first); otherwise it asks the user to turn location on in the settings.
     */
    protected void showTurnLocationOnDialog(boolean cancelable) {
        dismissProgress();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Android 12 and later ignore a request for fine location made without coarse
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(cancelable);
        alertDialog.setTitle(R.string.location_off);
        alertDialog.setMessage(R.string.turn_location_on);
        alertDialog.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    protected boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * From Android 10 on, apps may not switch Wi-Fi themselves: the Wi-Fi panel is opened instead.
     */
    protected void enableWifi() {
        if (!mWifiManager.setWifiEnabled(true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startActivity(new Intent(Settings.Panel.ACTION_WIFI));
        }
    }

    /**
     * Polls on the main thread until Wi-Fi is on, then calls onWifiResult. After 20 s it gives up,
     * dismisses the caller's progress and tells the user.
     */
    protected void checkWifiEnabled() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            private int mPolls;

            @Override
            public void run() {
                if (isFinishing()) return;
                if (isWifiEnabled()) {
                    onWifiResult();
                } else if (++mPolls < WIFI_POLL_LIMIT) {
                    handler.postDelayed(this, WIFI_POLL_INTERVAL);
                } else {
                    dismissProgress();
                    Toast.makeText(BaseActivity.this, R.string.wifi_not_enabled, Toast.LENGTH_SHORT).show();
                }
            }
        }, WIFI_POLL_INTERVAL);
    }

    /**
     * True when the print server gives any HTTP answer. The caller waits for it (at most
     * SERVER_CHECK_WAIT), but the request itself runs on its own thread, since Android forbids
     * network access on the main thread. When the server does not answer, the user is told.
     */
    protected boolean isNetworkConnectedFromServer() {
        FutureTask<Boolean> check = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(NetworkUtil.getServerAddress()).openConnection();
                try {
                    urlConnection.setConnectTimeout(SERVER_CHECK_TIMEOUT);
                    urlConnection.setReadTimeout(SERVER_CHECK_TIMEOUT);
                    urlConnection.getResponseCode();
                    return true;
                } finally {
                    urlConnection.disconnect();
                }
            }
        });
        new Thread(check).start();

        boolean connected;
        try {
            connected = check.get(SERVER_CHECK_WAIT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.d(TAG, "Print server check: " + e);
            check.cancel(true);
            connected = false;
        }
        if (!connected) {
            Toast.makeText(this, R.string.server_unreachable, Toast.LENGTH_LONG).show();
        }
        return connected;
    }

    /**
     * A non-cancelable spinner on a transparent background. BasketActivity has its own.
     */
    public void showProgress() {
        mProgressDialog = ProgressDialog.show(this, null, null);
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorLightGreen), PorterDuff.Mode.SRC_IN);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setContentView(progressBar);
        mProgressDialog.setCancelable(false);
    }

    public void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
    }

    // Server requests. Timer threads call these, so each task is started on the main thread.

    /**
     * wps.json -> onConfigurationResult, with null on any failure.
     */
    protected void getSystemConfiguration() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GetSystemConfigurationService(new PrintServiceListener() {
                    @Override
                    public void onGetPrinterStatus(String data) {
                    }

                    @Override
                    public void onGetSystemConfiguration(String data) {
                        Configuration configuration;
                        try {
                            configuration = JsonUtil.parseSystemConfiguration(data);
                        } catch (Exception e) {
                            Log.e(TAG, "System configuration: " + e);
                            configuration = null;
                        }
                        onConfigurationResult(configuration);
                    }

                    @Override
                    public void onError() {
                        onConfigurationResult(null);
                    }
                }).execute();
            }
        });
    }

    /**
     * The printers' status -> onPrinterStatusResult, with null on any failure.
     */
    protected void getPrinterStatus(final Configuration configuration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GetPrinterStatusService(new PrintServiceListener() {
                    @Override
                    public void onGetPrinterStatus(String data) {
                        ArrayList<PrinterStatus> list;
                        try {
                            list = JsonUtil.parsePrinterStatus(data);
                        } catch (Exception e) {
                            Log.e(TAG, "Printer status: " + e);
                            list = null;
                        }
                        onPrinterStatusResult(list);
                    }

                    @Override
                    public void onGetSystemConfiguration(String data) {
                    }

                    @Override
                    public void onError() {
                        onPrinterStatusResult(null);
                    }
                }, configuration.isVersionSufficient()).execute();
            }
        });
    }

    protected void getCompletedJobs() {
        getJobs("Completed");
    }

    protected void getPendingJobs() {
        getJobs("Pending");
    }

    protected void getFailedJobs() {
        getJobs("Failed");
    }

    private void getJobs(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GetJobsService(new PrintJobsListener() {
                    @Override
                    public void onResponse(ArrayList<String> jobIds) {
                        switch (id) {
                            case "Completed":
                                onCompletedJobsResult(jobIds);
                                break;
                            case "Pending":
                                onPendingJobsResult(jobIds);
                                break;
                            default:
                                onFailedJobResult(jobIds);
                                break;
                        }
                    }
                }, id).execute();
            }
        });
    }

    // Kiosk search

    /**
     * Asks every host of the server setting's /24 (1 to 254, on the server's port) for GET /kiosk,
     * all at once with short timeouts, under a "loading kiosks" dialog. Then the user picks one of
     * the kiosks by name: its address (http://host:port) is saved as "Kiosk Id", where
     * TransferManager reads it, and its name goes to onKioskResult. The server setting's host must
     * be an IPv4 address.
     */
    protected void searchKiosks() {
        Uri server = Uri.parse(NetworkUtil.getServerAddress());
        String host = server.getHost();
        String prefix = host.substring(0, host.lastIndexOf('.') + 1);
        int port = server.getPort() == -1 ? 80 : server.getPort();

        mKioskDialog = ProgressDialog.show(this, null, getString(R.string.loading_kiosks), true, false);

        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> addresses = new ArrayList<>();
        final int[] remaining = {254};
        ExecutorService executor = Executors.newFixedThreadPool(KIOSK_PROBE_THREADS);
        for (int i = 1; i <= 254; i++) {
            final String address = "http://" + prefix + i + ":" + port;
            // One listener per host: addIp when the host is a kiosk, onComplete when it has answered
            // or failed. The search is over when all of them have completed.
            new KioskProbe(address, new KioskListener() {
                @Override
                public void addIp(String kiosk) {
                    names.add(kiosk);
                    addresses.add(address);
                }

                @Override
                public void onComplete() {
                    if (--remaining[0] == 0) showKioskChooser(names, addresses);
                }
            }).executeOnExecutor(executor);
        }
        // Lets the queued probes run, then ends the threads
        executor.shutdown();
    }

    private void showKioskChooser(final ArrayList<String> names, final ArrayList<String> addresses) {
        if (mKioskDialog != null && mKioskDialog.isShowing()) mKioskDialog.dismiss();
        if (isFinishing()) return;

        if (names.size() == 0) {
            Toast.makeText(this, R.string.no_kiosk_found, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.choose_kiosk);
        alertDialog.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                getSharedPreferences("Prefs", MODE_PRIVATE).edit()
                        .putString(SharedPreferences.KIOSK_ID, addresses.get(i)).apply();
                onKioskResult(names.get(i));
            }
        });
        alertDialog.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * GET address/kiosk; a 200 answer with a non-empty body is a kiosk, and the body its name.
     */
    private static class KioskProbe extends AsyncTask<Void, Void, String> {

        private final String mAddress;
        private final KioskListener mListener;

        KioskProbe(String address, KioskListener listener) {
            mAddress = address;
            mListener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(mAddress + "/kiosk").openConnection();
                urlConnection.setConnectTimeout(KIOSK_CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(KIOSK_READ_TIMEOUT);
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                try {
                    String name = reader.readLine();
                    return name == null || name.trim().isEmpty() ? null : name.trim();
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Nothing there, or not a kiosk
                return null;
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String name) {
            if (name != null) mListener.addIp(name);
            mListener.onComplete();
        }
    }

    // Callbacks: the screens that ask override the ones they need

    public void onConfigurationResult(Configuration configuration) {
    }

    public void onPrinterStatusResult(ArrayList<PrinterStatus> list) {
    }

    public void onCompletedJobsResult(ArrayList<String> list) {
    }

    public void onPendingJobsResult(ArrayList<String> list) {
    }

    public void onFailedJobResult(ArrayList<String> list) {
    }

    public void onKioskResult(String kiosk) {
    }

    public void onWifiResult() {
    }

    // Files

    /**
     * Appends the file to the basket and to both URI lists of the order, keeping the three
     * index-aligned as PrintActivity.addItem does.
     */
    protected Media appendToBasket(Order order, ArrayList<Media> basketList, File file, String title) {
        Media media = new Media();
        media.setTitle(title);
        media.setCreatedTime(getFormattedDate());
        media.setPath("file://" + file.getAbsolutePath());
        media.setData(file.getAbsolutePath());
        basketList.add(media);

        Uri uri = Uri.fromFile(file);
        order.getListImageUris().add(uri);
        order.getListTempImageUris().add(uri);
        return media;
    }

    protected void showAddedToast(int count) {
        Toast.makeText(this, getString(R.string.added) + " " + count + " "
                + getString(count == 1 ? R.string.item_to_basket : R.string.share_items_to_basket), Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands the order and basket back to the caller as RESULT_OK, under the keys ShareActivity
     * reads, and closes the screen.
     */
    protected void finishWithBasket(Order order, ArrayList<Media> basketList) {
        Intent intent = new Intent();
        intent.putExtra("Order", order);
        intent.putExtra("Basket List", basketList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The URIs whose file exists, in their order.
     */
    public ArrayList<Uri> checkImages(ArrayList<Uri> listImageUris) {
        ArrayList<Uri> listExisting = new ArrayList<>();
        for (Uri uri : listImageUris) {
            if (new File(uri.getPath()).exists()) listExisting.add(uri);
        }
        return listExisting;
    }

    /**
     * Deletes the file, if still there, and its row in the media store.
     */
    protected void deleteImageOffDevice(String path) {
        File file = new File(path);
        if (file.exists() && !file.delete()) Log.e(TAG, "Could not delete " + path);
        try {
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{path});
        } catch (IllegalArgumentException | SecurityException e) {
            // No media store, or a row this app may not delete: the file is gone all the same
            Log.e(TAG, "Media store delete: " + e);
        }
    }

    protected void deleteAllTempImages(ArrayList<Uri> listTempImageUris) {
        for (Uri uri : listTempImageUris) {
            deleteImageOffDevice(uri.getPath());
        }
    }

    /**
     * Drops a copy made for editing: the file and the media store row galleryAddImage gave it.
     */
    public void removeFile(String path) {
        deleteImageOffDevice(path);
    }

    /**
     * A path in the folder bucketName under the external storage root, which is made if missing.
     * When actualFile is true, a new name from a dash-free UUID plus ".jpg", or plus
     * "wpsprint3edit.bmp" when isProcessedFile is true (an edited copy); otherwise the name of
     * file, which must then be given. Only the folder is made, not the file.
     */
    public File createFile(String bucketName, File file, boolean actualFile, boolean isProcessedFile) throws IOException {
        File bucketMediaDirectory = new File(Environment.getExternalStorageDirectory(), bucketName);
        if (!bucketMediaDirectory.exists() && !bucketMediaDirectory.mkdirs()) {
            throw new IOException("Could not make " + bucketMediaDirectory);
        }
        if (actualFile) {
            String name = UUID.randomUUID().toString().replace("-", "");
            return new File(bucketMediaDirectory, name + (isProcessedFile ? "wpsprint3edit.bmp" : ".jpg"));
        } else {
            return new File(bucketMediaDirectory, file.getName());
        }
    }

    /**
     * The inverse of SettingsFragment.getFinishType: glossy 0, matte 1, luster 2, finematte 3;
     * anything else is matte, as there.
     */
    public int getFinishTypeSelectionId(String finishType) {
        switch (finishType) {
            case "glossy":
                return 0;
            case "luster":
                return 2;
            case "finematte":
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Asks the media scanner to add the file to the gallery.
     */
    protected void galleryAddImage(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        sendBroadcast(mediaScanIntent);
    }

    protected void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The media store's content URI of the file, added to the store if it is not there yet; null
     * when the file is neither in the store nor on disk, or the store refuses it.
     */
    protected Uri getImageContentUri(Context context, File file) {
        String path = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{path}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        if (!file.exists()) return null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        try {
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException | SecurityException e) {
            // Android 11 and later refuse a row given by its file path
            Log.e(TAG, "Media store insert: " + e);
            return null;
        }
    }

    /**
     * The file path of a file or media store URI; null when it cannot be found.
     */
    protected String getPath(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"content".equals(uri.getScheme())) return null;
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column != -1) return cursor.getString(column);
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Now, as "hh:mm a MM-dd-yyyy", the format of the history rows.
     */
    protected String getFormattedDate() {
        return new SimpleDateFormat("hh:mm a MM-dd-yyyy").format(Calendar.getInstance().getTime());
    }

    /**
     * aspectX and aspectY from a size text such as "4x6" (4 and 6); both 0, no fixed ratio, when
     * the text is not of that form.
     */
    protected Order getAspectRatio(String size) {
        Order order = new Order();
        String[] sides = size == null ? new String[0] : size.trim().toLowerCase().split("x");
        if (sides.length == 2) {
            try {
                order.setAspectX(Integer.parseInt(sides[0].trim()));
                order.setAspectY(Integer.parseInt(sides[1].trim()));
            } catch (NumberFormatException e) {
                order.setAspectX(0);
                order.setAspectY(0);
            }
        }
        return order;
    }
}
