// Stand-in for Gson (com.google.gson.Gson): hands on to the served Gson.
package com.google.a;

import com.google.gson.Gson;

public class e {

    public String a(Object o) {
        return new Gson().toJson(o);
    }
}
