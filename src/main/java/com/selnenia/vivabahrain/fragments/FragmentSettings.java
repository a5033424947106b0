/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.selnenia.vivabahrain.fragments;

class FragmentSettings
{
}
