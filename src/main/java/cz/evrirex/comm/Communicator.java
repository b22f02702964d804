/*
 * Transport contract driven by CommThread's loop: tick, then tx for each queued packet, then rx.
 */
package cz.evrirex.comm;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class Communicator {

    public abstract void msgIn( CommMsg msg);

    public abstract void tx(Packet pkt);

    public abstract void rx(LinkedBlockingQueue outq);

    public abstract void close();

    public abstract void tick();
}
