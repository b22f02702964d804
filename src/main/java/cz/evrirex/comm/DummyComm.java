/*
 * Transport used while nothing is open. It discards outgoing packets and only sleeps in rx, so the
 * communicator loop does not spin at full speed.
 */
package cz.evrirex.comm;

import java.util.concurrent.LinkedBlockingQueue;

public class DummyComm extends Communicator {
    @Override
    public void msgIn(CommMsg msg) {
        // drop
        System.out.println("drop msg");
    }

    @Override
    public void tx(Packet pkt) {
        // drop
    }

    @Override
    public void rx(LinkedBlockingQueue outq) {
        try {
            Thread.sleep(10);
        } catch (Exception ex) {
            // Restores the interrupt flag so CommThread's loop sees it and stops.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // nothing
    }

    @Override
    public void tick() {
        // nothing
    }
}
