/*
 * Holds one OID table entry: a NEP OID with its display name, data type, optional index and
 * read-only flag. OidTable stores these entries, and the NEP tooltip prints the name when it finds
 * a packet's OID.
 */
package cz.evrirex.waco;

public class OidDescription {

    public static final int NO_IDX = -1;
    public String name;
    public int oid;          // NEP OID
    public int type;         // NEP data type

    public String  description;
    public boolean readOnly;      // RO[true]/RW[false] set permission
    public int     index;

    public OidDescription() {
    }

    public OidDescription(int oid, int index, int type) {
        this.oid = oid;
        this.index = index;
        this.type = type;
        this.readOnly = false;
    }

    public boolean hasIndex() {
        // Only a positive index counts, so both NO_IDX (-1) and the default 0 report no index.
        return index > 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
