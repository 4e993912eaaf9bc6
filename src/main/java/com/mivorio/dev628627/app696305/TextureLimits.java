package com.mivorio.dev628627.app696305;

/**
 * The largest bitmap the device can draw, as MaxTextureSizeLinearLayout records it on its first
 * hardware-accelerated draw. Until then it holds 2048, the size every GPU supports.
 */
public final class TextureLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
