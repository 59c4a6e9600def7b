/*
 * Exposes one permission name as a constant for code that checks it.
 */
package com.evvitix.sclmuseoba;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evvitix.sclmuseoba.permission.C2D_MESSAGE";
    }
}
