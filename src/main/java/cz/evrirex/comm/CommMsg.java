/*
 * Message passed between the communicator thread and its owner through blocking queues; id chooses
 * how o is read.
 */
package cz.evrirex.comm;

public class CommMsg { // communication messages
    public static final int MSG_COMMUNICATOR_SER = 1;
    public static final int MSG_PACKET = 2;
    public static final int MSG_QUEUE = 3;
    public static final int MSG_NO_COMM = 4; // error message
    public static final int MSG_COMM_ERROR = 5;
    public static final int MSG_COMM_OK = 6;
    public static final int MSG_COMMUNICATOR_UDP = 7;

    public int id;
    /**
     * The payload depends on id: a Packet for MSG_PACKET, the inbound queue for MSG_QUEUE, and a
     * device or host String (or null) for the two communicator messages.
     */
    public Object o;

    public CommMsg(int id, Object o) {
        this.id = id;
        this.o = o;
    }
}
