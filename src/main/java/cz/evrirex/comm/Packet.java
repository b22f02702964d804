package cz.evrirex.comm;

import cz.evrirex.utils.Dump;

/**
 * Byte buffer with a write end (fill) and a separate read cursor (current). Writes past capacity
 * are dropped and set overflow instead of throwing.
 */
public class Packet {
    protected byte[] data;
    public int current; // current position in the data buffer
    public int fill; // valid data count
    public int marked;
    public boolean overflow;
    public long timestamp; // creation time

    /**
     * allocates data buffer
     *
     * @param size size of the buffer
     */
    public Packet(int size){
        data = new byte[size];
        overflow = false;
        timestamp = System.currentTimeMillis();
    }

    /**
     * Wraps the given array; fill starts at 0, so the caller must set it.
     */
    public Packet(byte[] d){
        data = d;
        overflow = false;
        timestamp = System.currentTimeMillis();
    }

    public byte[] getData() {
        return data;
    }

    public void clear(){
        fill = current = 0;
        mark();
    }

    public void mark(){
        marked = current;
    }

    public int space(){
        return data.length - fill;
    }

    public void put(byte b ){
        if( fill < data.length){
            data[fill++] = b;
        }
        else
            overflow = true;
    }

    public void put(byte[] d, int len){
        int i=0;
        while( len-- >0 ){
            put( d[i++] );
        }
    }

    public void put(Packet p){
        put( p.getData(), p.fill );
    }

    public int get(){
        if( current < fill ){
            // The mask gives 0..255, so -1 can only mean no more data.
            return data[current++] & 0xff;
        }
        return (-1);
    }

    /**
     * rewind to start of the packet
     */
    public void rewind() {
        current = 0;
    }

    /**
     * rewind to given position of the packet
     * @param o offset from the start of the packet
     */
    public void rewind(int o) {
        current = o;
    }

    /**
     * clone packet data from
     * @param offs offset of first byte
     * @param len length of the packet to be cloned
     * @return cloned packet data
     */
    public byte[] clone(int offs, int len) {
        // offs + len must not exceed the buffer length; reading is not limited to fill.
        byte[] bytes = new byte[len];
        int i=0;
        while (len-- > 0) {
            bytes[i++] =data[offs++];
        }
        return bytes;
    }


    /**
     * clone tail data from
     * @param offs offset of first byte
     * @return cloned packet data
     */
    public byte[] clone(int offs) {
        // Copies from offs up to fill. If offs > fill, the negative size throws.
        return clone(offs, fill - offs);
    }

    @Override
    public String toString() {
        // Only the first fill bytes are dumped.
        return  Dump.hexDump(data, fill);
    }
}
