/*
 * Sends an order's photos one at a time through TransferService to the target stored under the
 * "Kiosk Id" preference, then records a history entry and notifies listeners. enqueuePhotos fills
 * the queue and starts transferImages. Each success or failure callback waits 500 ms, reports to
 * the ConfirmationActivity and calls transferImages again. Once the queue is empty, the paths that
 * transferred are saved as JSON in a History row, unless the order is a reprint or nothing
 * succeeded, and every PrintManagerListener receives onFinish.
 */
package eu.seldevex.photoprints.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.google.gson.Gson;

import eu.seldevex.photoprints.activities.ConfirmationActivity;
import eu.seldevex.photoprints.databases.HistoryOperations;
import eu.seldevex.photoprints.listeners.PrintManagerListener;
import eu.seldevex.photoprints.listeners.TransferListener;
import eu.seldevex.photoprints.models.History;
import eu.seldevex.photoprints.models.Order;
import eu.seldevex.photoprints.services.server.TransferService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class TransferManager {

    public static final String TAG = TransferManager.class.getSimpleName();

    /**
     * Holds the order's own list, assigned rather than copied in enqueuePhotos.
     */
    private ArrayList<Uri> mListImageUris = new ArrayList<>();
    /**
     * Paths of images whose transfer succeeded; failed ones are left out, so an all-failed run
     * writes no history.
     */
    private ArrayList<String> mListImagePaths = new ArrayList<>();
    private Queue<Transfer> mTransferQueue = new LinkedList<>();
    private Set<PrintManagerListener> mListeners = new HashSet<>();
    private ConfirmationActivity mActivity;
    private TransferService mTransferService;
    private SharedPreferences mPreferences;
    private Order mOrder;
    private String mUrl;

    private void transferFinish() {
        for (PrintManagerListener listener : mListeners) {
            listener.onFinish();
        }
    }

    /**
     * Clearing first means a delayed callback that still fires finds an empty queue and goes to
     * the finish branch, which writes history for what already succeeded.
     */
    public void cancelTransfer() {
        mTransferQueue.clear();
        mTransferService.cancel(true);
    }

    public void addListener(PrintManagerListener listener) {
        mListeners.add(listener);
    }

    public void enqueuePhotos(Order order, ConfirmationActivity activity) {
        mOrder = order;
        mListImageUris = order.getListImageUris();
        mActivity = activity;
        mListImagePaths.clear();
        for (Uri image : mListImageUris) {
            mTransferQueue.add(new Transfer(image));
        }

        // The target is read from the private "Prefs" file on every enqueue, so a changed kiosk id
        // takes effect with the next order; if the key is absent the given default is used.
        mPreferences = mActivity.getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        mUrl = mPreferences.getString("Kiosk Id", "");
        transferImages();
    }

    /**
     * Each call takes the head of the queue and starts its transfer; the callbacks below call it
     * again to continue, and an empty queue leads to the history and finish step.
     */
    public void transferImages() {
        if (!mTransferQueue.isEmpty()) {

            final Transfer transfer = mTransferQueue.poll();
            mTransferService = new TransferService(transfer.uri.getPath(), mUrl, new
                    TransferListener() {
                @Override
                public void onSuccess() {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.onImageSubmit(false);
                            mListImagePaths.add(transfer.uri.getPath());
                            transferImages();
                        }
                    }, 500L);
                }

                @Override
                public void onFail() {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.onImageSubmit(true);
                            transferImages();
                        }
                    }, 500L);
                }
            });
            mTransferService.execute();

        } else {
            if (mListImagePaths.size() != 0)
                if (!mOrder.isReprint()) {
                    History history = new History();
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a MM-dd-yyyy");
                    String date = simpleDateFormat.format(calendar.getTime());
                    history.setTimeStamp(date);

                    Gson gson = new Gson();
                    String json = gson.toJson(mListImagePaths);
                    history.setImagePaths(json);

                    history.setPrintSizeText(mOrder.getPrintSizeText());
                    history.setPrintSize(mOrder.getPrintSize());
                    history.setFinishType(mOrder.getFinishType());
                    history.setPrintQuantity(mOrder.getQuantity());
                    // The printer name is set blank rather than taken from the order.
                    history.setPrinterNameText("");

                    HistoryOperations historyOperations = new HistoryOperations(mActivity);
                    historyOperations.open();
                    historyOperations.insertHistory(history);
                    historyOperations.close();
                }
            transferFinish();
        }
    }

    public class Transfer {
        Uri uri;

        public Transfer(Uri uri) {
            this.uri = uri;
        }
    }

}
