// Stand-in for App Indexing's AppIndex: records nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {

    /** The App Indexing API, to add to a client. */
    public static final Object API = new Object();

    /** The App Index API calls. */
    public static class AppIndexApi {

        /** Starts an action; does nothing. */
        public static void start(GoogleApiClient client, Action action) {
        }

        /** Ends an action; does nothing. */
        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
