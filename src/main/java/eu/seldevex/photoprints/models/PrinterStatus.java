/*
 * Carries one printer's reported values as strings plus one boolean flag, each behind a plain
 * getter and setter. Nothing here parses, validates or derives one field from another, so active
 * is only what a caller sets and is not recomputed when status changes.
 */
package eu.seldevex.photoprints.models;

import java.io.Serializable;

/**
 * The state of one printer as printer_status.json reports it. active is true when the status
 * is one the server counts as working.
 */
public class PrinterStatus implements Serializable {
    private String printerName;
    private String serverName;
    /**
     * time and lastStatusChange are plain strings, so comparing them orders them as text, not as
     * moments in time.
     */
    private String time;
    private String status;
    private String firmwareVersion;
    private String paperType;
    /**
     * Kept as text rather than a number, so any arithmetic on the remaining media needs the caller
     * to parse it first.
     */
    private String remainingMedia;
    private String lastStatusChange;
    private boolean active;

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getPaperType() {
        return paperType;
    }

    public void setPaperType(String paperType) {
        this.paperType = paperType;
    }

    public String getRemainingMedia() {
        return remainingMedia;
    }

    public void setRemainingMedia(String remainingMedia) {
        this.remainingMedia = remainingMedia;
    }

    public String getLastStatusChange() {
        return lastStatusChange;
    }

    public void setLastStatusChange(String lastStatusChange) {
        this.lastStatusChange = lastStatusChange;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Setting this leaves status untouched, so a caller must set both for them to agree.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
