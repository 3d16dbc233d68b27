/*
 * Describes one print or transfer order and is passed between Android components as a Parcelable.
 * PrintManager and TransferManager read its image URIs, size, finish type, quantity, printer and
 * reprint flag, and PrintManager may rewrite the finish type during an upload. writeToParcel and
 * the Parcel constructor must keep the same field order, with the two flag bytes written before
 * printer.
 */
package eu.seldevex.photoprints.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Order implements Parcelable {
    /**
     * The managers iterate this list directly; TransferManager keeps a reference to it, not a
     * copy.
     */
    public ArrayList<Uri> listImageUris = new ArrayList<>();
    public ArrayList<Uri> listTempImageUris = new ArrayList<>();
    /**
     * PrintManager reads finishType and quantity: a finish type above -1 adds the --L part to the
     * file name and 3 is turned into 1, and a quantity above 1 adds the --C part.
     */
    public int printSize, finishType, quantity, aspectX, aspectY, position;
    public String printSizeText, kiosk, printer;
    public boolean reprint, transfer;

    public Order() {
    }

    /**
     * Reads in write order: two URI lists, six ints, two strings, two flag bytes, then printer;
     * moving printer on one side only would shift the strings and flags around it.
     */
    protected Order(Parcel in) {
        listImageUris = in.createTypedArrayList(Uri.CREATOR);
        listTempImageUris = in.createTypedArrayList(Uri.CREATOR);
        printSize = in.readInt();
        finishType = in.readInt();
        quantity = in.readInt();
        aspectX = in.readInt();
        aspectY = in.readInt();
        position = in.readInt();
        printSizeText = in.readString();
        kiosk = in.readString();
        // A non-zero byte is true, matching the 1 and 0 written in writeToParcel.
        reprint = in.readByte() != 0;
        transfer = in.readByte() != 0;
        printer = in.readString();
    }

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public ArrayList<Uri> getListImageUris() {
        return listImageUris;
    }

    /**
     * Replaces the list reference; callers that already hold the old list keep seeing that one.
     */
    public void setListImageUris(ArrayList<Uri> listImageUris) {
        this.listImageUris = listImageUris;
    }

    public int getPrintSize() {
        return printSize;
    }

    public void setPrintSize(int printSize) {
        this.printSize = printSize;
    }

    public int getFinishType() {
        return finishType;
    }

    public void setFinishType(int finishType) {
        this.finishType = finishType;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getAspectX() {
        return aspectX;
    }

    public void setAspectX(int aspectX) {
        this.aspectX = aspectX;
    }

    public int getAspectY() {
        return aspectY;
    }

    public void setAspectY(int aspectY) {
        this.aspectY = aspectY;
    }

    /**
     * A reprint still uploads or transfers its images, but the managers write no history row for
     * it.
     */
    public boolean isReprint() {
        return reprint;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    public ArrayList<Uri> getListTempImageUris() {
        return listTempImageUris;
    }

    public void setListTempImageUris(ArrayList<Uri> listTempImageUris) {
        this.listTempImageUris = listTempImageUris;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPrintSizeText() {
        return printSizeText;
    }

    public void setPrintSizeText(String printSizeText) {
        this.printSizeText = printSizeText;
    }

    public String getKiosk() {
        return kiosk;
    }

    public void setKiosk(String kiosk) {
        this.kiosk = kiosk;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public void setTransfer(boolean transfer) {
        this.transfer = transfer;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(listImageUris);
        parcel.writeTypedList(listTempImageUris);
        parcel.writeInt(printSize);
        parcel.writeInt(finishType);
        parcel.writeInt(quantity);
        parcel.writeInt(aspectX);
        parcel.writeInt(aspectY);
        parcel.writeInt(position);
        parcel.writeString(printSizeText);
        parcel.writeString(kiosk);
        parcel.writeByte((byte) (reprint ? 1 : 0));
        parcel.writeByte((byte) (transfer ? 1 : 0));
        parcel.writeString(printer);
    }
}
