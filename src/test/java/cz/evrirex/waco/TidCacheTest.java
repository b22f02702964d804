/*
 * Checks that TidCache reports a header as new only while no live entry holds the same source,
 * port and tid. Entries age with tick, and a repeat restarts an entry's age. A full cache gives up
 * the entry nearest expiry.
 */
package cz.evrirex.waco;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Dropping repeated RF packets. */
class TidCacheTest {

    /**
     * Only source, port and tid are set, and the other header bytes stay zero.
     */
    private static byte[] header(int src, int port, int tid) {
        byte[] h = new byte[SlrfHdr.SLRF_HDR_SIZE];
        SlrfHdr.putSrc(h, src);
        h[SlrfHdr.SLRF_PORT_OFFS] = (byte) port;
        h[SlrfHdr.SLRF_TID_OFFS] = (byte) tid;
        return h;
    }

    @Test
    void aRepeatIsDroppedUntilItAgesOut() {
        TidCache c = new TidCache(4, 3);
        byte[] h = header(0x11223344, 35, 200);
        assertTrue(c.isNew(h));
        c.tick();
        c.tick();
        assertFalse(c.isNew(h));
        // Four ticks have passed since the first sighting, yet the header is still a repeat,
        // because the repeat two ticks ago restarted its age.
        c.tick();
        c.tick();
        assertFalse(c.isNew(header(0x11223344, 35, 200)));
        assertTrue(c.isNew(header(0x11223345, 35, 200)));
        assertTrue(c.isNew(header(0x11223344, 36, 200)));
        assertTrue(c.isNew(header(0x11223344, 35, 201)));
        // Three ticks with no repeat let the entry expire.
        c.tick();
        c.tick();
        c.tick();
        assertTrue(c.isNew(h));
    }

    @Test
    void aFullCacheReplacesTheEntryNearestExpiry() {
        TidCache c = new TidCache(2, 5);
        byte[] a = header(1, 35, 1);
        byte[] b = header(1, 35, 2);
        assertTrue(c.isNew(a));
        c.tick();
        assertTrue(c.isNew(b));
        // With both slots used, the third header replaces a, the entry one tick older, so b stays
        // a repeat and a counts as new again.
        assertTrue(c.isNew(header(1, 35, 3)));
        assertFalse(c.isNew(b));
        assertTrue(c.isNew(a));
    }
}
