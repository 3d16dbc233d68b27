/*
 * Callback reporting whether a print succeeded or failed, without data.
 */
package eu.seldevex.photoprints.listeners;

public interface PrintListener {
    void onError();
    void onPrintSuccess();
}
