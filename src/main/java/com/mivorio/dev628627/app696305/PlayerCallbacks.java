package com.mivorio.dev628627.app696305;

/**
 * The callbacks of a live stream's status lookup.
 */
public final class PlayerCallbacks {
    private PlayerCallbacks() {
    }

    public interface PlayerListener {
        void onResolved(ShoutcastInfo info);

        /**
         * @param html the link whose status page failed
         * @param code a PlayInfoTask error code
         */
        void onError(String html, int code);
    }
}
