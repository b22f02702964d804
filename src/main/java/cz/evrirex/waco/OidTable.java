/*
 * Keeps OID descriptions in insertion order in a list and keyed by OID in a map. find returns null
 * for an OID that was never added.
 */
package cz.evrirex.waco;

import java.util.HashMap;
import java.util.LinkedList;

public class OidTable {

    private LinkedList <OidDescription> table;
    private HashMap<Integer, OidDescription> hash;

    public OidTable() {
        table = new LinkedList<>();
        hash = new HashMap<>();
    }

    public void add(OidDescription oidd) {
        table.add(oidd);
        // Adding a second entry with the same OID replaces it in the map, but both entries stay in
        // the list.
        hash.put(oidd.oid, oidd);
    }

    public OidDescription find(int oid) {
        return hash.get(oid);
    }

    public LinkedList <OidDescription> getTable() {
        return table;
    }
}
