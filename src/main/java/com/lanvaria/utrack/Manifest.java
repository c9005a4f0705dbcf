/*
 * Holds the package's permission name constant for cloud-to-device messaging.
 */
package com.lanvaria.utrack;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanvaria.utrack.permission.C2D_MESSAGE";
    }
}
