/*
 * Polls a radio gateway and tracks whether it answers. tick counts ticks up to timeout, then
 * sendReq queues a MSG_SET request on outQueue. pktIn treats any reply as proof the gateway is
 * ONLINE, resets the unanswered-request counter, and reads the device name, channel, group and
 * address. After more than three requests without a reply, the gateway is marked OFFLINE and its
 * learned fields are cleared. Requests go out only once outQueue has been set.
 */
package cz.evrirex.comm;

import cz.evrirex.nep.Otlv;
import cz.evrirex.waco.RfAddress;
import cz.evrirex.waco.TidCache;

import java.util.concurrent.LinkedBlockingQueue;

public class Gateway {
    /**
     * Number of tick calls between polls.
     */
    public int timeout = 5;
    private int timerTick;
    private int sendCounter;
    private int onlineStatus;
    public static final int UNKNOWN = 0;
    public static final int ONLINE = 1;
    public static final int OFFLINE = 2;
    private int promiscuous = 1;
    public int channel;
    public String device;
    public int rfa;
    public int rfgroup;
    public LinkedBlockingQueue<CommMsg> outQueue;
    /**
     * The cache ages on every tick, whether or not a request goes out.
     */
    public TidCache cache = new TidCache(100,10);
    private boolean differentChannel;

    public void tick(){
        cache.tick();
        // timerTick is reset only in sendReq. If outQueue is null, every later tick tries again.
        if (++timerTick >= timeout)
            tickProcessing();
    }

    private void clear(){
        device = null;
        rfa = 0;
        differentChannel = true;
    }

    /**
     * Forgets the learned state and polls at once instead of waiting for the timer.
     */
    public void changed(){
        onlineStatus = UNKNOWN;
        clear();
        tickProcessing();

    }

    public void push(){
        tickProcessing();
    }

    public void pktIn(Otlv otlv){
        sendCounter = 0;
        onlineStatus = ONLINE;
        // Walks all variables in the reply. Any oid not handled here is skipped.
        while( otlv.getVariable() ){
            switch(otlv.oid){
                case 1: // device
                    device = otlv.decodeString();
                    break;
                case 110: // rf channel
                    // A reply with a different channel marks the next request to set the
                    // configured channel. A matching one makes it only query field 110.
                    differentChannel = ((int)otlv.decodeInteger() != channel);
                    break;
                case 114: // rf group
                    rfgroup = (int)otlv.decodeInteger();
                    break;

                case 118: // rf source address
                    rfa = RfAddress.fromByte(otlv.data, 0);
                    break;
            }
        }
    }

    private void tickProcessing(){
        if( outQueue != null ) sendReq();
    }

    private void sendReq() {
        timerTick = 0;
        sendCounter++;
        // Example: requests 1, 2 and 3 go unanswered; the fourth raises sendCounter to 4, marks
        // OFFLINE and clears, yet it is still sent.
        if( sendCounter > 3 ){
            onlineStatus = OFFLINE;
            clear();
        }

        Packet pkt = new Packet(1000);
        Otlv otlv = new Otlv(pkt.getData(), 0,1000);
        otlv.putUnsigned(Otlv.MSGTYPE, Otlv.MSG_SET);
        // Asks for the channel to be set only when needed; otherwise sends a null value to read it
        // back.
        if (differentChannel)
            otlv.putUnsigned(110, 1,channel);
        else
            otlv.putNull(110,1);
        
        otlv.putUnsigned(121, 1, promiscuous);
        otlv.putUnsigned(114, 1, rfgroup);
        otlv.putUnsigned(111, 1, 0);
        otlv.putNull(1);
        otlv.putNull(4);
        otlv.putNull(118, 1);
        // fill must match the encoded length, because transports send exactly fill bytes.
        pkt.fill = otlv.length();
        outQueue.add( new CommMsg(CommMsg.MSG_PACKET, pkt));
    }

    public int online() {
        return onlineStatus;
    }

    public String getToolTip(){
        StringBuilder sb = new StringBuilder(200);
        sb.append("<html>");
        sb.append("Device: ");
        // Before any reply, device is null and is shown as "null".
        sb.append(device);
        sb.append("<br>RF Address: ");
        sb.append(RfAddress.toText(rfa));
        sb.append("<br>Channel: ");
        sb.append(channel);
        sb.append("<br>Group: ");
        sb.append(rfgroup);
        sb.append("</html>");

        return sb.toString();
    }


    /**
     * set gateway config data
     * @param chan channel
     * @param grp  group
     */
    public void setConfig( int chan, int grp ){
        channel = chan;
        rfgroup = grp;
        // Forces the next request to push the new channel to the gateway.
        differentChannel = true;
    }
}
