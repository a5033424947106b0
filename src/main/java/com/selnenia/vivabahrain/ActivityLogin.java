/*
 * Declares ActivityLogin as an empty class with no members or supertype.
 */
package com.selnenia.vivabahrain;

public class ActivityLogin {}
