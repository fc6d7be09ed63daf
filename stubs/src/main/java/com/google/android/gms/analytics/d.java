// Stand-in for Google Analytics' HitBuilders: builds hits that nobody sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {

    /** Event hit: category and action. */
    public static class a {

        private final Map<String, String> hit = new HashMap<>();

        public a a(String category) {
            hit.put("category", category);
            return this;
        }

        public a b(String action) {
            hit.put("action", action);
            return this;
        }

        public Map<String, String> a() {
            return hit;
        }
    }

    /** Screen-view hit. */
    public static class d_2 {

        public Map<String, String> a() {
            return new HashMap<>();
        }
    }
}
