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

/**
 * This fragment shows a list of the failed jobs
 */
public class FailedJobsFragment extends Fragment {

    // TAG
    public static final String TAG = FailedJobsFragment.class.getSimpleName();

    // Views
    private ListView mListViewFailedJobs;
    private TextView mLblLastReported;
    /**
     * Index 0 holds the last report time, and the remaining entries are the failed jobs. For
     * example, a list of three strings shows the first as "Last Updated" and lists two jobs.
     */
    private ArrayList<String> mListFailedJobs;

    // Array adapter to display the list from
    private ArrayAdapter<String> mArrayAdapter;
    private TextView mLblTitle;

    private ArrayList<String> mListJobs;

    public FailedJobsFragment() {
        // Required empty public constructor
    }

    /**
     * The method returns a new instance of the FailedJobsFragment class
     *
     * @param listFailedJobsData The last report time followed by the failed jobs
     * @return A new instance of the FailedJobsFragment
     */
    public static FailedJobsFragment newInstance(ArrayList<String> listFailedJobsData) {
        final FailedJobsFragment fragment = new FailedJobsFragment();
        // onCreateView reads the size of this list, so it must not be null by the time the view is
        // created.
        fragment.mListFailedJobs = listFailedJobsData;
        Bundle arguments = new Bundle();
        arguments.putStringArrayList("Failed Jobs", listFailedJobsData);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View view = inflater.inflate(R.layout.fragment_failed_jobs, container, false);

        // A fragment recreated by the system has its list only in the arguments
        if (mListFailedJobs == null) {
            mListFailedJobs = getArguments().getStringArrayList("Failed Jobs");
        }

        mLblLastReported = view.findViewById(R.id.lbl_last_reported);
        mLblTitle = view.findViewById(R.id.lbl_title);
            mListViewFailedJobs = view.findViewById(R.id.list_failed_jobs);

            // This is the adapter's backing list. onRefresh changes it in place so the same
            // adapter sees the new entries.
            mListJobs = new ArrayList<>();
            // Starts at 1 to skip the report time at index 0.
            for (int i = 1; i < mListFailedJobs.size(); i++) {
                mListJobs.add(mListFailedJobs.get(i));
            }

            // A list holding only the report time (size 1) counts as having no failed jobs, just
            // like an empty list.
            if (mListFailedJobs.size() == 0 || mListJobs.size() == 0) {
                mLblLastReported.setText(R.string.lbl_no_failed_jobs);
                mLblTitle.setVisibility(View.INVISIBLE);
                mListViewFailedJobs.setVisibility(View.INVISIBLE);
            } else {
                mLblLastReported.setText("Last Updated:" + "\n" + mListFailedJobs.get(0));
                mArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mListJobs);
                mListViewFailedJobs.setAdapter(mArrayAdapter);
            }

        return view;
    }

    /**
     * Refreshes the list of the failed jobs
     *
     * @param listErrors The list of the jobs that failed
     */
    public void onRefresh(ArrayList<String> listErrors, PrinterStatusActivity printerStatusActivity) {
        // The list is stored even when the activity is null, so a later onCreateView uses the
        // newest data.
        mListFailedJobs = listErrors;
        if (printerStatusActivity != null) {
            // The views are updated on the UI thread, because callers may call this from another
            // thread.
            printerStatusActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // mListJobs is null until onCreateView has run. Until then, only the new list
                    // is stored.
                    if (mListJobs != null) {
                        mListJobs.clear();

                        for (int i = 1; i < mListFailedJobs.size(); i++) {
                            mListJobs.add(mListFailedJobs.get(i));
                        }

                        if (mListFailedJobs.size() == 0 || mListJobs.size() == 0) {
                            mLblLastReported.setText(R.string.lbl_no_failed_jobs);
                            mLblTitle.setVisibility(View.INVISIBLE);
                            mListViewFailedJobs.setVisibility(View.INVISIBLE);
                        } else {
                            mLblLastReported.setText("Last Updated:" + "\n" + mListFailedJobs.get(0));
                            // The adapter is missing if the first load had no failed jobs
                            if (mArrayAdapter == null) {
                                mArrayAdapter = new ArrayAdapter<>(printerStatusActivity, android.R.layout.simple_list_item_1, mListJobs);
                                mListViewFailedJobs.setAdapter(mArrayAdapter);
                            }
                            // Both views are shown again because the empty branch may have made
                            // them invisible earlier.
                            mLblTitle.setVisibility(View.VISIBLE);
                            mListViewFailedJobs.setVisibility(View.VISIBLE);
                            mArrayAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }
}
