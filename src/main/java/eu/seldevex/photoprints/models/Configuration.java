/*
 * Carries app-wide setup between Android components as a Parcelable: image and temp URI lists, two
 * sets of print sizes and finish types, two printer names and four flags. writeToParcel writes
 * fields in a fixed order and the Parcel constructor reads them back in that same order; CREATOR
 * calls that constructor when the system rebuilds the object. The fields are public and also have
 * getters and setters that hand out and store the lists themselves, so changes through a returned
 * list show in the object.
 */
package eu.seldevex.photoprints.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Configuration implements Parcelable {

    public ArrayList<Uri> listImageUris = new ArrayList<>();
    public ArrayList<Uri> listTempUris = new ArrayList<>();
    public ArrayList<String> listPrintSizes = new ArrayList<>();
    public ArrayList<String> listPrintSizesTwo = new ArrayList<>();
    /**
     * Not written to the parcel, so a Configuration rebuilt from a Parcel has the empty list from
     * this initializer, whatever the sender held.
     */
    public ArrayList<Media> listCart = new ArrayList<>();
    public ArrayList<String> listFinishTypes = new ArrayList<>();
    public ArrayList<String> listFinishTypesTwo = new ArrayList<>();
    public String printerNameOne;
    public String printerNameTwo;
    public boolean isVersionSufficient;
    public boolean isSystemCompatible;
    public boolean isPrintSizeOne;
    public boolean isPrintSizeTwo;

    public Configuration() {
    }

    /**
     * Reads must follow writeToParcel exactly; adding, removing or reordering a field on one side
     * only shifts every later read. A list written as null comes back null, replacing the
     * initializer's empty list.
     */
    protected Configuration(Parcel in) {
        listImageUris = in.createTypedArrayList(Uri.CREATOR);
        listTempUris = in.createTypedArrayList(Uri.CREATOR);
        listPrintSizes = in.createStringArrayList();
        listPrintSizesTwo = in.createStringArrayList();
        listFinishTypes = in.createStringArrayList();
        listFinishTypesTwo = in.createStringArrayList();
        printerNameOne = in.readString();
        printerNameTwo = in.readString();
        // Each flag travels as one byte, 1 for true and 0 for false; any non-zero byte reads as
        // true.
        isVersionSufficient = in.readByte() != 0;
        isSystemCompatible = in.readByte() != 0;
        isPrintSizeOne = in.readByte() != 0;
        isPrintSizeTwo = in.readByte() != 0;
    }

    /**
     * Required by Parcelable for unmarshalling; newArray only allocates an array of nulls.
     */
    public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {
        @Override
        public Configuration createFromParcel(Parcel in) {
            return new Configuration(in);
        }

        @Override
        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }
    };

    public ArrayList<Uri> getListImageUris() {
        return listImageUris;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setListImageUris(ArrayList<Uri> listImageUris) {
        this.listImageUris = listImageUris;
    }

    public ArrayList<Uri> getListTempUris() {
        return listTempUris;
    }

    public void setListTempUris(ArrayList<Uri> listTempUris) {
        this.listTempUris = listTempUris;
    }

    public ArrayList<String> getListPrintSizes() {
        return listPrintSizes;
    }

    public void setListPrintSizes(ArrayList<String> listPrintSizes) {
        this.listPrintSizes = listPrintSizes;
    }

    public ArrayList<String> getListPrintSizesTwo() {
        return listPrintSizesTwo;
    }

    public void setListPrintSizesTwo(ArrayList<String> listPrintSizesTwo) {
        this.listPrintSizesTwo = listPrintSizesTwo;
    }

    public ArrayList<Media> getListCart() {
        return listCart;
    }

    public void setListCart(ArrayList<Media> listCart) {
        this.listCart = listCart;
    }

    public ArrayList<String> getListFinishTypes() {
        return listFinishTypes;
    }

    public void setListFinishTypes(ArrayList<String> listFinishTypes) {
        this.listFinishTypes = listFinishTypes;
    }

    public ArrayList<String> getListFinishTypesTwo() {
        return listFinishTypesTwo;
    }

    public void setListFinishTypesTwo(ArrayList<String> listFinishTypesTwo) {
        this.listFinishTypesTwo = listFinishTypesTwo;
    }

    public String getPrinterNameOne() {
        return printerNameOne;
    }

    public void setPrinterNameOne(String printerNameOne) {
        this.printerNameOne = printerNameOne;
    }

    public String getPrinterNameTwo() {
        return printerNameTwo;
    }

    public void setPrinterNameTwo(String printerNameTwo) {
        this.printerNameTwo = printerNameTwo;
    }

    public boolean isVersionSufficient() {
        return isVersionSufficient;
    }

    public void setVersionSufficient(boolean versionSufficient) {
        isVersionSufficient = versionSufficient;
    }

    public boolean isSystemCompatible() {
        return isSystemCompatible;
    }

    public void setSystemCompatible(boolean systemCompatible) {
        isSystemCompatible = systemCompatible;
    }

    public boolean isPrintSizeOne() {
        return isPrintSizeOne;
    }

    public void setPrintSizeOne(boolean printSizeOne) {
        isPrintSizeOne = printSizeOne;
    }

    public boolean isPrintSizeTwo() {
        return isPrintSizeTwo;
    }

    public void setPrintSizeTwo(boolean printSizeTwo) {
        isPrintSizeTwo = printSizeTwo;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Typed lists write each Uri through its own Parcelable form, so the reading side must use
        // Uri.CREATOR.
        parcel.writeTypedList(listImageUris);
        parcel.writeTypedList(listTempUris);
        parcel.writeStringList(listPrintSizes);
        parcel.writeStringList(listPrintSizesTwo);
        parcel.writeStringList(listFinishTypes);
        parcel.writeStringList(listFinishTypesTwo);
        parcel.writeString(printerNameOne);
        parcel.writeString(printerNameTwo);
        parcel.writeByte((byte) (isVersionSufficient ? 1 : 0));
        parcel.writeByte((byte) (isSystemCompatible ? 1 : 0));
        parcel.writeByte((byte) (isPrintSizeOne ? 1 : 0));
        parcel.writeByte((byte) (isPrintSizeTwo ? 1 : 0));
    }
}
