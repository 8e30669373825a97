/*
 * Stand-in for the image loader's request class, kept under the obfuscated name the app calls.
 * It hands every call on to Picasso 2.5.2's RequestCreator.
 */
package b.b.a;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

public final class J {
    private final RequestCreator request;

    J(RequestCreator request) {
        this.request = request;
    }

    /** The placeholder shown while the image loads. */
    public J b(int placeholderResId) {
        request.placeholder(placeholderResId);
        return this;
    }

    /** The image shown when loading fails. */
    public J a(int errorResId) {
        request.error(errorResId);
        return this;
    }

    /** Fit: resize to the target view. */
    public J b() {
        request.fit();
        return this;
    }

    /** Center crop. */
    public J a() {
        request.centerCrop();
        return this;
    }

    public void a(ImageView target) {
        request.into(target);
    }
}
