/*
 * Checks that xmlconfig saves a value, a dialog size and WACO oid names, and that a new xmlconfig
 * reads them back. It also checks that the settings file is not held open after the saves. Later
 * saves replace earlier ones: the second lastPort wins, and the oid removed between the two
 * saveWacoValues calls does not come back.
 */
package zalvetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Canvas;
import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import waco.wacodef;

/** The program's settings file. */
class xmlconfigTest {

    /** Whether this process still holds the file open. */
    private static boolean isOpen(Path file) throws IOException {
        // On Linux, each entry in /proc/self/fd is a symbolic link from an open descriptor to its
        // target.
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    // A descriptor can close between the listing and the link read; such an entry
                    // counts as not this file.
                    return false; // closed meanwhile
                }
            });
        }
    }

    @Test
    void valuesWindowSizesAndOidNamesAreSavedAndReadBack(@TempDir Path home) throws IOException {
        // Setting user.home before constructing xmlconfig puts the file under the temp directory,
        // at .zalvetix/zalvetix.xml as checked below.
        System.setProperty("user.home", home.toString());
        xmlconfig c = new xmlconfig();
        c.setValue("Window", "lastPort", "/dev/ttyS1", true);
        c.setValue("Window", "lastPort", "/dev/ttyS2", true);
        Canvas dialog = new Canvas();
        dialog.setSize(300, 200);
        // A bare Canvas gives a 300 by 200 size without opening a window.
        c.saveInitWinSize("dlg", dialog, null);
        HashMap<Integer, wacodef> names = new HashMap<>();
        names.put(5, new wacodef("Period", "seconds"));
        names.put(7, new wacodef("Name", null));
        c.saveWacoValues(names);
        // With oid 7 removed and the map saved again, the read count of 1 shows that the second
        // save replaced the list.
        names.remove(7);
        c.saveWacoValues(names);
        assertFalse(isOpen(home.resolve(".zalvetix").resolve("zalvetix.xml")));

        xmlconfig d = new xmlconfig();
        assertEquals("/dev/ttyS2", d.getValue("Window", "lastPort"));
        // A key that was never set reads as an empty string, while an unsaved window size reads as
        // null.
        assertEquals("", d.getValue("Window", "LookAndFeel"));
        assertEquals(new Dimension(300, 200), d.getInitWinSize("dlg", null));
        assertNull(d.getInitWinSize("mainwin", null));
        HashMap<Integer, wacodef> read = new HashMap<>();
        // readWacoValues fills the given map and returns how many entries it read.
        assertEquals(1, d.readWacoValues(read));
        assertEquals("Period", read.get(5).name);
        assertEquals("seconds", read.get(5).descr);
    }
}
