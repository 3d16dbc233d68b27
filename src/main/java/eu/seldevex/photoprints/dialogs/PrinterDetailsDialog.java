/*
 * Shows one printer's status in a dialog with no title bar and colours its status label by state.
 * newInstance stores the PrinterStatus both in a field and in the arguments Bundle. onCreateView
 * reads it back from the arguments when the field is empty, binds the seven labels and fills them.
 * onRefresh rewrites the same labels from a newer status, so it must only be called after
 * onCreateView has bound them. Tapping the status container dismisses the dialog, and onDismiss
 * then clears the shared User.printerDialogSelectionId.
 */
package eu.seldevex.photoprints.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.models.PrinterStatus;
import eu.seldevex.photoprints.variables.User;

public class PrinterDetailsDialog extends DialogFragment {

    public static final String TAG = PrinterDetailsDialog.class.getSimpleName();

    /**
     * The status shown when the view is built; onRefresh displays newer data but never replaces
     * this field, so a rebuilt view shows this status again.
     */
    private PrinterStatus mPrinterStatus;

    private TextView mLblPrinterName, mLblLastUpdated, mLblFirmwareVersion, mLblPaperType,
            mLblRemainingMedia, mLblLastPrinterChange, mLblPrinterStatus;

    /**
     * The framework needs this empty public constructor to recreate the fragment, which is why the
     * status travels in the arguments as well.
     */
    public PrinterDetailsDialog() {
    }

    /**
     * printerStatus and its status must be non-null, because onCreateView calls getStatus().equals
     * directly. It is kept in a field and in the arguments Bundle, which a dialog the system
     * recreates reads.
     */
    public static PrinterDetailsDialog newInstance(PrinterStatus printerStatus) {

        PrinterDetailsDialog printerDetailsDialog = new PrinterDetailsDialog();
        printerDetailsDialog.mPrinterStatus = printerStatus;

        Bundle arguments = new Bundle();
        arguments.putSerializable("PrinterStatus", printerStatus);
        printerDetailsDialog.setArguments(arguments);

        return printerDetailsDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View printerDetailsDialogView = inflater.inflate(R.layout.fragment_printer_details_dialog, container, false);

        // Called here, before the dialog's content is set, because a window feature can only be
        // requested before that happens.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A dialog recreated by the system has the status only in its arguments
        if (mPrinterStatus == null)
            mPrinterStatus = (PrinterStatus) getArguments().getSerializable("PrinterStatus");

        LinearLayout containerPrinterStatus = printerDetailsDialogView.findViewById(R.id.container_printer_status);

        mLblPrinterName = printerDetailsDialogView.findViewById(R.id.lbl_printer_name);
        mLblLastUpdated = printerDetailsDialogView.findViewById(R.id.lbl_last_updated);
        mLblFirmwareVersion = printerDetailsDialogView.findViewById(R.id.lbl_firmware_version);
        mLblPaperType = printerDetailsDialogView.findViewById(R.id.lbl_paper_type);
        mLblRemainingMedia = printerDetailsDialogView.findViewById(R.id.lbl_remaining_media);
        mLblLastPrinterChange = printerDetailsDialogView.findViewById(R.id.lbl_last_printer_status_change);
        mLblPrinterStatus = printerDetailsDialogView.findViewById(R.id.lbl_printer_status);

        // A tap anywhere on the status container closes the dialog, which in turn runs onDismiss.
        containerPrinterStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Each label gets its caption, a line break and the value; string concatenation turns a
        // null value into the text "null".
        mLblPrinterName.setText("Printer Name: \n" + mPrinterStatus.getPrinterName());
        mLblLastUpdated.setText("Last Updated: \n" + mPrinterStatus.getTime());
        mLblFirmwareVersion.setText("Firmware Version: \n" + mPrinterStatus.getFirmwareVersion());
        mLblPaperType.setText("Paper Type: \n" + mPrinterStatus.getPaperType());
        mLblRemainingMedia.setText("Remaining Media: \n" + mPrinterStatus.getRemainingMedia());
        mLblLastPrinterChange.setText("Last Printer Status Change: \n" + mPrinterStatus.getLastStatusChange());
        mLblPrinterStatus.setText("Printer Status: \n" + mPrinterStatus.getStatus());

        // Compares against the literal texts, so "Idle" or "Printing" gets the active style and
        // any other status, including a different letter case, gets the inactive style.
        if (mPrinterStatus.getStatus().equals("Idle") || mPrinterStatus.getStatus().equals("Printing")) {
            mLblPrinterStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.active_button_style));
        } else {
            mLblPrinterStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.inactive_button_style));
        }

        return printerDetailsDialogView;
    }

    /**
     * Needs the labels bound by onCreateView and an attached activity for getActivity; called
     * earlier, the first setText throws a NullPointerException.
     */
    public void onRefresh(PrinterStatus printerStatus) {

        mLblPrinterName.setText("Printer Name: \n" + printerStatus.getPrinterName());
        mLblLastUpdated.setText("Last Updated: \n" + printerStatus.getTime());
        mLblFirmwareVersion.setText("Firmware Version: \n" + printerStatus.getFirmwareVersion());
        mLblPaperType.setText("Paper Type: \n" + printerStatus.getPaperType());
        mLblRemainingMedia.setText("Remaining Media: \n" + printerStatus.getRemainingMedia());
        mLblLastPrinterChange.setText("Last Printer Status Change: \n" + printerStatus.getLastStatusChange());
        mLblPrinterStatus.setText("Printer Status: \n" + printerStatus.getStatus());

        // Unlike onCreateView, this compares against the lbl_idle and lbl_printing string
        // resources, so a status counts as active only when it equals those resource texts.
        if (printerStatus.getStatus().equals(getString(R.string.lbl_idle))
                || printerStatus.getStatus().equals(getString(R.string.lbl_printing))) {
            mLblPrinterStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.active_button_style));
        } else {
            mLblPrinterStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.inactive_button_style));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Resets the shared selection id to 0 after the superclass has handled the dismissal.
        User.printerDialogSelectionId = 0;
    }
}
