/*
 * Declares an empty class with no fields or methods.
 */
package com.selnenia.vivabahrain;

public class ActivityRegister
{
}
