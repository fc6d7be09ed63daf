// Stand-in for Google Play services' GoogleApiClient: connects to nothing.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    /** Connects; does nothing. */
    public void connect() {
    }

    /** Disconnects; does nothing. */
    public void disconnect() {
    }

    /** Builder. */
    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
