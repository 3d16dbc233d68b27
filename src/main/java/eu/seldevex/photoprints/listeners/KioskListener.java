/*
 * Callback taking kiosk strings through addIp, then a final completion signal.
 */
package eu.seldevex.photoprints.listeners;

public interface KioskListener {
    void addIp(String kiosks);
    void onComplete();
}
