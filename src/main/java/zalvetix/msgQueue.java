/*
 * Event passed to listeners: a type code, raw bytes and an object.
 */
package zalvetix;

public class msgQueue {
  public int type;
  public byte[] data;

  public Object obj;

  public msgQueue (int t, byte[] d, Object o) {
    type = t;
    data = d;
    obj = o;
  }

}
