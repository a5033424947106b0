/*
 * Compares two ProcessorImage.TiltedImage values in ascending order, for sorting.
 */
package ixrerex.core;

import com.ixrerex.core.processor.ProcessorImage;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders tilted images by the maximum angle of their tilt range. */
public final class TiltedImageComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        // Passing arguments of any other type throws ClassCastException.
        ProcessorImage.TiltedImage tiltedImage = (ProcessorImage.TiltedImage) first;
        ProcessorImage.TiltedImage tiltedImage2 = (ProcessorImage.TiltedImage) second;
        // compareValues puts a null max angle before any non-null one.
        return ComparisonsKt.compareValues(tiltedImage.getTiltRange().getMaxAngle(), tiltedImage2.getTiltRange().getMaxAngle());
    }
}
