// Part of the Adjust stand-in (see Adjust.java).
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
