/*
 * Maps NEP message type codes, keyed by Long, to names. get returns the decimal code text instead
 * of null for unknown keys.
 */
package cz.evrirex.waco.gui;

import java.util.HashMap;

class MsgTypeMap extends HashMap {

    public MsgTypeMap() {
        put(1L, "GET");
        put(2L, "GETNEXT");
        put(3L, "SET");
        put(4L, "RESPONSE");
        put(5L, "TRAP");
        put(6L, "INFO");
        put(7L, "CFG_REQUEST");
    }

    @Override
    public Object get(Object key) {
        Object o = super.get(key);
        if (o == null) {
            // The key must be a Long for this cast: 9L gives "9".
            return String.format("%d", (long)key);
        } else {
            return o;
        }
    }
}
