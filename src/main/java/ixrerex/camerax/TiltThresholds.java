/*
 * Holds fixed float triples shared as constants, plus a check that picks a list of supported
 * version numbers from the running Android API level. Every triple is built once at class load and
 * never changes.
 */
package ixrerex.camerax;

import android.os.Build;

import java.util.List;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;

public abstract class TiltThresholds {
    public static final Triple<Float, Float, Float> depthScaled;
    public static final Triple<Float, Float, Float> heightScaled;
    public static final Triple<Float, Float, Float> tiltHigh;
    public static final Triple<Float, Float, Float> tiltLow;
    public static final Triple<Float, Float, Float> unitScale = new Triple<>(Float.valueOf(1.0f), Float.valueOf(1.0f), Float.valueOf(1.0f));
    public static final Triple<Float, Float, Float> defaultThresholds = new Triple<>(Float.valueOf(4.0f), Float.valueOf(0.1f), Float.valueOf(0.2f));
    public static final Triple<Float, Float, Float> widthScaled = new Triple<>(Float.valueOf(4.0f), Float.valueOf(2.0f), Float.valueOf(0.2f));

    static {
        // One boxed 0.2f is reused for several components of the triples below.
        Float valueOf = Float.valueOf(0.2f);
        heightScaled = new Triple<>(valueOf, Float.valueOf(4.0f), valueOf);
        depthScaled = new Triple<>(valueOf, Float.valueOf(2.0f), Float.valueOf(4.0f));
        tiltLow = new Triple<>(valueOf, Float.valueOf(0.1f), Float.valueOf(4.0f));
        tiltHigh = new Triple<>(Float.valueOf(4.0f), Float.valueOf(0.1f), Float.valueOf(4.0f));
    }

    public static final List supportedVersions() {
        // Below API 24 (N) the list is just [1]; from API 24 up it is [1, 3].
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? CollectionsKt.listOf(1) : CollectionsKt.listOf(new Integer[]{1, 3});
    }
}
