/*
 * Stand-in for the confetti library's particle system, under the names this app calls: colours,
 * direction, speed, fade out, shapes, sizes, emitter position, then a stream of particles per second
 * for the emitting time. The particles fly, fall and are drawn in their colours and shapes.
 */
package nl.dionsegijn.konfetti;

import android.graphics.Canvas;
import android.graphics.Paint;

import nl.dionsegijn.konfetti.c.d_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class c_2 {
    private static final long LIFE_MS = 3000;
    private static final float GRAVITY = 0.0005f;

    private final KonfettiView view;
    private final Random random = new Random();
    private final List<Particle> particles = new ArrayList<>();
    private List<Integer> colors = Collections.singletonList(0xFFFFFFFF);
    private double minDegrees;
    private double maxDegrees = 359;
    private float minSpeed = 1;
    private float maxSpeed = 1;
    private boolean fadeOut;
    private nl.dionsegijn.konfetti.c.c_2[] shapes = {nl.dionsegijn.konfetti.c.c_2.RECT};
    private d_2[] sizes = {new d_2(8, 5f)};
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;
    private int perSecond;
    private long emitUntil;
    private long lastFrame;
    private float toEmit;

    c_2(KonfettiView view) {
        this.view = view;
    }

    public c_2 a(List<Integer> colors) {
        this.colors = colors;
        return this;
    }

    /** Direction range in degrees. */
    public c_2 a(double minDegrees, double maxDegrees) {
        this.minDegrees = minDegrees;
        this.maxDegrees = maxDegrees;
        return this;
    }

    /** Speed range, in pixels per 16 ms frame. */
    public c_2 a(float minSpeed, float maxSpeed) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        return this;
    }

    public c_2 a(boolean fadeOut) {
        this.fadeOut = fadeOut;
        return this;
    }

    public c_2 a(nl.dionsegijn.konfetti.c.c_2[] shapes) {
        this.shapes = shapes;
        return this;
    }

    public c_2 a(d_2[] sizes) {
        this.sizes = sizes;
        return this;
    }

    /** The emitter: particles start at random in this rectangle. */
    public c_2 a(float minX, float maxX, float minY, float maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        return this;
    }

    /** Emits particlesPerSecond for emittingMillis, starting now. */
    public void a(int particlesPerSecond, long emittingMillis) {
        perSecond = particlesPerSecond;
        lastFrame = android.os.SystemClock.uptimeMillis();
        emitUntil = lastFrame + emittingMillis;
        view.start(this);
    }

    private float between(double min, double max) {
        return (float) (min + random.nextDouble() * (max - min));
    }

    /** Moves the system on to now; false once emitting is over and no particle is left. */
    boolean update(long now) {
        long elapsed = now - lastFrame;
        lastFrame = now;
        if (now <= emitUntil) {
            toEmit += perSecond * elapsed / 1000f;
        }
        float density = view.getResources().getDisplayMetrics().density;
        for (; toEmit >= 1; toEmit--) {
            double angle = Math.toRadians(between(minDegrees, maxDegrees));
            float speed = between(minSpeed, maxSpeed) / 16f;
            Particle p = new Particle();
            p.x = between(minX, maxX);
            p.y = between(minY, maxY);
            p.speedX = (float) Math.cos(angle) * speed;
            p.speedY = (float) Math.sin(angle) * speed;
            p.color = colors.get(random.nextInt(colors.size()));
            p.shape = shapes[random.nextInt(shapes.length)];
            p.size = sizes[random.nextInt(sizes.length)].getSizeInDp() * density;
            particles.add(p);
        }
        particles.removeIf(p -> {
            // Every particle falls at the same GRAVITY rate, and the size's mass is never read. In
            // the library, forces are divided by each particle's mass, so heavier confetti
            // accelerate less.
            p.speedY += GRAVITY * elapsed;
            p.x += p.speedX * elapsed;
            p.y += p.speedY * elapsed;
            p.age += elapsed;
            return p.age > LIFE_MS || p.y > view.getHeight() + p.size;
        });
        return now <= emitUntil || !particles.isEmpty();
    }

    void draw(Canvas canvas, Paint paint) {
        for (Particle p : particles) {
            paint.setColor(p.color);
            if (fadeOut) {
                paint.setAlpha((int) (255 * (1 - (float) p.age / LIFE_MS)));
            }
            float half = p.size / 2;
            if (p.shape == nl.dionsegijn.konfetti.c.c_2.CIRCLE) {
                canvas.drawCircle(p.x, p.y, half, paint);
            } else {
                canvas.drawRect(p.x - half, p.y - half, p.x + half, p.y + half, paint);
            }
        }
    }

    private static class Particle {
        float x;
        float y;
        float speedX;
        float speedY;
        float size;
        int color;
        nl.dionsegijn.konfetti.c.c_2 shape;
        long age;
    }
}
