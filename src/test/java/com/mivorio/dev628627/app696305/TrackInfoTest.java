/*
 * Checks two static helpers without a network: ShoutcastInfo.parse, which reads the
 * comma-separated status line in an HTML body into numeric fields and a title, and
 * TrackInfoTask.getErrorCode, which maps a fetch exception to one of PlayInfoTask's error codes.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

/** Reading a SHOUTCAST status page, and the error each failed fetch reports. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void readsTheStatusLineOfA7HtmlPage() {
        // Six integers come before the title, and the title keeps its own commas:
        // "3,0,17,500,2,64,Talk, news, and more" gives 3, 0, 17, 500, 2, 64 and the title "Talk,
        // news, and more".
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,0,17,500,2,64,Talk, news, and more</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(17, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Talk, news, and more", info.getSongTitle());
        // A body with no status line, and one whose fields aren't numbers, both give null rather
        // than an exception.
        assertNull(ShoutcastInfo.parse("<html><body>Server is down</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }

    @Test
    public void mapsFetchFailuresToErrorCodes() {
        // MalformedURLException and UnknownHostException are both IOException subclasses, yet each
        // gets its own code; a plain IOException gets the generic I/O code, and anything else gets
        // ERROR_UNKNOWN.
        assertEquals(PlayInfoTask.ERROR_INVALID_URI, TrackInfoTask.getErrorCode(new MalformedURLException()));
        assertEquals(PlayInfoTask.ERROR_HOST_NOT_FOUND, TrackInfoTask.getErrorCode(new UnknownHostException()));
        assertEquals(PlayInfoTask.ERROR_IO_EXCEPTION, TrackInfoTask.getErrorCode(new IOException()));
        assertEquals(PlayInfoTask.ERROR_UNKNOWN, TrackInfoTask.getErrorCode(new IllegalStateException()));
    }
}
