package info.alnetra.liturgia;

/**
 * Explains permissions granted to this app
 *
 */
public final class Manifest {

    /**
     * Holds permission name strings, each prefixed with this app's package name.
     */
    public static final class permission {
        /**
         * Allows the app to receive GCM messages
         */
        public static final String C2D_MESSAGE = "info.alnetra.liturgia.permission.C2D_MESSAGE";
    }
}
