// Stand-in for the session-recording analytics SDK (not served by a registry): the kind of app it records.
package com.microsoft.clarity.models;

public enum ApplicationFramework {
    Native
}
