/*
 * Exposes one permission name constant, nested under a permission class.
 */
package com.tortenor.talkie;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.example.gcm.permission.C2D_MESSAGE";
    }
}
