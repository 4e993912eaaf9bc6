package com.mivorio.dev628627.app696305;

/**
 * The error codes a track-info task reports. A bad link (-1) and a page without status data (-3)
 * are the ones that mark a stream's status page as bad.
 */
public final class PlayInfoTask {
    public static final int ERROR_INVALID_URI = -1;
    public static final int ERROR_HOST_NOT_FOUND = -2;
    public static final int ERROR_NO_DATA = -3;
    public static final int ERROR_IO_EXCEPTION = -4;
    public static final int ERROR_UNKNOWN = -5;

    private PlayInfoTask() {
    }
}
