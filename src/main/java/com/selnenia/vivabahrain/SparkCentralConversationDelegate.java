/*
 * Declares an empty public class with no fields or methods.
 */
package com.selnenia.vivabahrain;

public class SparkCentralConversationDelegate
{
}
