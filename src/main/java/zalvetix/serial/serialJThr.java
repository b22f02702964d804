/*
 * Runs one background thread per open serial port, opened at 115200 baud 8N1. The thread loops on
 * reading bytes into a SLIP decoder and posts each finished packet to the listener on the Swing
 * event thread as a type 1 msgQueue. It takes at most one queued message per loop: type -1 sends a
 * burst of 0xFF bytes as a wake-up, and any other message with data is sent SLIP-framed. Callers
 * on any thread queue work through sendMsg and sendWakeUp. The volatile end flag stops the loop,
 * and a failed send also stops it and posts a type -1 event. The queue is never cleared, so
 * messages queued while no port is open wait for the next thread.
 */
package zalvetix.serial;

import cz.lorlelix.Serial;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import zalvetix.eventListener;
import zalvetix.msgQueue;
import zalvetix.slipPkts;

public class serialJThr implements serialThr {
    /**
     * Null whenever no port is open; close uses this to decide whether there is a thread to join.
     */
    private Serial serial;
    public int lastIndex;
    public int lastOid;
    private String port;
    /**
     * Written by caller threads and by the reader thread itself; volatile so each sees the other's
     * writes.
     */
    private volatile boolean end=false;
    private Thread thr;
    private final ConcurrentLinkedQueue<msgQueue> queue = new ConcurrentLinkedQueue<msgQueue>();
    private final eventListener listener;

    class SerialRW implements Runnable {
        /**
         * A new decoder comes with each thread, so a reopened port starts decoding without
         * leftover partial packet state.
         */
        slipPkts slip = new slipPkts();

        public void run() {
            // This buffer serves both for reads and for the wake-up fill; only the first p bytes
            // of each read are decoded, so leftover 0xFF bytes are never fed in.
            byte[] data = new byte[256];

            while (!end) {
                // With the short read timeout the loop keeps cycling on an idle line; a count of
                // zero or less feeds nothing.
                int p = serial.read(data, data.length);
                for (int x=0; x<p; x++) {
                    int ret = slip.putByte(data[x]);
                    if (ret == 1) {
                        // Copied into a final local for the runnable; invokeLater runs tasks in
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
                msgQueue msg = queue.poll();
                // A message taken after end was set is dropped rather than written to a port being
                // closed.
                if (!end && msg != null) {
                    if (msg.type == -1) {
                        // wake-up: flood the line with 0xFF bytes
                        int poc = 0;
                        while (poc < data.length) {
                            data[poc++] = (byte) 255;
                        }
                        // 60 writes of 256 bytes, 15360 bytes in all, with at least 600 ms of
                        // pauses, followed by 100 ms more before reading resumes.
                        for (poc=60; poc>0; poc--) {
                            serial.write(data);
                            try { Thread.sleep(10); } catch (InterruptedException ex) { Logger.getLogger(serialJThr.class.getName()).log(Level.SEVERE, null, ex); }
                        }          
                        try { Thread.sleep(100); } catch (InterruptedException ex) { Logger.getLogger(serialJThr.class.getName()).log(Level.SEVERE, null, ex); }
                    } else if (msg.data != null) {
                        // A send result of -1 stops the thread and tells the listener, but the port
                        // stays open until close().
                        if (slipPkts.sendJSlip(serial, msg.data) == -1) {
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
            // Set on every exit path so the flag reflects a stopped thread.
            end=true;
        }
    }

    public serialJThr(eventListener l) {
        super();
        listener = l;
    }

    /**
     * Closes any earlier port first, which sets end and waits for an old thread to stop after its
     * current read, or after a wake-up it is sending.
     * Returns false and starts no thread if the open fails or throws.
     */
    public boolean setSerial(String port) {
        close();
        this.port = port;
        try {
            serial = new Serial();
            if(serial.open(port)) {
                serial.setBaud("115200", "8N1");
                serial.setTimeout(20, 0);
            } else {
                // The handle is closed even when open failed, before it is dropped.
                serial.close();
                serial = null;
            }
        } catch (Exception ex) {
            Logger.getLogger(serialThr.class.getName()).log(Level.SEVERE, null, ex);
            serial = null;
        }

        if (serial != null) {
            // Must be reset before start: close just set it, and the new thread would otherwise
            // exit at once.
            end=false;
            thr = new Thread(new SerialRW(), "serialJThr");
            thr.start();
        }
        return serial != null;

    }

    public void close() {
        // Set before the join so the thread leaves its loop and the join can return.
        end=true;
        if (serial != null) {
            // The port is closed only once its thread has left its last read or write.
            try { thr.join(); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
            serial.close();
            serial = null;
        }
    }

    public void sendMsg(int type, byte[] data) {
        // Callable from any thread; the message waits until the reader polls it.
        queue.add(new msgQueue(type, data, null));
        synchronized(queue) {
            queue.notify();
        }
    }

    public void sendWakeUp() {
        // Type -1 with no data is what the reader treats as a wake-up.
        sendMsg(-1, null);
    }

    /**
     * Runs on the Swing event thread; with no listener the packet is dropped.
     */
    private void sendEvent(byte[] data) {
        if (listener!=null) {
            listener.action(new msgQueue(1, data, null));
        }
    }

    /**
     * Tells the listener with a type -1 event that the thread has stopped after a failed send.
     */
    private void sendEndEvent() {
        if (listener!=null) {
            listener.action(new msgQueue(-1, null, null));
        }
    }

}
