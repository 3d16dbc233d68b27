/*
 * Callback delivering a result string on success, or an error without data.
 */
package eu.seldevex.photoprints.listeners;

public interface SuccessListener {
    void onSuccess(String data);
    void onError();
}
