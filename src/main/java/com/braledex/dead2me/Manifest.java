/*
 * Defines permission name strings as constants, grouped in a nested permission class.
 */
package com.braledex.dead2me;

public final class Manifest {
    public static final class permission {
        public static final String SEND_SMS = "com.sdmmllc.superdupersmsmanager.SEND_SMS";
        public static final String WRITE_SMS = "com.sdmmllc.superdupersmsmanager.WRITE_SMS";
    }
}
