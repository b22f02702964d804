/*
 * Record of an RF address, a port and a key string. Equality and hashing use only rfa and port, so
 * two records with different key strings are equal.
 */
package cz.evrirex.waco;

public class RfCryptKey {
    public int rfa;
    public int port;
    public String key;

    public RfCryptKey() {
        rfa = 0;
        port = -1;
        key = null;
    }

    public RfCryptKey(int rfa, int port, String k) {
        this.rfa = rfa;
        this.port = port;
        key = k;
    }

    @Override
    public int hashCode() {
        // The port goes into the top byte: rfa 5 with port 2 hashes to 5 + 0x02000000. Higher rfa
        // bits overlap the port, which only adds collisions.
        return rfa + (port << 24);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RfCryptKey other = (RfCryptKey) obj;
        if (this.port != other.port) {
            return false;
        }
        if (this.rfa != other.rfa) {
            return false;
        }
        return true;
    }
}
