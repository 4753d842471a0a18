/*
 * Formats a throwable as its toString followed by up to maxFrames tab-indented frames, one per
 * line. A zero or negative maxFrames gives every frame, and causes are not included.
 */
package com.pelnotec.rt.controller.util;

public class Throwables {

    /**
     * The exception and its stack frames, one per line; maxFrames 0 gives every frame.
     */
    public static String stackTrace(Throwable t, int maxFrames) {
        StringBuilder sb = new StringBuilder(t.toString());
        StackTraceElement[] frames = t.getStackTrace();
        int n = maxFrames > 0 ? Math.min(maxFrames, frames.length) : frames.length;
        for (int i = 0; i < n; i++) sb.append("\n\tat ").append(frames[i]);
        return sb.toString();
    }
}
