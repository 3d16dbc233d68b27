/*
 * Single-method callback used only to signal a finish, with no data.
 */
package eu.seldevex.photoprints.listeners;

public interface PrintManagerListener {
    void onFinish();
}
