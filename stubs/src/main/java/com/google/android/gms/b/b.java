// Stand-in for App Indexing's AppIndex: records nothing.
package com.google.android.gms.b;

public class b {

    /** The App Indexing API, to add to a client. */
    public static final Object a = new Object();

    /** The App Index API calls. */
    public static class c {

        /** Starts an action; does nothing. */
        public static void a(com.google.android.gms.common.api.c client, com.google.android.gms.b.a action) {
        }

        /** Ends an action; does nothing. */
        public static void b(com.google.android.gms.common.api.c client, com.google.android.gms.b.a action) {
        }
    }
}
