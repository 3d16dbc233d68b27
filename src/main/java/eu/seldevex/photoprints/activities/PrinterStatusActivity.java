/*
 * Shows the state of up to two printers and their server, starting from the PrinterStatus list
 * passed in the launching intent. Every two seconds a Timer requests the system configuration and
 * the completed, pending and failed job lists. A successful configuration result triggers
 * getPrinterStatus, and each printer status result redraws the printer buttons and refreshes an
 * open details dialog. Tapping a printer opens its details dialog, and
 * User.printerDialogSelectionId records which printer it shows so later results update the right
 * one. Tapping the server name opens a jobs dialog built from the stored job lists, which is
 * refreshed each time the failed-jobs result arrives.
 */
package eu.seldevex.photoprints.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.dialogs.PrinterDetailsDialog;
import eu.seldevex.photoprints.dialogs.PrinterJobsDialog;
import eu.seldevex.photoprints.models.Configuration;
import eu.seldevex.photoprints.models.PrinterStatus;
import eu.seldevex.photoprints.variables.User;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PrinterStatusActivity extends BaseActivity {

    public static final String TAG = PrinterStatusActivity.class.getSimpleName();

    /**
     * Index 0 is the first printer and also supplies the server name; index 1, if present, is the
     * second printer.
     */
    private ArrayList<PrinterStatus> mListPrinterStatus = new ArrayList<>();

    /**
     * Latest job lists from the polls; each result replaces the whole list rather than adding to
     * it.
     */
    private ArrayList<String> mListCompletedJobsData = new ArrayList<>();
    private ArrayList<String> mListPendingJobsData = new ArrayList<>();
    private ArrayList<String> mListFailedJobsData = new ArrayList<>();

    private TextView mContainerPrinterOne;
    private TextView mContainerPrinterTwo;
    private TextView mContainerServerName;

    private Dialog mDialog;

    private PrinterDetailsDialog mPrinterDetailsDialog;
    private PrinterJobsDialog mPrinterJobsDialog;

    private Timer mTimer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_printer_status);

        insertContext(this);

        mContainerPrinterOne = (TextView) findViewById(R.id.container_printer_one);
        mContainerPrinterTwo = (TextView) findViewById(R.id.container_printer_two);
        mContainerServerName = (TextView) findViewById(R.id.container_server_name);

        mDialog = new Dialog(this);

        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();

        if (intent != null) {
            // The extra must hold at least one PrinterStatus, since index 0 is read below without
            // a size check.
            mListPrinterStatus = (ArrayList<PrinterStatus>)intent.getSerializableExtra("PrinterStatus");
        }

        // The second button appears only when there are two or more entries; entries past the
        // second are not shown.
        if (mListPrinterStatus.size() > 1) {
            mContainerPrinterTwo.setVisibility(View.VISIBLE);

            mContainerPrinterTwo.setText(mListPrinterStatus.get(1).getPrinterName());

            // Only the statuses "Idle" and "Printing" count as active. Any other value, or the
            // same word in a different case (equals is case-sensitive), gets the inactive style.
            if (mListPrinterStatus.get(1).getStatus().equals("Idle") || mListPrinterStatus.get(1).getStatus().equals("Printing")) {
                mContainerPrinterTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.active_button_style));
            } else {
                mContainerPrinterTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_button_style));
            }

        } else {
            mContainerPrinterTwo.setVisibility(View.GONE);
        }

        mContainerPrinterOne.setText(mListPrinterStatus.get(0).getPrinterName());

        mContainerServerName.setText(mListPrinterStatus.get(0).getServerName());

        if (mListPrinterStatus.get(0).getStatus().equals("Idle") || mListPrinterStatus.get(0).getStatus().equals("Printing")) {
            mContainerPrinterOne.setBackground(ContextCompat.getDrawable(this, R.drawable.active_button_style));
        } else {
            mContainerPrinterOne.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_button_style));
        }

        mContainerPrinterOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrinterDetailsDialog = PrinterDetailsDialog.newInstance(mListPrinterStatus.get(0));
                // Tells onPrinterStatusResult to push each new status for index 0 into this
                // dialog.
                User.printerDialogSelectionId = 1;
                mPrinterDetailsDialog.show(getFragmentManager(), PrinterDetailsDialog.TAG);
                // The view must exist before the next status result refreshes it
                getFragmentManager().executePendingTransactions();
            }
        });

        mContainerPrinterTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrinterDetailsDialog = PrinterDetailsDialog.newInstance(mListPrinterStatus.get(1));
                // Selects index 1 for later refreshes of this dialog.
                User.printerDialogSelectionId = 2;
                mPrinterDetailsDialog.show(getFragmentManager(), PrinterDetailsDialog.TAG);
                getFragmentManager().executePendingTransactions();
            }
        });

        mContainerServerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the lists stored so far; until the first job results arrive,
                // these are the empty lists created with the fields.
                mPrinterJobsDialog = PrinterJobsDialog.newInstance(mListCompletedJobsData, mListPendingJobsData, mListFailedJobsData);
                mPrinterJobsDialog.show(getFragmentManager(), PrinterJobsDialog.TAG);
            }
        });

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Polling starts at once and repeats every 2000 ms on the Timer's thread. The four
        // requests go out in this order, but their results are handled by separate callbacks.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getSystemConfiguration();
                getCompletedJobs();
                getPendingJobs();
                getFailedJobs();
            }
        }, 0, 2000);
    }

    @Override
    public void onPrinterStatusResult(ArrayList<PrinterStatus> list) {

        // A null list means the request failed, and an empty one that no printer is left, so
        // polling stops and the screen closes.
        if (list == null || list.size() == 0) {
            Toast.makeText(PrinterStatusActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
            mTimer.cancel();
            finish();
        } else {
            // The new list replaces the old one, so the click listeners, which read
            // mListPrinterStatus when tapped, open dialogs with the latest data.
            mListPrinterStatus = list;

            if (mListPrinterStatus.size() > 1) {
                mContainerPrinterTwo.setVisibility(View.VISIBLE);

                mContainerPrinterTwo.setText(mListPrinterStatus.get(1).getPrinterName());

                if (mListPrinterStatus.get(1).getStatus().equals("Idle") || mListPrinterStatus.get(1).getStatus().equals("Printing")) {
                    mContainerPrinterTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.active_button_style));
                } else {
                    mContainerPrinterTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_button_style));
                }

            } else {
                mContainerPrinterTwo.setVisibility(View.GONE);
            }

            mContainerPrinterOne.setText(mListPrinterStatus.get(0).getPrinterName());

            mContainerServerName.setText(mListPrinterStatus.get(0).getServerName());

            if (mListPrinterStatus.get(0).getStatus().equals("Idle") || mListPrinterStatus.get(0).getStatus().equals("Printing")) {
                mContainerPrinterOne.setBackground(ContextCompat.getDrawable(this, R.drawable.active_button_style));
            } else {
                mContainerPrinterOne.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_button_style));
            }

            // Selection id 2 reads index 1 only while the new list still holds two entries.
            if (User.printerDialogSelectionId == 1) {
                mPrinterDetailsDialog.onRefresh(mListPrinterStatus.get(0));
            } else if (User.printerDialogSelectionId == 2 && mListPrinterStatus.size() > 1) {
                mPrinterDetailsDialog.onRefresh(mListPrinterStatus.get(1));
            }
        }
    }

    @Override
    public void onConfigurationResult(Configuration configuration) {
        if (configuration == null) {
            Toast.makeText(PrinterStatusActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
            mTimer.cancel();
            finish();
        } else {
            // Each successful configuration poll is followed by a printer status request made with
            // that configuration.
            getPrinterStatus(configuration);
        }
    }

    @Override
    public void onCompletedJobsResult(ArrayList<String> list) {
        // Stored only; the jobs dialog is refreshed when the failed-jobs result arrives.
        mListCompletedJobsData = list;
    }

    @Override
    public void onPendingJobsResult(ArrayList<String> list) {
        mListPendingJobsData = list;
    }

    /**
     * Pushes all three current lists into the jobs dialog. mPrinterJobsDialog stays null until the
     * server name is first tapped, so nothing is refreshed before then.
     */
    public void onFailedJobResult(ArrayList<String> list) {
        mListFailedJobsData = list;

        if (mPrinterJobsDialog != null) {
            mPrinterJobsDialog.onRefresh(mListCompletedJobsData, mListPendingJobsData, mListFailedJobsData);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Home stops polling and closes the screen; every other item goes to the base class.
        switch (item.getItemId()) {

            case android.R.id.home:
                mTimer.cancel();
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // The Timer is cancelled after the default back handling finishes the screen; onDestroy
        // cancels it as well.
        super.onBackPressed();
        mTimer.cancel();
    }

    /**
     * Any other end of the screen, e.g. a rotation or the system's teardown, ends its polling too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
    }
}
