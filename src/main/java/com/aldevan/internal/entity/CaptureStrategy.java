package com.aldevan.internal.entity;

/**
 * Where the picker's camera writes: to the public Pictures folder ({@code isPublic}) or to the
 * app's own external files, shared with the camera app through the FileProvider of
 * {@code authority}.
 */
public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
