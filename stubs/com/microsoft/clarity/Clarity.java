// Stand-in for the session-recording analytics SDK (not served by a registry): initialize keeps the config and records nothing.
package com.microsoft.clarity;

import android.content.Context;

public class Clarity {

    private static ClarityConfig config;

    public static void initialize(Context context, ClarityConfig clarityConfig) {
        config = clarityConfig;
    }
}
