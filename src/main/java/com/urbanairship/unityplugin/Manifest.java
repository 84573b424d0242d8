/*
 * The same three permission name constants as the iap lib Manifest, with identical values, so code
 * in this package can refer to them.
 */
package com.urbanairship.unityplugin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.oblario.matchybird.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.oblario.matchybird.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA = "com.oblario.matchybird.permission.UA_DATA";
    }
}
