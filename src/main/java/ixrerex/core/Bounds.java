/*
 * Immutable pair of int min and max, with value equality, a hash and a readable string.
 */
package ixrerex.core;

public final class Bounds {
    public final int max;
    public final int min;

    public Bounds(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Bounds)) {
            return false;
        }
        Bounds bounds = (Bounds) obj;
        return this.min == bounds.min && this.max == bounds.max;
    }

    public int hashCode() {
        int min = this.min;
        int max = this.max;
        // For example, min=2 and max=5 give 2*31+5 = 67.
        return (min * 31) + max;
    }

    public String toString() {
        return "Bounds(min=" + this.min + ", max=" + this.max + ')';
    }
}
