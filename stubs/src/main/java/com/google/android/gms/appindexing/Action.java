// Stand-in for App Indexing's Action: holds nothing.
package com.google.android.gms.appindexing;

public class Action {

    /** Builder. */
    public static class Builder {

        public Builder(String type) {
        }

        public Builder setObject(Thing object) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        /**
         * Unlike App Indexing's builder, this one keeps none of the values it is given.
         */
        public Action build() {
            return new Action();
        }
    }
}
