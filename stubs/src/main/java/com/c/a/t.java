// Stand-in for Picasso: hands on to the served com.squareup.picasso.Picasso.
package com.c.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class t {

    private final Context context;

    private t(Context context) {
        this.context = context;
    }

    public static t a(Context context) {
        return new t(context);
    }

    public Request a(String url) {
        return new Request(Picasso.with(context).load(url));
    }

    /** A load of one URL. */
    public static class Request {

        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        /** Fits the image to the view's size. */
        public Request b() {
            creator.fit();
            return this;
        }

        public void a(ImageView view) {
            creator.into(view);
        }
    }
}
