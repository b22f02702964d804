/*
 * Builds an HTML tooltip that lists the NEP variables in a packet's payload. Each OID is named
 * from the OID table and its value decoded, and message types are shown by name.
 */
package cz.evrirex.waco.gui;

import cz.evrirex.nep.Otlv;
import cz.evrirex.waco.OidDescription;
import cz.evrirex.waco.OidTable;
import cz.evrirex.waco.SlrfHdr;

public class SlrfNepTooltip extends SlrfDataTooltip {

    private OidTable oidTable;
    private MsgTypeMap msgTypeMap;

    public SlrfNepTooltip(OidTable oidTable) {
        super(0);
        msgTypeMap = new MsgTypeMap();
        this.oidTable = oidTable;
    }

    @Override
    public String getTooltip(byte[] pkt) {

        StringBuffer sb = new StringBuffer(400);

        // The reader covers only the payload after the header, and the loop below reads variables
        // until getVariable returns false.
        Otlv otlv = new Otlv(pkt, SlrfHdr.SLRF_HDR_SIZE,
                pkt.length - SlrfHdr.SLRF_HDR_SIZE);

        // Only packets whose info byte has its top bit clear are decoded; the others get no
        // tooltip (null).
        if ((pkt[SlrfHdr.SLRF_INFO_OFFS] & 0x80) == 0) {
            sb.append("<html>");
            while (otlv.getVariable()) {
                OidDescription oidd = oidTable.find(otlv.oid);
                if (oidd == null) {
                    // Unknown OIDs print the Otlv's own text instead of a name.
                    sb.append(otlv);
                } else {
                    sb.append(oidd.name);
                    // An index is appended only when it is positive, for example name[2].
                    if (otlv.index > 0) {
                        sb.append("[").append(otlv.index).append("]");
                    }
                    sb.append(": ");
                    switch (otlv.oid) {
                        case Otlv.MSGTYPE: // message type
                            // Message type codes go through MsgTypeMap, which needs a Long key and
                            // falls back to the number for unknown codes.
                            sb.append(msgTypeMap.get(otlv.decodeUnsigned()));
                            break;
                        default:
                            sb.append(otlv.decode());
                            break;
                    }
                }
                sb.append("<br>");
            }
            sb.append("</html>");
            return sb.toString();
        }
        return null;
    }
}
