/*
 * Turns a trace payload into an HTML list with one line per 5-byte record: a 4-byte RF address as
 * text, then the record's fifth byte as a number.
 */
package cz.evrirex.waco.gui;

import cz.evrirex.waco.RfAddress;
import cz.evrirex.waco.SlrfHdr;

public class SlrfTraceTooltip extends SlrfDataTooltip {

    public SlrfTraceTooltip() {
        super(0);
    }

    @Override
    public String getTooltip(byte[] pkt) {

        StringBuffer sb = new StringBuffer(200);

        sb.append("<html>");
        // Example: a 21-byte packet gives records at offsets 11 and 16. The fifth byte prints
        // signed, from -128 to 127.
        for (int i = SlrfHdr.SLRF_HDR_SIZE; i < pkt.length; i += 5) {
            sb.append(RfAddress.toText(RfAddress.fromByte(pkt, i)));
            sb.append(String.format(" %d<br>", pkt[i + 4]));
        }
        sb.append("</html>");
        return sb.toString();
    }

}
