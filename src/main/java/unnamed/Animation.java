package unnamed;

/**
 * Keyframe curve made by BoundsBox.createAnimation from (time, value) pairs in rising time order.
 */
public final class Animation {
    private final int[] keys;

    Animation(int[] keys) {
        this.keys = keys;
    }

    /**
     * Linear between the two keys around time, and flat before the first key and after the last.
     * Example: keys 100,1 and 200,3 give 2 at 150, 1 at 0 and 3 at 900.
     */
    public int valueAt(int time) {
        int i = 0;
        while (i + 2 < this.keys.length && this.keys[i + 2] <= time) {
            i += 2;
        }
        if (time <= this.keys[i] || i + 2 >= this.keys.length) {
            return this.keys[i + 1];
        }
        int t0 = this.keys[i];
        int v0 = this.keys[i + 1];
        return v0 + (this.keys[i + 3] - v0) * (time - t0) / (this.keys[i + 2] - t0);
    }
}
