/*
 * Adds value to hash and multiplies by multiplier; int overflow wraps.
 */
package ixrerex.core;

public abstract class HashUtils {
    public static final int combineHash(int value, int hash, int multiplier) {
        return (value + hash) * multiplier;
    }
}
