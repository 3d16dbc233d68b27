/*
 * Plain record for one entry in the print and transfer history, filled by the print and transfer
 * managers before insertion through HistoryOperations. The fields are public and also reached
 * through getters and setters, with no validation.
 */
package eu.seldevex.photoprints.models;

import android.net.Uri;

import java.util.ArrayList;

public class History {
    public long id;
    /**
     * timeStamp holds an already formatted date string and imagePaths a JSON array of file paths,
     * as the managers write them; photoQuantity and imageListSize are kept as text.
     */
    public String timeStamp, imagePaths, printSizeText, printerNameText, photoQuantity, imageListSize;
    public int printSize, finishType, printQuantity;
    /**
     * Separate from imagePaths and not derived from it; the managers set only imagePaths.
     */
    public ArrayList<Uri> imageUris;
    /**
     * Neither manager sets this flag, so the rows they create keep the default false.
     */
    public boolean isTransfer;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getImagePaths() {
        return imagePaths;
    }

    public void setImagePaths(String imagePaths) {
        this.imagePaths = imagePaths;
    }

    public ArrayList<Uri> getImageUris() {
        return imageUris;
    }

    public void setImageUris(ArrayList<Uri> imageUris) {
        this.imageUris = imageUris;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getImageListSize() {
        return imageListSize;
    }

    public void setImageListSize(String imageListSize) {
        this.imageListSize = imageListSize;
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

    public int getPrintQuantity() {
        return printQuantity;
    }

    public void setPrintQuantity(int printQuantity) {
        this.printQuantity = printQuantity;
    }

    public String getPhotoQuantity() {
        return photoQuantity;
    }

    public void setPhotoQuantity(String photoQuantity) {
        this.photoQuantity = photoQuantity;
    }

    public String getPrintSizeText() {
        return printSizeText;
    }

    public void setPrintSizeText(String printSizeText) {
        this.printSizeText = printSizeText;
    }

    public boolean isTransfer() {
        return isTransfer;
    }

    public void setTransfer(boolean transfer) {
        isTransfer = transfer;
    }

    public String getPrinterNameText() {
        return printerNameText;
    }

    public void setPrinterNameText(String printerNameText) {
        this.printerNameText = printerNameText;
    }
}
