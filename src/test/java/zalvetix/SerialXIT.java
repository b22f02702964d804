/*
 * Starts the program, opens a WacoDevice port and walks it, checking that jtype is 2 and that a
 * thread named serialXThr serves the port.
 */
package zalvetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import device.WacoDevice;

import org.junit.jupiter.api.Test;

/** Run with only libjxSerial on the library path: the program takes cz.evrirex.Serial. */
class SerialXIT {

    @Test
    void walkRunsThroughSerialXThr() throws Exception {
        try (WacoDevice device = new WacoDevice(WacoDevice.PORT)) {
            Gui.newHome();
            mainwin w = Gui.start();
            assertEquals(2, Zalvetix.jtype);
            Gui.openPort(w, WacoDevice.PORT);
            assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("serialXThr")));
            Gui.click(Gui.button(w, "Walk device"));
            assertTrue(Gui.waitInfo(w, "OID 21[2] : 7").contains("\nOID 1 - Device name : WACO stand-in\n"));
        } finally {
            Gui.closeAll();
        }
    }
}
