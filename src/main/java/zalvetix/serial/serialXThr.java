/*
 * Keeps a background reader/writer thread on a serial port opened at 115200 baud 8N1. Each loop
 * reads bytes into a SLIP decoder, posts each finished packet to the listener on the Swing event
 * thread, and then takes at most one queued message. Type -1 sends a burst of 0xFF bytes, and any
 * other message with data goes out SLIP-framed through sendXSlip. A failed send sets end and posts
 * a type -1 event. The port stays open until close() or setSerial() joins the thread and closes
 * it.
 */
package zalvetix.serial;

import cz.evrirex.Serial;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import zalvetix.eventListener;
import zalvetix.msgQueue;
import zalvetix.slipPkts;

public class serialXThr implements serialThr {
    /**
     * Null when no port is open, which tells close there is no thread to join.
     */
    private Serial serial;
    public int lastIndex;
    public int lastOid;
    private String port;
    /**
     * Volatile because close and the reader thread each write it and read the other's writes.
     */
    private volatile boolean end=false;
    private Thread thr;
    private final ConcurrentLinkedQueue<msgQueue> queue = new ConcurrentLinkedQueue<msgQueue>();
    private final eventListener listener;

    class SerialRW implements Runnable {
        /**
         * Each thread gets a fresh decoder, so no partial packet carries over when the port is
         * reopened.
         */
        slipPkts slip = new slipPkts();

        public void run() {
            byte[] data = new byte[256];

            while (!end) {
                // The short timeout keeps the loop cycling when the line is idle; a non-positive
                // count feeds nothing.
                int p = serial.read(data, data.length);
                for (int x=0; x<p; x++) {
                    int ret = slip.putByte(data[x]);
                    if (ret == 1) {
                        // The final copy lets the runnable capture it; invokeLater preserves
                        // order, so packets reach the listener in arrival order.
                        final byte[] data2 = slip.getLastPacket();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                sendEvent(data2);
                            }
                        });
                    }
                }
                // At most one outgoing message per read cycle, so a backlog drains one message per
                // loop.
                msgQueue msg = queue.poll();
                // Rechecking end drops a message polled after close began.
                if (!end && msg != null) {
                    if (msg.type == -1) {
                        // wake-up: flood the line with 0xFF bytes
                        int poc = 0;
                        while (poc < data.length) {
                            data[poc++] = (byte) 255;
                        }
                        // Sends 60 writes of 256 bytes, 15360 bytes in all, pausing 10 ms after
                        // each; reading resumes right after the last pause.
                        for (poc=60; poc>0; poc--) {
                            serial.write(data);
                            try { Thread.sleep(10); } catch (InterruptedException ex) { Logger.getLogger(serialJThr.class.getName()).log(Level.SEVERE, null, ex); }
                        }
                    } else if (msg.data != null) {
                        // A send result of -1 stops the thread and tells the listener. The port
                        // stays open until close().
                        if (slipPkts.sendXSlip(serial, msg.data) == -1) {
                            end=true;
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    sendEndEvent();
                                }
                            });
                            break;
                        }
                    }
                }
            }
            // Set on every exit, including the break, so the flag shows the thread has stopped.
            end=true;
        }
    }

    public serialXThr(eventListener l) {
        super();
        listener = l;
    }

    public boolean setSerial(String port) {
        // Stops and joins any previous thread so that at most one thread and one port are active.
        close();
        this.port = port;
        try {
            serial = new Serial();
            if(serial.open(port)) {
                serial.setBaud("115200", "8N1");
                serial.setTimeout(20, 0);
            } else {
                serial.close();
                serial = null;
            }
        } catch (Exception ex) {
            Logger.getLogger(serialThr.class.getName()).log(Level.SEVERE, null, ex);
            serial = null;
        }

        if (serial != null) {
            // Reset before start because close left it true, which would end the new loop
            // immediately.
            end=false;
            thr = new Thread(new SerialRW(), "serialXThr");
            thr.start();
        }
        // True only when the port opened and a reader thread was started.
        return serial != null;

    }

    public void close() {
        // Set first so the thread leaves its loop and the join below can return.
        end=true;
        if (serial != null) {
            // The port is closed only once its thread has left its last read or write.
            try { thr.join(); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
            serial.close();
            serial = null;
        }
    }

    public void sendMsg(int type, byte[] data) {
        queue.add(new msgQueue(type, data, null));
        synchronized(queue) {
            queue.notify();
        }
    }

    public void sendWakeUp() {
        // Type -1 with null data marks the wake-up request.
        sendMsg(-1, null);
    }

    private void sendEvent(byte[] data) {
        // Runs on the Swing event thread; packets are dropped when there is no listener.
        if (listener!=null) {
            listener.action(new msgQueue(1, data, null));
        }
    }

    private void sendEndEvent() {
        if (listener!=null) {
            listener.action(new msgQueue(-1, null, null));
        }
    }

}
