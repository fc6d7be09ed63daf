// Stand-in for Google Play services' GoogleApiClient: connects to nothing.
package com.google.android.gms.common.api;

import android.content.Context;

public class c {

    /** Connects; does nothing. */
    public void c() {
    }

    /** Disconnects; does nothing. */
    public void d() {
    }

    /** Builder. */
    public static class a {

        public a(Context context) {
        }

        public a a(Object api) {
            return this;
        }

        public c b() {
            return new c();
        }
    }
}
