/*
 * Holds the permission name for cloud-to-device messages as a constant.
 */
package com.dortario.mangasanctuary;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dortario.mangasanctuary.gcm.permission.C2D_MESSAGE";
    }
}
