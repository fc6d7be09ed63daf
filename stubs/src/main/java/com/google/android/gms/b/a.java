// Stand-in for App Indexing's Action: holds nothing.
package com.google.android.gms.b;

public class a {

    /** Builder. */
    public static class a_2 {

        public a_2(String type) {
        }

        public a_2 a(d object) {
            return this;
        }

        public a_2 b(String status) {
            return this;
        }

        public a a() {
            return new a();
        }
    }
}
