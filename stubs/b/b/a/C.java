/*
 * Stand-in for the image loader's entry class, kept under the obfuscated name the app calls.
 * It hands every call on to Picasso 2.5.2.
 */
package b.b.a;

import android.content.Context;

import com.squareup.picasso.Picasso;

public final class C {
    private final Picasso picasso;

    private C(Picasso picasso) {
        this.picasso = picasso;
    }

    public static C a(Context context) {
        return new C(Picasso.with(context));
    }

    public J a(String url) {
        return new J(picasso.load(url));
    }

    public J a(int resourceId) {
        return new J(picasso.load(resourceId));
    }
}
