/*
 * Holds a fixed integer id for the raw resource named mytruststore.
 */
package com.taltalia.coach;

public final class ResourceIds {
    public static final class RawResources {
        public static final int mytruststore = 2131689480;
    }
}
