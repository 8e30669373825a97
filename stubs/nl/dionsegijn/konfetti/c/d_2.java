/* Stand-in for the confetti library's particle size (size in dp; the mass is not used), under the names this app calls. */
package nl.dionsegijn.konfetti.c;

public class d_2 {
    private final int sizeInDp;

    public d_2(int sizeInDp, float mass) {
        this.sizeInDp = sizeInDp;
    }

    public int getSizeInDp() {
        return sizeInDp;
    }
}
