/*
 * Callback for printer status and system configuration strings, or an error.
 */
package eu.seldevex.photoprints.listeners;

public interface PrintServiceListener {
    void onGetPrinterStatus(String data);
    void onGetSystemConfiguration(String data);
    void onError();
}
