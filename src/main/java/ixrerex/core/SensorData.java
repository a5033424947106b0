/*
 * Serializable value holding one sensor reading: a long time delta and three float components. It
 * has value equality, a hash over all four fields and a readable string.
 */
package ixrerex.core;

import java.io.Serializable;

public final class SensorData implements Serializable {
    public final long timeDelta;
    public final float v0;
    public final float v1;
    public final float v2;

    public SensorData(long timeDelta, float v0, float v1, float v2) {
        this.timeDelta = timeDelta;
        this.v0 = v0;
        this.v1 = v1;
        this.v2 = v2;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SensorData)) {
            return false;
        }
        SensorData sensorData = (SensorData) obj;
        // Float.compare is used so that NaN equals NaN and 0.0f differs from -0.0f.
        return this.timeDelta == sensorData.timeDelta && Float.compare(this.v0, sensorData.v0) == 0 && Float.compare(this.v1, sensorData.v1) == 0 && Float.compare(this.v2, sensorData.v2) == 0;
    }

    public int hashCode() {
        // The hash is ((hash(timeDelta)*31 + bits(v0))*31 + bits(v1))*31 + bits(v2), with int
        // overflow wrapping.
        return Float.floatToIntBits(this.v2) + ((Float.floatToIntBits(this.v1) + ((Float.floatToIntBits(this.v0) + (Long.hashCode(this.timeDelta) * 31)) * 31)) * 31);
    }

    public String toString() {
        // The labels sensorValue0 to sensorValue2 stand for v0 to v2.
        return "SensorData(timeDelta=" + this.timeDelta + ", sensorValue0=" + this.v0 + ", sensorValue1=" + this.v1 + ", sensorValue2=" + this.v2 + ')';
    }
}
