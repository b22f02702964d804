package cz.evrirex.comm;

public class Wor {
    private RfPacket rfPkt;
    /**
     * Random start in 0..126; updateTid then keeps tid within 0..127.
     */
    private int tid = (int)( Math.random() * 127.0);

    private void updateTid(){
        tid++;
        if( tid >= 128)
            tid = 0;
    }

    /**
     * get packet with wor to parameter
     * @param rfa  RF address
     * @param bt   data byte
     * @return packet for the gateway with wor parameter
     */
    public Packet getPacket(int rfa, byte bt ){
        // tid advances before each packet, so consecutive packets carry different tids.
        updateTid();
        rfPkt = new RfPacket();                                                     // first, create rf packet
        rfPkt.setHeader(rfa, 7, tid);
        rfPkt.put(bt);
        // Wrapped in a 1000-byte gateway packet with a 3000 ms WOR interval on RF port 7.
        return rfPkt.getGwPacket(1000,3000);                                          // then pack it in gateway package
    }

    /**
     * get packet with wor without data
     * @param rfa  RF address
     * @return packet for the gateway with wor parameter
     */
    public Packet getPacket(int rfa ){
        updateTid();
        rfPkt = new RfPacket();                                                     // first, create rf packet
        rfPkt.setHeader(rfa, 7, tid);
        return rfPkt.getGwPacket(1000,3000);                                          // then pack it in gateway package
    }


}
