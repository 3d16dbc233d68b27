package eu.seldevex.photoprints.variables;

/**
 * Values shared across the screens for the current user.
 */
public class User {

    /**
     * The printer whose details dialog is open: 0 none, 1 printer one, 2 printer two.
     */
    public static int printerDialogSelectionId = 0;
}
