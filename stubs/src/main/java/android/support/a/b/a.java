// Stand-in for the support library's ContextCompat: reads a colour resource.
package android.support.a.b;

import android.content.Context;

public class a {

    public static int a(Context context, int colorRes) {
        return context.getColor(colorRes);
    }
}
