package com.oblario.matchybird;

/**
 * Permissions used internally by the application.
 */
public final class Manifest {

    /**
     * Permissions.
     */
    public static final class permission {

        /**
         * Permission for receiving C2D (cloud-to-device) push messages.
         */
        public static final String C2D_MESSAGE = "com.oblario.matchybird.permission.C2D_MESSAGE";

        /**
         * Permission to receive "ADM" (Amazon device messaging) messages.
         */
        public static final String RECEIVE_ADM_MESSAGE = "com.oblario.matchybird.permission.RECEIVE_ADM_MESSAGE";

        /**
         * Permission for UA data.
         */
        public static final String UA_DATA = "com.oblario.matchybird.permission.UA_DATA";
    }
}
