/*
 * Uses a small XmlFile subclass that fills doc in buildDocument and reads its fields back from doc
 * in readDocument. One object saves to a temporary file and a fresh object loads from it. Load
 * must still succeed on a well-formed file with a bad number. It must fail on broken XML and on a
 * missing file.
 */
package cz.evrirex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** Saving and loading a subclass's document. */
class XmlFileTest {

    static class Station extends XmlFile {
        String name;
        int channel;

        Station(File f) {
            super(f);
        }

        @Override
        public void buildDocument() {
            Element root = doc.createElement("station");
            root.setAttribute("channel", Integer.toString(channel));
            Element n = doc.createElement("name");
            n.setTextContent(name);
            root.appendChild(n);
            doc.appendChild(root);
        }

        @Override
        public void readDocument() {
            Element root = doc.getDocumentElement();
            name = getNodeString(root, "name");
            // -1 is the fallback, and it is what the channel gets when the attribute does not
            // parse.
            channel = getInt(root.getAttributes().getNamedItem("channel"), -1);
        }
    }

    @Test
    void aDocumentIsSavedAndLoadedBack(@TempDir Path dir) throws Exception {
        File f = dir.resolve("station.xml").toFile();
        Station s = new Station(f);
        // The non-ASCII character checks that text keeps its encoding through save and load.
        s.name = "Br\u00e1na";
        s.channel = 7;
        assertTrue(s.save());

        Station back = new Station(f);
        assertTrue(back.load());
        assertEquals("Br\u00e1na", back.name);
        assertEquals(7, back.channel);

        Files.writeString(f.toPath(), "<station channel=\"x\"><name/></station>");
        // A well-formed file with a bad number still loads, and the channel falls back to -1.
        assertTrue(back.load());
        assertEquals(-1, back.channel);
        Files.writeString(f.toPath(), "<station");
        // Broken XML and a missing file both make load return false.
        assertFalse(back.load());
        assertFalse(new Station(dir.resolve("none.xml").toFile()).load());
    }
}
