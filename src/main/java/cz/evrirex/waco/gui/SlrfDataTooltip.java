/*
 * Base for tooltip builders that turn a whole SLRF packet, header included, into tooltip text or
 * null. Each one carries a port number set at construction.
 */
package cz.evrirex.waco.gui;

public abstract class SlrfDataTooltip {

    protected int port;

    public SlrfDataTooltip(int port) {
        this.port = port;
    }

    public final int getPort() {
        return port;
    }

    public abstract String getTooltip(byte packet[]);
}
