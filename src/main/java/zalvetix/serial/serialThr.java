/*
 * Contract for a serial worker: open a port, close it, queue outgoing messages and request a
 * wake-up.
 */
package zalvetix.serial;

public interface serialThr {

    public boolean setSerial(String port);

    public void close();

    public void sendMsg(int type, byte[] data);

    public void sendWakeUp();

}
