/*
 * Immutable pair of ints usable as a hash map key; two keys are equal when both coordinates match.
 */
package zalvetix;

public class doubleKey {

    private final int x,y;

    public doubleKey(int x,int y) {
        this.x=x;
        this.y=y;
    }

    @Override
    public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof doubleKey)) return false;

            doubleKey key = (doubleKey) o;

            return x == key.x && y == key.y;

    }

    @Override
    public int hashCode() {
            // Equal keys get equal hashes, but distinct keys may collide, e.g. (1,0) and (0,32)
            // both give 32.
            return 32*x+y;
    }

    @Override
    public String toString() {
        return String.format("Key %d,%d",x,y);
    }
}
