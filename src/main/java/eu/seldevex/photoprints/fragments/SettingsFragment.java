/*
 * Lets the user pick printer, print size, finish type and quantity for the order held by the
 * hosting PrintActivity, and writes each choice straight into that order and into the activity's
 * configuration flags. onCreateView restores the buttons from the order's saved values, filling
 * defaults where a value is 0 or null, then wires the printer buttons and three selection buttons
 * that open list dialogs built by showSelectionDialog. mIsPrinterTwoSelected decides which
 * configuration lists the dialogs offer and how a size row becomes a number, so it must be settled
 * before animateButton and setFinishType run. The next button hands control back to the activity
 * through onNext.
 */
package eu.seldevex.photoprints.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.PrintActivity;
import eu.seldevex.photoprints.models.Order;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Quantity words shown in the dialog: row i stands for quantity i + 1, and a stored quantity q
     * is shown as entry q - 1, so quantities run from 1 to 5.
     */
    private ArrayList<String> listPrintQuantities = new ArrayList<>();

    private LinearLayout mContainerPrinterOptions;
    private Button mBtnPrinterOne, mBtnPrinterTwo;
    private Button mBtnPrintSize, mBtnFinishType, mBtnPrintQuantity;

    private PrintActivity mActivity;
    /**
     * True when printer two's lists are in use; it starts false, is restored in onCreateView from
     * the order's printer and the configuration flags, and is flipped by the two printer buttons.
     */
    private boolean mIsPrinterTwoSelected;

    /**
     * mActivity is set here and again in onCreateView, where a fragment the system rebuilds with
     * the empty constructor gets it.
     */
    public static SettingsFragment newInstance(PrintActivity activity) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.mActivity = activity;
        return fragment;
    }

    /**
     * Maps a dialog's button label to its option list, taking printer two's sizes or finishes when
     * that printer is selected; the quantity list is the same for both printers, and any other
     * label gives null.
     */
    private ArrayList<String> getListSelection(String button) {
        ArrayList<String> list = null;
        switch (button) {
            case "Print Size" :
                list = (mIsPrinterTwoSelected) ?
                        mActivity.retrieveConfiguration().getListPrintSizesTwo() :
                        mActivity.retrieveConfiguration().getListPrintSizes();
                break;
            case "Finish Type" :
                list = (mIsPrinterTwoSelected) ?
                        mActivity.retrieveConfiguration().getListFinishTypesTwo() :
                        mActivity.retrieveConfiguration().getListFinishTypes();
                break;
            case "Print Quantity" :
                list = listPrintQuantities;
        }
        return list;
    }

    /**
     * Turns a finish id into its name: 0 glossy, 1 matte, 2 luster, 3 finematte; any other id,
     * negative ones included, falls back to matte.
     */
    private String getFinishType(int id) {
        String finishType;
        switch (id) {
            case 0 : finishType = "glossy"; break;
            case 1 : finishType = "matte"; break;
            case 2 : finishType = "luster"; break;
            case 3 : finishType = "finematte"; break;
            default : finishType = "matte";
        }
        return finishType;
    }

    /**
     * Converts a tapped row of the reversed size list into the order's 1-based print size number.
     * Row item of a reversed list of length size is original index size - 1 - item, so size - item
     * is that index plus one: with 4 sizes, row 0 (the last entry) gives 4. Printer two's sizes
     * are numbered after all of printer one's, so with 5 sizes on printer one and 3 on printer
     * two, row 0 gives 3 - 0 + 5 = 8.
     */
    private int getQueue(int size, int item) {
        return (mIsPrinterTwoSelected) ?
                size - item + mActivity.retrieveConfiguration().getListPrintSizes().size() :
                size - item;
    }

    /**
     * Looks up the aspect ratio for a print size label through the activity and copies only its X
     * and Y onto the current order.
     */
    private void setAspect(String item) {
        Order order = mActivity.retrieveAspectRatio(item);
        mActivity.getOrder().setAspectX(order.getAspectX());
        mActivity.getOrder().setAspectY(order.getAspectY());
    }

    /**
     * Opens a titleless dialog listing one setting's options; tapping a row updates that setting's
     * button and the order, then closes the dialog. The label passed in must be one of the three
     * cases switched on here and in getListSelection.
     */
    private void showSelectionDialog(final String button) {
        // custom dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_list);

        TextView lblTitle = (TextView) dialog.findViewById(R.id.lbl_title);
        lblTitle.setText("Select " + button);

        ListView listView = (ListView) dialog.findViewById(R.id.list);

        final ArrayList<String> listSelection = getListSelection(button);
        // Sizes and finishes are shown last entry first; Lists.reverse gives a reversed view, so a
        // row index does not index listSelection directly and sizes go through getQueue instead.
        if (button.equals("Print Size") || button.equals("Finish Type")) {
            listView.setAdapter(new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    Lists.reverse(listSelection)));
        } else {
            listView.setAdapter(new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    listSelection));
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row as shown: sizes and finishes are listed reversed
                String item = adapterView.getAdapter().getItem(i).toString();
                switch (button) {
                    case "Print Size" :
                        mBtnPrintSize.setText(adapterView.getAdapter().getItem(i).toString());

                        mActivity.getOrder().setPrintSizeText(adapterView.getAdapter().getItem(i).toString());
                        // listSelection is the unreversed list, but it has the same length as the
                        // shown one, which is all getQueue needs.
                        mActivity.getOrder().setPrintSize(getQueue(listSelection.size(), i));

                        setAspect(item);
                        break;
                    case "Finish Type" :
                        mBtnFinishType.setText(adapterView.getAdapter().getItem(i).toString());
                        // The finish is stored as the id the activity gives for its name, not as
                        // the row position.
                        mActivity.getOrder().setFinishType(mActivity.getFinishTypeSelectionId(adapterView.getAdapter().getItem(i).toString()));
                        break;
                    case "Print Quantity" :
                        mBtnPrintQuantity.setText(item);
                        // Quantity rows are not reversed, so row 0 ("one") is quantity 1.
                        mActivity.getOrder().setQuantity(i + 1);
                        break;
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Gives the selected printer button the selected background and the other the unselected one,
     * going only by mIsPrinterTwoSelected.
     */
    private void animateButton() {
        if (mIsPrinterTwoSelected) {
            mBtnPrinterOne.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_unselected));
            mBtnPrinterTwo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_selected));
        } else {
            mBtnPrinterOne.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_selected));
            mBtnPrinterTwo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_unselected));
        }
    }

    private void initializeListQuantities() {
        // Cleared first because the field outlives the view: onCreateView refills it each time,
        // and without the clear the dialog would list the words again.
        listPrintQuantities.clear();
        listPrintQuantities.add("one");
        listPrintQuantities.add("two");
        listPrintQuantities.add("three");
        listPrintQuantities.add("four");
        listPrintQuantities.add("five");
    }

    /**
     * This picks the finish type list from the configuration flag, not from mIsPrinterTwoSelected,
     * so it must run after the printer choice below has set that flag. When no entry matches, the
     * order is reset to the list's last entry. An empty list leaves both the order and the button
     * unchanged.
     */
    private void setFinishType() {
        if (mActivity.retrieveConfiguration().isPrintSizeTwo) {
            for (String finishType : mActivity.retrieveConfiguration().getListFinishTypesTwo()) {
                if (mActivity.getOrder().getFinishType() == mActivity.getFinishTypeSelectionId(finishType)) {
                    mBtnFinishType.setText(finishType);
                    break;
                } else if (finishType.equals(Lists.reverse(mActivity.retrieveConfiguration().getListFinishTypesTwo()).get(0))) {
                    mActivity.getOrder().setFinishType(mActivity.getFinishTypeSelectionId(Lists.reverse(mActivity.retrieveConfiguration().getListFinishTypesTwo()).get(0)));
                    mBtnFinishType.setText(Lists.reverse(mActivity.retrieveConfiguration().getListFinishTypesTwo()).get(0));
                }
            }
        } else {
            for (String finishType : mActivity.retrieveConfiguration().getListFinishTypes()) {
                if (mActivity.getOrder().getFinishType() == mActivity.getFinishTypeSelectionId(finishType)) {
                    mBtnFinishType.setText(finishType);
                    break;
                } else if (finishType.equals(Lists.reverse(mActivity.retrieveConfiguration().getListFinishTypes()).get(0))) {
                    mActivity.getOrder().setFinishType(mActivity.getFinishTypeSelectionId(Lists.reverse(mActivity.retrieveConfiguration().getListFinishTypes()).get(0)));
                    mBtnFinishType.setText(Lists.reverse(mActivity.retrieveConfiguration().getListFinishTypes()).get(0));
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Everything below reads the configuration and order through mActivity, so it must be set
        // first.
        mActivity = (PrintActivity) getActivity();

        getActivity().setTitle(getString(R.string.title_settings));

        initializeListQuantities();

        mContainerPrinterOptions = (LinearLayout) view.findViewById(R.id.container_printer_options);
        mBtnPrinterOne = (Button) view.findViewById(R.id.btn_printer_one);
        mBtnPrinterTwo = (Button) view.findViewById(R.id.btn_printer_two);
        mBtnPrintSize = (Button) view.findViewById(R.id.btn_print_size);
        mBtnFinishType = (Button) view.findViewById(R.id.btn_finish_type);
        mBtnPrintQuantity = (Button) view.findViewById(R.id.btn_print_quantity);
        Button btnNext = (Button) view.findViewById(R.id.btn_submit);

        // only show if there is second printer
        if (mActivity.retrieveConfiguration().getPrinterNameTwo() != null) {
            mContainerPrinterOptions.setVisibility(View.VISIBLE);
            mBtnPrinterOne.setText(mActivity.retrieveConfiguration().getPrinterNameOne());
            mBtnPrinterTwo.setText(mActivity.retrieveConfiguration().getPrinterNameTwo());
            // printer one is shown selected until the other is tapped
            if (mActivity.getOrder().getPrinter() == null)
                mActivity.getOrder().setPrinter(mActivity.retrieveConfiguration().getPrinterNameOne());
        } else {
            // set default printer
            mActivity.getOrder().setPrinter(mActivity.retrieveConfiguration().getPrinterNameOne());

            mContainerPrinterOptions.setVisibility(View.GONE);
        }

        // A print size of 0 means none chosen yet; the default is printer one's last size,
        // numbered by its 1-based position, which equals the list length. With 4 sizes the text is
        // entry 3 and the number 4, the same number getQueue gives for the dialog's top row on
        // printer one.
        if (mActivity.getOrder().getPrintSize() == 0) {
            mBtnPrintSize.setText(mActivity.retrieveConfiguration().getListPrintSizes().get(mActivity.retrieveConfiguration().getListPrintSizes().size() - 1));
            mActivity.getOrder().setPrintSize(mActivity.retrieveConfiguration().getListPrintSizes().size());
            mActivity.getOrder().setPrintSizeText(mActivity.retrieveConfiguration().getListPrintSizes().get(mActivity.retrieveConfiguration().getListPrintSizes().size() - 1));
        } else {
            mBtnPrintSize.setText(mActivity.getOrder().getPrintSizeText());
        }

        // Runs for both the default and the restored size, so the order's aspect follows the size
        // text shown.
        setAspect(mActivity.getOrder().getPrintSizeText());

        // The printer choice is restored only when the printer row is shown, a printer is set and
        // the configuration is marked system compatible; otherwise mIsPrinterTwoSelected keeps its
        // current value.
        if (mContainerPrinterOptions.getVisibility() == View.VISIBLE) {
            if (mActivity.getOrder().getPrinter() != null && mActivity.retrieveConfiguration().isSystemCompatible) {
                // With both print size flags on, the order's printer name picks the side: a match
                // with printer one's label selects printer one, anything else selects printer two.
                // Flag two is written to match, since setFinishType reads that flag rather than
                // mIsPrinterTwoSelected.
                if (mActivity.retrieveConfiguration().isPrintSizeOne && mActivity.retrieveConfiguration().isPrintSizeTwo) {
                    // select the printer the order already uses
                    if (mBtnPrinterOne.getText().toString().equals(mActivity.getOrder().getPrinter())) {
                        mActivity.retrieveConfiguration().setPrintSizeTwo(false);

                        mIsPrinterTwoSelected = false;
                    } else {
                        mActivity.retrieveConfiguration().setPrintSizeTwo(true);

                        mIsPrinterTwoSelected = true;
                    }
                } else {
                    // When only flag two is on, printer two is selected; with neither flag on,
                    // nothing changes here.
                    if (mActivity.retrieveConfiguration().isPrintSizeTwo() && !mActivity.retrieveConfiguration().isPrintSizeOne()) {
                        mActivity.retrieveConfiguration().setPrintSizeTwo(true);

                        mIsPrinterTwoSelected = true;
                    }
                }
            }
        }
        // Runs after the restore above so the highlighted button matches mIsPrinterTwoSelected.
        animateButton();

        // Must follow the printer restore, because it picks the finish list from the flag set
        // there.
        setFinishType();

        // 0 means unset, and the default is quantity 1 shown as "one"; a stored quantity must lie
        // in 1 to 5 to index the five words.
        if (mActivity.getOrder().getQuantity() == 0) {
            mBtnPrintQuantity.setText(listPrintQuantities.get(0));
            mActivity.getOrder().setQuantity(1);
        } else {
            mBtnPrintQuantity.setText(listPrintQuantities.get(mActivity.getOrder().getQuantity() - 1));
        }

        mBtnPrinterOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when switching away from printer two, so tapping the printer already
                // selected keeps the current choices. Switching resets the finish to printer one's
                // last finish and the size to printer one's last size, numbered by list length as
                // in getQueue.
                if (mIsPrinterTwoSelected) {
                    mActivity.getOrder().setPrinter(mBtnPrinterOne.getText().toString());
                    mIsPrinterTwoSelected = false;

                    mActivity.retrieveConfiguration().setPrintSizeOne(true);
                    mActivity.retrieveConfiguration().setPrintSizeTwo(false);

                    mBtnFinishType.setText(Lists.reverse(mActivity.retrieveConfiguration().getListFinishTypes()).get(0));

                    // The finish id is derived from the name just put on the button, so button and
                    // order stay in step.
                    mActivity.getOrder().setFinishType(mActivity.getFinishTypeSelectionId(mBtnFinishType.getText().toString()));

                    mBtnPrintSize.setText(mActivity.retrieveConfiguration().getListPrintSizes().get(mActivity.retrieveConfiguration().getListPrintSizes().size() - 1));
                    mActivity.getOrder().setPrintSize(mActivity.retrieveConfiguration().getListPrintSizes().size());
                    mActivity.getOrder().setPrintSizeText(mActivity.retrieveConfiguration().getListPrintSizes().get(mActivity.retrieveConfiguration().getListPrintSizes().size() - 1));

                    animateButton();
                }
            }
        });

        mBtnPrinterTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when switching away from printer one; the flags are set so printer
                // two's lists are the ones used from here on.
                if (!mIsPrinterTwoSelected) {
                    mActivity.getOrder().setPrinter(mBtnPrinterTwo.getText().toString());
                    mIsPrinterTwoSelected = true;

                    mActivity.retrieveConfiguration().setPrintSizeOne(false);
                    mActivity.retrieveConfiguration().setPrintSizeTwo(true);

                    mBtnFinishType.setText(Lists.reverse(mActivity.retrieveConfiguration().getListFinishTypesTwo()).get(0));
                    mActivity.getOrder().setFinishType(mActivity.getFinishTypeSelectionId(mBtnFinishType.getText().toString()));

                    mBtnPrintSize.setText(mActivity.retrieveConfiguration().getListPrintSizesTwo().get(mActivity.retrieveConfiguration().getListPrintSizesTwo().size() - 1));
                    // Printer two's sizes are numbered after printer one's, so its last entry gets
                    // sizeOne + sizeTwo, for example 5 + 3 = 8, the same value getQueue gives for
                    // the top dialog row.
                    mActivity.getOrder().setPrintSize(mActivity.retrieveConfiguration().getListPrintSizes().size() + mActivity.retrieveConfiguration().getListPrintSizesTwo().size());
                    mActivity.getOrder().setPrintSizeText(mActivity.retrieveConfiguration().getListPrintSizesTwo().get(mActivity.retrieveConfiguration().getListPrintSizesTwo().size() - 1));

                    animateButton();
                }
            }
        });

        // Each selection button opens the same dialog keyed by its label, so these strings must
        // match the cases in getListSelection and in the dialog's click handler exactly.
        mBtnPrintSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectionDialog("Print Size");
            }
        });

        mBtnFinishType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectionDialog("Finish Type");
            }
        });

        mBtnPrintQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectionDialog("Print Quantity");
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the four settings the order now carries, then lets the activity go on with
                // the order as it stands.
                Log.d(TAG, String.valueOf(mActivity.getOrder().getPrintSizeText()));
                Log.d(TAG, String.valueOf(mActivity.getOrder().getPrintSize()));
                Log.d(TAG, String.valueOf(mActivity.getOrder().getFinishType()));
                Log.d(TAG, String.valueOf(mActivity.getOrder().getQuantity()));

                mActivity.onNext();
            }
        });

        return view;
    }
}
