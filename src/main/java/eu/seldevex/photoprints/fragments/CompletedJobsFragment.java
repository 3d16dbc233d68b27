/*
 * Shows the completed print jobs from a list of strings whose first entry is a last-reported time
 * and whose later entries are job lines. newInstance stores the list, and onCreateView splits it
 * into the time label and an adapter-backed job list. onRefresh swaps in new data and rebuilds
 * that same job list on the activity's UI thread, creating the adapter if the first view had none.
 * When there are no job entries, both paths show a no-completed-jobs message and hide the title
 * and list.
 */
package eu.seldevex.photoprints.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.PrinterStatusActivity;

import java.util.ArrayList;

public class CompletedJobsFragment extends Fragment {

    public static final String TAG = CompletedJobsFragment.class.getSimpleName();
    private ListView mListViewCompletedJobs;
    private TextView mLblLastReported;
    private ArrayList<String> mListCompletedJobsData;
    /**
     * Backs the adapter. onRefresh clears and refills this same instance rather than replacing it,
     * so an adapter built over it sees the new rows after notifyDataSetChanged.
     */
    private ArrayList<String> mJobList = new ArrayList<>();
    private TextView mLblTitle;
    private ArrayAdapter<String> mArrayAdapter;

    public CompletedJobsFragment() {
        // Required empty public constructor
    }

    /**
     * The list is assigned straight to the field and onCreateView reads it, so it must be non-null
     * before the view is created. It is kept in the arguments too, for a fragment the system
     * recreates.
     */
    public static CompletedJobsFragment newInstance(ArrayList<String> listCompletedJobsData) {
        CompletedJobsFragment completedJobsFragment = new CompletedJobsFragment();
        completedJobsFragment.mListCompletedJobsData = listCompletedJobsData;
        Bundle arguments = new Bundle();
        arguments.putStringArrayList("Completed Jobs", listCompletedJobsData);
        completedJobsFragment.setArguments(arguments);
        return completedJobsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_completed_jobs, container, false);
        // A fragment recreated by the system has its list only in the arguments
        if (mListCompletedJobsData == null) {
            mListCompletedJobsData = getArguments().getStringArrayList("Completed Jobs");
        }
        mLblLastReported = (TextView) view.findViewById(R.id.lbl_last_reported);
        mLblTitle = (TextView) view.findViewById(R.id.lbl_title);
        mListViewCompletedJobs = (ListView) view.findViewById(R.id.list_completed_jobs);
        // A fresh list for each new view, paired with the fresh adapter created below when there
        // are jobs.
        mJobList = new ArrayList<>();
        // The first entry holds the last-reported timestamp; the rest are jobs
        for (int i = 1 ; i < mListCompletedJobsData.size() ; i++) {
            mJobList.add(mListCompletedJobsData.get(i));
        }
        // A list of size three gives two jobs and shows the first entry as the time. A list
        // holding only the time, or nothing, leaves mJobList empty and takes the else branch.
        if (mListCompletedJobsData.size() != 0 && mJobList.size() != 0) {
            mLblLastReported.setText("Last Updated:\n" + mListCompletedJobsData.get(0));
            // The adapter keeps a reference to mJobList, which is what lets onRefresh update rows
            // in place.
            mArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mJobList);
            mListViewCompletedJobs.setAdapter(mArrayAdapter);
        } else {
            mLblLastReported.setText(R.string.lbl_no_completed_jobs);
            mLblTitle.setVisibility(View.INVISIBLE);
            mListViewCompletedJobs.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * The data field is set on the calling thread, and all view work is posted to the UI thread.
     * With a null activity nothing on screen changes, but the stored list is what onCreateView
     * reads if it runs afterwards.
     */
    public void onRefresh(final ArrayList<String> completedJobsData, PrinterStatusActivity printerStatusActivity) {
        this.mListCompletedJobsData = completedJobsData;
        if (printerStatusActivity != null) {
            printerStatusActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mJobList != null) {
                        mJobList.clear();
                        for (int i = 1; i < mListCompletedJobsData.size(); i++) {
                            mJobList.add(mListCompletedJobsData.get(i));
                        }
                        if (mListCompletedJobsData.size() != 0 && mJobList.size() != 0) {
                            mLblLastReported.setText("Last Updated:\n" + mListCompletedJobsData.get(0));
                            // The adapter is still null when the view was created in the empty
                            // state, so the first refresh that brings jobs creates and attaches
                            // it.
                            if (mArrayAdapter == null) {
                                mArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mJobList);
                                mListViewCompletedJobs.setAdapter(mArrayAdapter);
                            }
                            // Both views may have been hidden by an earlier empty state, so they
                            // are shown again here.
                            mLblTitle.setVisibility(View.VISIBLE);
                            mListViewCompletedJobs.setVisibility(View.VISIBLE);
                            // Required because mJobList was changed in place, not through the
                            // adapter.
                            mArrayAdapter.notifyDataSetChanged();
                        } else {
                            mLblLastReported.setText(R.string.lbl_no_completed_jobs);
                            mLblTitle.setVisibility(View.INVISIBLE);
                            mListViewCompletedJobs.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }
    }
}
