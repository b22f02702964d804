package cz.evrirex.waco;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Duplicate filter over a fixed number of slots, keyed by source address, port and tid. A slot is
 * free when its timeout is 0.
 */
public class TidCache {

    private class TidCacheItem {

        int rfa;
        int port;
        int tid;
        int timeout = 0;
    }

    private int tout = 10;
    private LinkedList<TidCacheItem> cache;

    /**
     * n must be at least 1, or isNew has no slot to fill and fails. tout counts tick() calls.
     */
    public TidCache(int n, int tout) {
        this.tout = tout;
        cache = new LinkedList<>();
        while (n-- > 0) {
            cache.add(new TidCacheItem());
        }
    }

    /**
     * Each call ages live entries by one. With tout 10, an entry that is not repeated frees its
     * slot after 10 ticks.
     */
    public void tick() {
        for (TidCacheItem item : cache) {
            if (item.timeout > 0) {
                item.timeout--;
            }
        }
    }

    private boolean match(TidCacheItem item, int rfa, byte[] hdr) {
        if (SlrfHdr.getTid(hdr) == item.tid &&
            SlrfHdr.getPort(hdr) == item.port &&
            item.rfa == rfa) {
            return true;
        }
        return false;
    }

    /**
     * Check the incoming packet and update the cache. Returns true
     * if it is a new packet and false if it is a duplicate
     *
     * @param hdr
     * @return
     */
    public boolean isNew(byte[] hdr) {

        TidCacheItem tidc;
        TidCacheItem oldest = null;
        TidCacheItem empty = null;

        int rfa = SlrfHdr.getSrc(hdr);

        Iterator<TidCacheItem> it = cache.iterator();
        while (it.hasNext()) {
            tidc = it.next();
            // Free slots are skipped for matching, so an expired entry never counts as a
            // duplicate.
            if (tidc.timeout == 0) {
                empty = tidc;
                continue;
            }
            if (match(tidc, rfa, hdr)) {
                // Restart the timeout for this packet
                tidc.timeout = tout;
                // And return because we found the duplicate
                return false;
            }
            // The live slot with the least time left is the one replaced when no slot is free.
            if (oldest == null) {
                oldest = tidc;
            } else if (oldest.timeout > tidc.timeout) {
                oldest = tidc;
            }
        }

        // The cache is full, so the entry closest to expiry is overwritten.
        if (empty == null) {
            empty = oldest;
        }

        // Place the current packet into the cache
        empty.rfa = rfa;
        empty.port = SlrfHdr.getPort(hdr);
        empty.tid = SlrfHdr.getTid(hdr);
        empty.timeout = tout;

        return true;
    }


}
