// Stand-in for App Indexing's Thing: holds nothing.
package com.google.android.gms.b;

import android.net.Uri;

public class d {

    /** Builder. */
    public static class a {

        public a c(String name) {
            return this;
        }

        public a b(Uri url) {
            return this;
        }

        public d b() {
            return new d();
        }
    }
}
