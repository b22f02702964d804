/*
 * Exercises a few library pieces from the console: fills a 1000-byte Packet with 300 bytes and
 * hex-dumps it, parses an RF address from text, and looks up port descriptions in a PortsTable by
 * number.
 */
package Test;

import cz.evrirex.comm.Packet;
import cz.evrirex.waco.PortDescription;
import cz.evrirex.waco.PortsTable;
import cz.evrirex.waco.RfAddress;

public class Main {


    public static void main(String[] args) {
        Packet p = new Packet(1000);
        // Writes bytes 0 to 255 and then 0 to 43 again, because i&0xff wraps after 255.
        for(int i=0; i<300; i++){
            byte bt = (byte) (i&0xff);
            p.put(bt);
        }
        System.out.println("Packet");
        System.out.println(p);
        int addr = -2;
        // If fromText throws, addr keeps its starting value -2 and the catch block prints it.
        try {
            addr = RfAddress.fromText("g1");
            System.out.println("addr = "+addr);
        } catch (Exception ex) {
            System.out.println("After exception addr="+addr);
        }

        PortsTable pt = new PortsTable();
        pt.add( new PortDescription(34,"SISA") );
        pt.add( new PortDescription(31,"SLIP") );

        PortDescription pd;
        pd = pt.find(33);
        // Port 33 was never added, so this line prints "?" whenever find returns null.
        System.out.println( (pd==null?"?" : pd.getDescr()) );
        pd = pt.find(34);
        System.out.println( pd.getDescr() );
    }

}
