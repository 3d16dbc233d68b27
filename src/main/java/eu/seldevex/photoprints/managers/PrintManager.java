/*
 * Uploads an order's photos one at a time through PhotoUploadService, then records a history entry
 * and tells listeners the run is over. enqueuePhotos fills two parallel queues with one job per
 * image URI and calls processQueue. Each upload's success or error callback waits 500 ms, reports
 * to the ConfirmationActivity and calls processQueue again, so the next upload only starts after
 * the previous one has answered. When the send queue is empty, the paths of the successful uploads
 * are saved as JSON in a History row unless the order is a reprint, and every registered
 * PrintManagerListener gets onFinish.
 */
package eu.seldevex.photoprints.managers;

import android.net.Uri;
import android.os.Handler;

import com.google.gson.Gson;

import eu.seldevex.photoprints.activities.ConfirmationActivity;
import eu.seldevex.photoprints.databases.HistoryOperations;
import eu.seldevex.photoprints.listeners.PrintListener;
import eu.seldevex.photoprints.listeners.PrintManagerListener;
import eu.seldevex.photoprints.models.Configuration;
import eu.seldevex.photoprints.models.History;
import eu.seldevex.photoprints.models.Order;
import eu.seldevex.photoprints.services.server.PhotoUploadService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class PrintManager {

    public static final String TAG = PrintManager.class.getSimpleName();

    /**
     * Both queues are filled from the same URI list in the same order and polled together, so each
     * pair of jobs refers to the same image; the upload path comes from the second queue and the
     * recorded path from the first.
     */
    private Queue<PrintJob> mSendQueue = new LinkedList<>();
    private Queue<PrintJob> mTempSendQueue = new LinkedList<>();
    /**
     * Paths of photos whose upload succeeded; it decides whether a history row is written and
     * becomes that row's JSON image list.
     */
    private ArrayList<String> mListImageUris = new ArrayList<>();
    /**
     * A set, so registering the same listener twice still yields one onFinish call per run.
     */
    private Set<PrintManagerListener> mListeners = new HashSet<>();
    private ConfirmationActivity mConfirmationActivity;
    private PhotoUploadService mPhotoUploadService;
    private Order mOrder;

    @SuppressWarnings("unused")
    private Configuration mConfiguration;

    public void addListener(PrintManagerListener listener) {
        mListeners.add(listener);
    }

    /**
     * The queues are cleared first so that a processQueue run still pending from a delayed callback
     * finds them empty and takes the finish branch.
     */
    public void cancelPrint() {
        mSendQueue.clear();
        mTempSendQueue.clear();
        mPhotoUploadService.cancel(true);
    }

    /**
     * Jobs are appended to whatever the queues already hold; only the success list is reset. The
     * order is kept and read again on every step, so changes to it during an upload affect later
     * file names.
     */
    public void enqueuePhotos(Order order, Configuration configuration, ConfirmationActivity
            confirmationActivity) {
        mConfirmationActivity = confirmationActivity;
        mOrder = order;
        mConfiguration = configuration;
        mListImageUris.clear();
        for (Uri imageUri : mOrder.getListImageUris())
            mSendQueue.add(new PrintJob(imageUri));
        for (Uri imageUri : mOrder.getListImageUris())
            mTempSendQueue.add(new PrintJob(imageUri));
        processQueue();
    }

    private void processQueue() {

        if (!mSendQueue.isEmpty()) {

            final PrintJob printJob = mSendQueue.poll();
            final PrintJob tempPrintJob = mTempSendQueue.poll();
            String filePath = tempPrintJob.uri.getPath();

            // Finish type 3 is rewritten to 1 on the order itself, so both the file name and the
            // later history row carry 1.
            if (mOrder.getFinishType() == 3)
                mOrder.setFinishType(1);

            if (filePath != null) {

                File file = new File(filePath);
                String filename;

                // The file name carries the copy count (--C) and finish type (--L)
                if (mOrder.getFinishType() > -1) {
                    // Example: seed 4821, quantity 2 and finish type 1 give
                    // photo4821--C2--A2--L1.png; quantity 1 and finish type -1 give
                    // photo4821--A2.png.
                    if (mOrder.getQuantity() > 1) {
                        filename = "photo" + getRandomSeed() +
                                "--C" + Integer.toString(mOrder.getQuantity()) +
                                "--A2--L" + Integer.toString(mOrder
                                .getFinishType()) +
                                ".png";
                    } else
                        filename = "photo" + getRandomSeed() +
                                "--A2--L" +
                                Integer.toString(mOrder.getFinishType()) + ".png";
                } else {
                    if (mOrder.getQuantity() > 1)
                        filename = "photo" + getRandomSeed() +
                                "--C" + Integer.toString(mOrder.getQuantity()) +
                                "--A2.png";
                    else
                        filename = "photo" + getRandomSeed() +
                                "--A2.png";
                }

                mPhotoUploadService = new PhotoUploadService(new PrintListener() {
                    @Override
                    public void onPrintSuccess() {
                        // new Handler() binds to the looper of the thread that delivers the
                        // callback; the 500 ms delay spaces the next upload from the report of the
                        // last one.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Only successes are recorded; the error branch reports true to
                                // onImageSubmit and adds nothing to the list.
                                mListImageUris.add(printJob.uri.getPath());
                                mConfirmationActivity.onImageSubmit(false);
                                processQueue();
                            }
                        }, 500L);
                    }

                    @Override
                    public void onError() {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mConfirmationActivity.onImageSubmit(true);
                                processQueue();
                            }
                        }, 500L);
                    }
                }, mOrder.getPrintSize(), file, filename);
                mPhotoUploadService.execute();
            }

        } else {
            // No history row is written when no upload succeeded or the order is a reprint, but
            // listeners are notified in every case.
            if (mListImageUris.size() != 0)
                if (!mOrder.isReprint()) {
                    History history = new History();
                    Calendar calendar = Calendar.getInstance();
                    // Twelve-hour time with an AM/PM marker followed by month-day-year, in the
                    // device's default locale and time zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a MM-dd-yyyy");
                    String date = simpleDateFormat.format(calendar.getTime());
                    history.setTimeStamp(date);

                    Gson gson = new Gson();
                    // Gson turns the path list into a JSON array of strings, which History stores
                    // as one text field.
                    String json = gson.toJson(mListImageUris);
                    history.setImagePaths(json);

                    history.setPrintSizeText(mOrder.getPrintSizeText());
                    history.setPrinterNameText(mOrder.getPrinter());
                    history.setPrintSize(mOrder.getPrintSize());
                    history.setFinishType(mOrder.getFinishType());
                    history.setPrintQuantity(mOrder.getQuantity());

                    HistoryOperations historyOperations = new HistoryOperations
                            (mConfirmationActivity);
                    // The database is opened and closed around a single insert, on the thread
                    // running this branch.
                    historyOperations.open();
                    historyOperations.insertHistory(history);
                    historyOperations.close();
                }
            photoUploadFinish();
        }
    }

    private void photoUploadFinish() {
        for (PrintManagerListener listener : mListeners) {
            listener.onFinish();
        }
    }

    private int getRandomSeed()
    {
        // Math.random() is in [0, 1), so the product truncates to 0..8999 and the result is a
        // four-digit number from 1000 to 9999; separate calls can return the same value.
        return (int)(Math.random() * 9000) + 1000;
    }

    private class PrintJob {
        Uri uri;

        PrintJob(Uri uri) {
            this.uri = uri;
        }
    }
}
