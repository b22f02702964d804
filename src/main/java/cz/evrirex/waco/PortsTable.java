/*
 * Registry of port descriptions, kept in insertion order and keyed by port number. getDescr falls
 * back to the bare number when a port is unknown.
 */
package cz.evrirex.waco;

import java.util.HashMap;
import java.util.LinkedList;

public class PortsTable {

    private LinkedList <PortDescription> ports;
    private HashMap<Integer, PortDescription> codes;

    public PortsTable() {
        ports = new LinkedList<>();
        codes = new HashMap<>();
    }

    public void add(PortDescription pd) {
        ports.add(pd);
        // A duplicate port overwrites the lookup entry, while the list keeps both entries.
        codes.put(pd.getPort(), pd);
    }

    public PortDescription find(int port) {
        return codes.get(port);
    }

    public String getDescr(int port) {
        PortDescription pd = find(port);
        if (pd != null) {
            return pd.getDescr();
        }
        // An unknown port 37 renders as "37".
        return String.format("%d", port);
    }
}
