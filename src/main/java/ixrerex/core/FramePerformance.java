/*
 * Immutable triple of int frame statistics (mean, min, max) with value equality, a hash and a
 * string. The no-argument constructor gives all zeros.
 */
package ixrerex.core;

public final class FramePerformance {
    public final int max;
    public final int mean;
    public final int min;

    public FramePerformance() {
        this(0, 0, 0);
    }

    /**
     * The arguments are taken in the order mean, min, max, which differs from the order the fields
     * are declared.
     */
    public FramePerformance(int mean, int min, int max) {
        this.mean = mean;
        this.min = min;
        this.max = max;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FramePerformance)) {
            return false;
        }
        FramePerformance framePerformance = (FramePerformance) obj;
        return this.mean == framePerformance.mean && this.min == framePerformance.min && this.max == framePerformance.max;
    }

    public int hashCode() {
        int mean = this.mean;
        int min = this.min;
        // The hash is (min + mean*31)*31 + max. For example, mean=1, min=2, max=3 gives (2+31)*31
        // + 3 = 1026.
        return this.max + HashUtils.combineHash(min, mean * 31, 31);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("FramePerformance(mean=");
        sb.append(this.mean);
        sb.append(", min=");
        sb.append(this.min);
        sb.append(", max=");
        sb.append(this.max);
        sb.append(')');
        return sb.toString();
    }
}
