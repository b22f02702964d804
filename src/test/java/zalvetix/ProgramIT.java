/*
 * Starts the program from its jar with a fresh settings home and checks what main sets up: the jar
 * location, jtype 1, the window title and icon, and the bundled type1.1.xml copied to the settings
 * folder. The second test checks that the chosen look and feel is restored at the next start.
 * closeWindows disposes every window after each test.
 */
package zalvetix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalvetix.Gui.button;
import static zalvetix.Gui.edt;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Starting the program from its jar, and its settings. */
class ProgramIT {

    @AfterEach
    void closeWindows() throws Exception {
        Gui.closeAll();
    }

    @Test
    void startCopiesTheBundledFormsAndReplacesOlderOnes() throws Exception {
        Path form = Gui.newHome().resolve(".zalvetix").resolve("type1.1.xml");
        byte[] bundled = Zalvetix.class.getResourceAsStream("/xml/type1.1.xml").readAllBytes();
        mainwin w = Gui.start();
        assertTrue(Zalvetix.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith(".jar"));
        assertEquals(1, Zalvetix.jtype);
        assertEquals("Waco configuration", w.getTitle());
        assertNotNull(w.getIconImage());
        assertArrayEquals(bundled, Files.readAllBytes(form));
        Gui.closeAll();

        // A form file marked version 0 is overwritten with the bundled copy at the next start,
        // while one marked version 2 is left as written.
        Files.writeString(form, "<device name=\"old\" version=\"0\"><form/></device>");
        Gui.start();
        assertArrayEquals(bundled, Files.readAllBytes(form));
        Gui.closeAll();

        String newer = "<device name=\"new\" version=\"2\"><form/></device>";
        Files.writeString(form, newer);
        Gui.start();
        assertEquals(newer, Files.readString(form));
    }

    @Test
    void lookAndFeelSwitchesAndIsStoredForTheNextStart() throws Exception {
        Gui.newHome();
        mainwin w = Gui.start();
        Gui.click(button(w, "Nimbus"));
        assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
        Gui.closeAll();
        // The look and feel is reset by hand, so the next check shows that the program restores
        // Nimbus by itself.
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());

        mainwin again = Gui.start();
        assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
        assertTrue(edt(() -> button(again, "Nimbus").isSelected()));
    }
}
