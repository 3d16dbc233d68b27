/*
 * Shows a printer's completed, pending and failed job lists in a title-less dialog, one list at a
 * time, switched through a bottom navigation bar. newInstance keeps the three lists as fields and
 * in the arguments, and onCreateView reads them back from the arguments after the system recreates
 * the dialog. onCreateView builds one child fragment per list and, on first creation, shows the
 * completed one. Each tab selection builds a fresh child fragment from the current lists and swaps
 * it into the container. onRefresh pushes newer lists into the child fragments, passing along the
 * host activity captured in onAttach; the pending fragment also receives the first completed
 * entry.
 */
package eu.seldevex.photoprints.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomNavigationView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.PrinterStatusActivity;
import eu.seldevex.photoprints.fragments.CompletedJobsFragment;
import eu.seldevex.photoprints.fragments.FailedJobsFragment;
import eu.seldevex.photoprints.fragments.PendingJobsFragment;

import java.util.ArrayList;

public class PrinterJobsDialog extends DialogFragment {

    public static final String TAG = PrinterJobsDialog.class.getSimpleName();

    private BottomNavigationView mBottomNavigationView;
    private PendingJobsFragment mPendingJobsFragment;
    private CompletedJobsFragment mCompletedJobsFragment;
    private FailedJobsFragment mFailedJobsFragment;

    /**
     * These hold the caller's own list objects, and onRefresh compares them by reference, so a
     * list changed in place is not seen as new.
     */
    private ArrayList<String> mListCompletedJobsData, mListPendingJobsData, mListFailedJobs;

    private PrinterStatusActivity mPrinterStatusActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a PrinterStatusActivity, otherwise this cast throws a
        // ClassCastException; the reference is passed to the child fragments on refresh.
        mPrinterStatusActivity = (PrinterStatusActivity) activity;
    }

    /**
     * The framework needs this empty public constructor to recreate the dialog, which is why the
     * lists travel in the arguments as well.
     */
    public PrinterJobsDialog() {
    }

    /**
     * The lists are stored by reference, and in the arguments for a dialog the system recreates.
     * listCompletedJobsData must hold at least one entry, because onCreateView reads its first
     * element.
     */
    public static PrinterJobsDialog newInstance(ArrayList<String> listCompletedJobsData,
                                                ArrayList<String> listPendingJobsData,
                                                ArrayList<String> listFailedJobsData) {

        PrinterJobsDialog printerJobsDialog = new PrinterJobsDialog();

        printerJobsDialog.mListCompletedJobsData = listCompletedJobsData;
        printerJobsDialog.mListPendingJobsData = listPendingJobsData;
        printerJobsDialog.mListFailedJobs = listFailedJobsData;

        Bundle arguments = new Bundle();
        arguments.putStringArrayList("Completed", listCompletedJobsData);
        arguments.putStringArrayList("Pending", listPendingJobsData);
        arguments.putStringArrayList("Failed", listFailedJobsData);
        printerJobsDialog.setArguments(arguments);

        return printerJobsDialog;
    }

    /**
     * getChildFragmentManager on the platform Fragment class needs API level 17, hence the
     * annotation.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View printerJobsDialogView = inflater.inflate(R.layout.fragment_printer_jobs_dialog, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A dialog recreated by the system has its lists only in the arguments
        if (mListCompletedJobsData == null) {
            mListCompletedJobsData = getArguments().getStringArrayList("Completed");
            mListPendingJobsData = getArguments().getStringArrayList("Pending");
            mListFailedJobs = getArguments().getStringArrayList("Failed");
        }

        // All three child fragments are created up front so that onRefresh has an object to call
        // even for tabs not yet opened.
        mCompletedJobsFragment = CompletedJobsFragment.newInstance(mListCompletedJobsData);
        mPendingJobsFragment = PendingJobsFragment.newInstance(mListPendingJobsData, mListCompletedJobsData.get(0));
        mFailedJobsFragment = FailedJobsFragment.newInstance(mListFailedJobs);

        mBottomNavigationView = printerJobsDialogView.findViewById(R.id.navigation_server);
        mBottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Only on first creation; after a recreation the child fragment manager restores the
        // previously shown fragment itself.
        if (savedInstanceState == null) {

            // A new instance replaces the one made above, so the field refers to the fragment that
            // is actually added to the container.
            mCompletedJobsFragment = CompletedJobsFragment.newInstance(mListCompletedJobsData);

            // Menu positions are assumed to be 0 completed, 1 pending and 2 failed, matching the
            // cases in the listener below.
            mBottomNavigationView.getMenu().getItem(0).setChecked(true);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container_server_dialog, mCompletedJobsFragment, CompletedJobsFragment.TAG)
                    .commit();
        }

        return printerJobsDialogView;
    }

    /**
     * Each selection rebuilds the tab's fragment from the currently stored lists and updates its
     * field, so that onRefresh reaches the fragment on screen.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            switch (item.getItemId()) {
                case R.id.navigation_completed:

                    mCompletedJobsFragment = CompletedJobsFragment.newInstance(mListCompletedJobsData);

                    // Change bottom nav
                    mBottomNavigationView.getMenu().getItem(0).setChecked(true);

                    // Change fragment
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.container_server_dialog, mCompletedJobsFragment, CompletedJobsFragment.TAG)
                            .commit();
                    // Returning true shows the item as selected.
                    return true;

                case R.id.navigation_pending:

                    mPendingJobsFragment = PendingJobsFragment.newInstance(mListPendingJobsData, mListCompletedJobsData.get(0));

                    // Change bottom nav
                    mBottomNavigationView.getMenu().getItem(1).setChecked(true);

                    // Change fragment
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.container_server_dialog, mPendingJobsFragment, PendingJobsFragment.TAG)
                            .commit();

                    return true;

                case R.id.navigation_failed:

                    mFailedJobsFragment = FailedJobsFragment.newInstance(mListFailedJobs);

                    // Change bottom nav
                    mBottomNavigationView.getMenu().getItem(2).setChecked(true);

                    // Change fragment
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.container_server_dialog, mFailedJobsFragment, FailedJobsFragment.TAG)
                            .commit();

                    return true;
            }

            // For an unknown item id, returning false leaves the current selection and fragment
            // unchanged.
            return false;
        }
    };

    /**
     * Completed and pending are refreshed together only when a completed list arrives that is a
     * different object and non-empty; the three stored lists are replaced at that point. The
     * failed list is refreshed on its own whenever it is a different, non-empty object. Example:
     * the same completed list with a new failed list refreshes only the failed fragment, and the
     * stored failed list keeps its old reference.
     */
    public void onRefresh(ArrayList<String> listCompletedJobsData,
                          ArrayList<String> listPendingJobsData,
                          ArrayList<String> listFailedJobsData) {

        // Taken before the block below stores the new failed list
        boolean failedChanged = listFailedJobsData != mListFailedJobs;

        if (listCompletedJobsData != mListCompletedJobsData
                && listCompletedJobsData != null && listCompletedJobsData.size() != 0) {

            mListCompletedJobsData = listCompletedJobsData;
            mListPendingJobsData = listPendingJobsData;
            mListFailedJobs = listFailedJobsData;

            mCompletedJobsFragment.onRefresh(mListCompletedJobsData, mPrinterStatusActivity);
            // The pending fragment is given the first entry of the new completed list, which the
            // size check above guarantees exists.
            mPendingJobsFragment.onRefresh(mListPendingJobsData, mListCompletedJobsData.get(0), mPrinterStatusActivity);
        }

        if (failedChanged && listFailedJobsData != null && listFailedJobsData.size() != 0) {

            // The argument is passed here rather than the field, because the field may still hold
            // the old list when the block above was skipped.
            mFailedJobsFragment.onRefresh(listFailedJobsData, mPrinterStatusActivity);
        }
    }
}
