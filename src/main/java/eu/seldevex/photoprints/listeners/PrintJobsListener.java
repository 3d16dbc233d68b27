/*
 * Callback that hands over a list of print job id strings.
 */
package eu.seldevex.photoprints.listeners;

import java.util.ArrayList;

public interface PrintJobsListener {
    void onResponse(ArrayList<String> jobIds);
}
