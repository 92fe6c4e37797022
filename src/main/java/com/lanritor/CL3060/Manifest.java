/*
 * Holds the app's C2D_MESSAGE permission name as a constant inside the nested permission class.
 */
package com.lanritor.CL3060;

public final class Manifest {

    public Manifest() {
    }

    public static final class permission {

        public static final String C2D_MESSAGE = "com.lanritor.CL3060.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
