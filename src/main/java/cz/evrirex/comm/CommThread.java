/*
 * Runs one daemon thread that owns the active Communicator. The loop ticks the transport, then
 * applies queued commands, then lets the transport post received packets to outQueue. Its first
 * act is to hand its inbound queue to the owner as MSG_QUEUE. Until then the owner has no way to
 * send commands. Commands can replace the transport with a serial or UDP one, or fall back to the
 * dummy. An open failure is reported as MSG_NO_COMM.
 */
package cz.evrirex.comm;

import java.util.concurrent.LinkedBlockingQueue;

public class CommThread implements Runnable {
    private Thread thread;
    private Communicator comm;
    private LinkedBlockingQueue<CommMsg> inQueue;
    private LinkedBlockingQueue<CommMsg> outQueue;
    private DummyComm dummy;

    /**
     * The thread starts inside the constructor, so run may begin before the caller returns. Being
     * a daemon, it does not keep the JVM alive.
     */
    public CommThread(LinkedBlockingQueue outq) {
        outQueue = outq;
        inQueue = new LinkedBlockingQueue<CommMsg>();
        dummy = new DummyComm();
        comm = dummy;
        thread = new Thread(this, "Communicator");
        thread.setDaemon(true);
        thread.start();
    }

    private void put(CommMsg msg) {
        try {
            outQueue.put(msg);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        put(new CommMsg(CommMsg.MSG_QUEUE, inQueue));   // queue ready
        // The loop ends once the thread's interrupt flag is set. put and the transports set that
        // flag again after catching an interruption.
        while (!thread.isInterrupted()) {
            comm.tick();
            processInQueue();
            // rx waits briefly (a 10 ms sleep or read timeout), which sets the loop's pace.
            comm.rx(outQueue);
        }
    }

    private void processInQueue() {
        CommMsg msg;
        String s;
        while ((msg = inQueue.poll()) != null) {
            switch (msg.id) {
                case CommMsg.MSG_COMMUNICATOR_SER:
                case CommMsg.MSG_COMMUNICATOR_UDP:
                    // The old transport is closed before the new one is opened, even when opening
                    // the new one fails.
                    comm.close();
                    // A null device or host switches back to the dummy transport.
                    if (msg.o == null) {
                        comm = dummy;
                    } else {
                        s = (String) msg.o;
                        try {
                            if (msg.id == CommMsg.MSG_COMMUNICATOR_SER)
                                comm = new SerialComm(s);
                            else
                                comm = new UdpComm(s);
                        } catch (Exception ex) {
                            comm = dummy;
                            put(new CommMsg(CommMsg.MSG_NO_COMM, null));
                        }
                    }
                    break;
                case CommMsg.MSG_PACKET:
                    comm.tx((Packet) msg.o);
                    break;
            }
        }
    }

}
