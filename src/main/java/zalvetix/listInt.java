/*
 * Pairs a long key with a display name returned by toString. A null or empty name becomes the key
 * with locale grouping, e.g. 1234567 as "1,234,567" in English.
 */
package zalvetix;

public class listInt {
    private final long key;
    private final String name;

    public listInt(long k, String n) {
        key=k;
        if (n!=null && !n.isEmpty()) {
            name=n;
        } else {
            name=String.format("%,d",k);
        }
    }

    public listInt(long k) {
        key=k;
        name=String.format("%,d",k);
    }

    public long getKey() { return key; }
    public String getName() { return name; }
    @Override
    public String toString() { return name; }
};
