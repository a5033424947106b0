// Stand-in for the session-recording analytics SDK (not served by a registry): its log levels.
package com.microsoft.clarity.models;

public enum LogLevel {
    None
}
