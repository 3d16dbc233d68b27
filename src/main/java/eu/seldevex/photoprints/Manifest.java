package eu.seldevex.photoprints;

public final class Manifest {
    /**
     * Permission group name constants, matching the platform's android.permission-group strings.
     */
    public static final class permission_group {
        /**
         * Used for camera access permissions.
         */
        public static final String CAMERA = "android.permission-group.CAMERA";

        /**
         * Used for persistent storage permissions.
         */
        public static final String STORAGE = "android.permission-group.STORAGE";
    }
}
