/*
 * Drives a serial port through a native library: the constructor loads the library, open stores
 * the handle the native open call returns, and most other methods forward that handle to a
 * matching native function. Call open before the other port methods; close resets the handle to
 * -1.
 */
package cz.lorlelix;

public class Serial {
  private int fd;
  String name;
  public native String[] commEnumPorts();
  public Serial() throws Exception {
    try{
      System.loadLibrary("jSerial");
    }
    catch (UnsatisfiedLinkError ex) {
      // A failed library load becomes a plain checked Exception, so no instance exists without the
      // native code.
      throw new Exception();
    }
  }
  public boolean open(String n) {
    name=n;
    fd = commOpen(name);
    // The native open reports failure as -1.
    return fd != -1;
  }
  public void close() {
    commClose(fd);
    fd = -1;
  }
  public void setBaud(String baud, String mode) {
    commSetBaud(fd, baud, mode);
  }
  public void setTimeout(int rxTimeout, int txTimeout) {
    commSetTimeout(fd, rxTimeout, txTimeout);
  }
  public int read(byte[] data, int len) {
    return commRead(fd, data, len);
  }
  public int write(byte[]data) {
    return commWrite(fd, data, data.length);
  }
  public int write(byte[] data, int len) {
    return commWrite(fd, data, len);
  }
  public int write(String s) {
    byte b[] = new byte[s.length()];
    for (int i = 0; i < s.length(); i++) {
      // The cast keeps each char's low 8 bits, so characters above 255 lose their upper bits.
      b[i] = (byte)s.charAt(i);
    }
    return write(b);

  }
  public void setRTS(boolean how) {
    commRTS(fd, how);
  }
  public void setDTR(boolean how) {
    commDTR(fd, how);
  }
  public boolean getDCD() {
    return commDCD(fd);
  }
  public boolean getRI() {
    return commRI(fd);
  }
  private native int commOpen(String port);
  private native void commSetBaud(int fd, String baud, String mode);
  private native int commRead(int fd, byte[] data, int l);
  private native int commWrite(int fd, byte data[], int l);
  private native int commClose(int fd);
  private native void commDTR(int fd, boolean how);
  private native void commRTS(int fd, boolean how);
  private native boolean commRI(int fd);
  private native boolean commDCD(int fd);
  private native int commSetTimeout(int fd, int receive, int transmit);
}
