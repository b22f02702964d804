/*
 * Pairs a port number with display text and an optional remark that stays null until setRemark is
 * called. toString returns the text, so lists and labels can show it directly.
 */
package cz.evrirex.waco;

public class PortDescription {
    private int port;
    private String descr;
    private String remark;

    public PortDescription(int p, String d) {
        this.port = p;
        this.descr = d;
    }

    public void setRemark(String s) {
        remark = s;
    }

    public String getDescr() {
        return descr;
    }

    public String getRemark() {
        return remark;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return descr;
    }
}
