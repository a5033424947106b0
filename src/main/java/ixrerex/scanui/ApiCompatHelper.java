/*
 * Static factories that construct RenderNode and three java.nio.file exceptions, plus empty marker
 * methods. RenderNode exists only from Android API 29 and java.nio.file from API 26, so callers
 * must check the API level first.
 */
package ixrerex.scanui;

import android.graphics.RenderNode;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.InvalidPathException;

public final class ApiCompatHelper {
    /**
     * Does nothing.
     */
    public static void marker() {
    }

    /**
     * The name is passed to RenderNode as its debug name.
     */
    public static RenderNode create(String name) {
        return new RenderNode(name);
    }

    public static void marker1() {
    }

    public static FileSystemException createFileSystemException(String file) {
        return new FileSystemException(file);
    }

    public static void marker2() {
    }

    public static FileSystemLoopException createFileSystemLoopException(String file) {
        return new FileSystemLoopException(file);
    }

    /**
     * Builds the exception from the offending input and the reason.
     */
    public static InvalidPathException createInvalidPathException(String input, String reason) {
        return new InvalidPathException(input, reason);
    }
}
