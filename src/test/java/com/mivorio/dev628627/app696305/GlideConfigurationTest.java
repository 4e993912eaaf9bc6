/*
 * Decodes an opaque JPEG through Glide as a bitmap and checks which bitmap config it gets.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/**
 * Glide finds GlideConfiguration through the manifest and decodes even an opaque JPEG (which
 * Glide 3 would decode as RGB_565) as ARGB_8888.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {

    @Test
    public void glideDecodesArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so the 8x8 image is opaque; NATIVE graphics mode makes
        // compressing and decoding real.
        Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A one-element array lets the anonymous target hand the bitmap back to the test.
        final Bitmap[] image = new Bitmap[1];
        Glide.with(context).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                image[0] = bitmap;
            }
        });
        // Glide decodes off the main thread and delivers on it, so each round idles the main
        // looper and sleeps 10 ms, for up to 500 rounds or about 5 seconds.
        for (int i = 0; i < 500 && image[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Bitmap.Config.ARGB_8888, image[0].getConfig());
    }
}
