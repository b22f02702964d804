/*
 * Pairs a string key with a display name returned by toString; a null or empty name falls back to
 * the key itself.
 */
package zalvetix;

public class listString {
    private final String key;
    private final String name;

    public listString(String k, String n) {
        key=k;
        if (n!=null && !n.isEmpty()) {
            name=n;
        } else {
            name=k;
        }
    }

    public listString(String k) {
        key=k;
        name=k;
    }

    public String getKey() { return key; }
    public String getName() { return name; }
    @Override
    public String toString() { return name; }
};
