// Stand-in for App Indexing's Thing: holds nothing.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    /** Builder. */
    public static class Builder {

        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
