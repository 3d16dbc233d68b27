/*
 * Shows a printer's pending jobs as a plain text list under a last-updated label, or a
 * no-pending-jobs message when the list is empty. newInstance stores the jobs and time both in
 * fields and in the arguments, and onCreateView falls back to the arguments when the fields are
 * null after the system recreates the fragment. Later data arrives through onRefresh, which posts
 * the view update to the UI thread and refills the same list the ArrayAdapter was built on, so the
 * adapter only needs a notify.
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

public class PendingJobsFragment extends Fragment
{
    public static final String TAG = PendingJobsFragment.class.getSimpleName();

    /**
     * Set directly by newInstance or onRefresh, or from the arguments in onCreateView; mJobsList
     * is the separate copy the adapter shows.
     */
    private ArrayList<String> mListPendingJobsData;
    private String mTime;
    private TextView mLblLastReported;
    private TextView mLblTitle;
    private ListView mListPendingJobs;
    private ArrayList<String> mJobsList;
    private ArrayAdapter<String> mArrayAdapter;

    public static PendingJobsFragment newInstance(ArrayList<String> listPendingJobsData, String time)
    {
        PendingJobsFragment fragment = new PendingJobsFragment();

        fragment.mListPendingJobsData = listPendingJobsData;
        fragment.mTime = time;

        Bundle arguments = new Bundle();
        arguments.putStringArrayList("Pending Jobs", listPendingJobsData);
        arguments.putString("Time", time);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pending_jobs, container, false);

        mLblLastReported = (TextView) view.findViewById(R.id.lbl_last_reported);
        mLblTitle = (TextView) view.findViewById(R.id.lbl_title);
        mListPendingJobs = (ListView) view.findViewById(R.id.list_pending_jobs);

        // A fragment recreated by the system has its jobs and time only in the arguments
        if (mListPendingJobsData == null)
        {
            mListPendingJobsData = getArguments().getStringArrayList("Pending Jobs");
            mTime = getArguments().getString("Time");
        }

        // The adapter gets its own copy of the jobs rather than the caller's list, and onRefresh
        // clears and refills this same copy.
        mJobsList = new ArrayList<>();

        for (int i = 0; i < mListPendingJobsData.size(); i++)
            mJobsList.add(mListPendingJobsData.get(i));

        // With no jobs, the adapter is built here and attached by the first refresh with jobs.
        mArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mJobsList);

        if (mListPendingJobsData.size() == 0 || mJobsList.size() == 0)
        {
            mLblLastReported.setText(R.string.lbl_no_pending_jobs);
            mLblTitle.setVisibility(View.INVISIBLE);
            mListPendingJobs.setVisibility(View.INVISIBLE);
        }
        else
        {
            if (mTime != null)
                mLblLastReported.setText("Last Updated:\n" + mTime);

            mListPendingJobs.setAdapter(mArrayAdapter);
        }

        return view;
    }

    /**
     * Stores the new data first, then updates the views on the UI thread through the given
     * activity. With a null activity only the fields change, and the next onCreateView shows them.
     */
    public void onRefresh(ArrayList<String> listPendingJobsData, String time, PrinterStatusActivity printerStatusActivity)
    {
        mListPendingJobsData = listPendingJobsData;
        mTime = time;

        if (printerStatusActivity != null)
        {
            printerStatusActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // mJobsList is null until onCreateView has run, so a refresh that comes before
                    // the view exists only updates the fields. The runnable reads the fields when
                    // it runs, not when it was posted, so two refreshes queued together both show
                    // the newer data.
                    if (mJobsList != null)
                    {
                        mJobsList.clear();

                        for (int i = 0; i < mListPendingJobsData.size(); i++)
                            mJobsList.add(mListPendingJobsData.get(i));

                        if (mListPendingJobsData.size() == 0 || mJobsList.size() == 0)
                        {
                            mLblLastReported.setText(R.string.lbl_no_pending_jobs);
                            mLblTitle.setVisibility(View.INVISIBLE);
                            mListPendingJobs.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            if (mTime != null)
                                mLblLastReported.setText("Last Updated:\n" + mTime);

                            // The view may have started empty with no adapter attached
                            if (mListPendingJobs.getAdapter() == null)
                                mListPendingJobs.setAdapter(mArrayAdapter);
                            mLblTitle.setVisibility(View.VISIBLE);
                            mListPendingJobs.setVisibility(View.VISIBLE);
                            // Redraws the ListView from the refilled mJobsList.
                            mArrayAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }
}
