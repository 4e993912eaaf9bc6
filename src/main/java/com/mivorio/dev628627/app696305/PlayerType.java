package com.mivorio.dev628627.app696305;

/**
 * How remote files are played by default (the "DEFAULT_PLAY_MODE" preference): streamed while
 * they load, or downloaded into the cache first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
