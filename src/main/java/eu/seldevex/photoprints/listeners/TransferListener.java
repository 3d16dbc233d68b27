/*
 * Callback reporting the success or failure of a transfer, without data.
 */
package eu.seldevex.photoprints.listeners;

public interface TransferListener {
    void onSuccess();
    void onFail();
}
