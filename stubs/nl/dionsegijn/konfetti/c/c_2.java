/* Stand-in for the confetti library's particle shapes, under the names this app calls. */
package nl.dionsegijn.konfetti.c;

public enum c_2 {
    RECT, CIRCLE
}
