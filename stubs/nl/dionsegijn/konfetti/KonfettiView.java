/*
 * Stand-in for the confetti library's view (its served releases use other names than this app calls).
 * It draws the particle systems started on it until they are done.
 */
package nl.dionsegijn.konfetti;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class KonfettiView extends View {
    private final List<c_2> systems = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KonfettiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A new particle system on this view; it starts with its a(int, long). */
    public c_2 a() {
        return new c_2(this);
    }

    void start(c_2 system) {
        systems.add(system);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        systems.removeIf(system -> !system.update(now));
        for (c_2 system : systems) {
            system.draw(canvas, paint);
        }
        if (!systems.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }
}
