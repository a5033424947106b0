/*
 * Immutable value type holding an int range (min, max), two float thresholds and a hold-still
 * time. It gives value equality, a hash that mixes all five fields and a readable string, and it
 * implements StaticModel. The constructor takes the fields in declaration order except that min
 * and max come first.
 */
package ixrerex.core;

import com.ixrerex.core.model.StaticModel;
import com.ixrerex.core.models.CameraChallengePart$Companion;

public final class CameraChallengePart implements StaticModel {
    public static final CameraChallengePart$Companion Companion = new CameraChallengePart$Companion(null);
    public final float coolDownThreshold;
    public final long holdStillTime;
    public final int max;
    public final int min;
    public final float setupThreshold;

    public CameraChallengePart(int i, int i2, float setupThreshold, float coolDownThreshold, long holdStillTime) {
        this.min = i;
        this.max = i2;
        this.setupThreshold = setupThreshold;
        this.coolDownThreshold = coolDownThreshold;
        this.holdStillTime = holdStillTime;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CameraChallengePart)) {
            return false;
        }
        CameraChallengePart cameraChallengePart = (CameraChallengePart) other;
        // Float.compare makes NaN equal to NaN and tells 0.0f apart from -0.0f, unlike ==.
        return this.min == cameraChallengePart.min && this.max == cameraChallengePart.max && Float.compare(this.setupThreshold, cameraChallengePart.setupThreshold) == 0 && Float.compare(this.coolDownThreshold, cameraChallengePart.coolDownThreshold) == 0 && this.holdStillTime == cameraChallengePart.holdStillTime;
    }

    public int hashCode() {
        // The hash works as ((((max + min*31)*31 + bits(setup))*31 + bits(coolDown))*31 +
        // hash(holdStillTime)), with int overflow wrapping. For example, with min=1, max=2, the
        // first step gives (2+31)*31 = 1023.
        return Long.hashCode(this.holdStillTime) + ((Float.floatToIntBits(this.coolDownThreshold) + ((Float.floatToIntBits(this.setupThreshold) + HashUtils.combineHash(this.max, this.min * 31, 31)) * 31)) * 31);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("CameraChallengePart(min=");
        sb.append(this.min);
        sb.append(", max=");
        sb.append(this.max);
        sb.append(", setupThreshold=");
        sb.append(this.setupThreshold);
        sb.append(", coolDownThreshold=");
        sb.append(this.coolDownThreshold);
        sb.append(", holdStillTime=");
        sb.append(this.holdStillTime);
        sb.append(')');
        return sb.toString();
    }
}
