package zalvetix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Zalvetix {

    /**
     * Set by testLib: 0 means no serial library could be created, 1 means cz.lorlelix, 2 means
     * cz.evrirex.
     */
    public static int jtype=0;

    /**
     * Tries each library's Serial constructor and swallows any exception. A failure leaves jtype
     * unchanged, so if both fail it keeps whatever value it had before.
     */
    static public int testLib() {
        cz.lorlelix.Serial xs=null;
        try {
           xs=new cz.lorlelix.Serial();
           jtype=1;
        } catch (Exception e) {}
        // cz.evrirex is tried only when cz.lorlelix failed, so lorlelix wins when both work.
        if (xs==null) {
            try {
               new cz.evrirex.Serial();
               jtype=2;
            } catch (Exception e) {}
        }
        return jtype;
    }

    /**
     * Returns null when jtype is 0 or when enumeration throws, and logs the exception. Each call
     * creates a new Serial instance.
     */
    static public String[] readPorts() {
        String[] l = null;
        if (jtype==1) {
            try {
                cz.lorlelix.Serial xs = new cz.lorlelix.Serial();

                l=xs.commEnumPorts();
                jtype=1;
            } catch (Exception ex) {
                Logger.getLogger(Zalvetix.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (jtype==2) {
            try {
                cz.evrirex.Serial xjs = new cz.evrirex.Serial();
                l=xjs.commEnumPorts();
                jtype=2;
            } catch (Exception ex) {
                Logger.getLogger(Zalvetix.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return l;
    }

    private static void readDefXml() {
        ArrayList<String> files = new ArrayList<>();

        // 1. JAR obsah
        
        CodeSource src = Zalvetix.class.getProtectionDomain().getCodeSource();
        if (src != null) {
            URL jar = src.getLocation();
            try {
                ZipInputStream zip = new ZipInputStream( jar.openStream());
                while(true) {
                    ZipEntry e = zip.getNextEntry();
                    if (e == null) {
                        break;
                    }
                    String name = e.getName();
                    if (name.startsWith("xml/") && name.endsWith(".xml")) {
                        // Strips the four-character "xml/" prefix, so "xml/ports.xml" is stored as
                        // "ports.xml".
                        name=name.substring(4);
                        files.add(name);
                    }
                }        
                zip.close();
            } catch (IOException ex) {
                Logger.getLogger(Zalvetix.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
        
        // 2.Kopirovani

        String cpath=xmlconfig.getPath(null);

        byte[] buffer = new byte[1024];
        for (String fi: files) {
            String fn=String.format("%s%s%s",cpath,File.separator,fi);

            // j holds the local file's version and m the bundled one. Both start at 0, so an
            // exception before m is assigned leaves the local file in place unless j is negative.
            int m,j;
            m=0; j=0;
            File tf= new File(fn);
            if (tf.isFile()) {
                try {
                    InputStream in = new FileInputStream(tf);
                    j=xmlconfig.getVersion(in);
                    in.close();

                    in = Zalvetix.class.getResourceAsStream("/xml/"+fi);
                    m=xmlconfig.getVersion(in);
                    in.close();
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(Zalvetix.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(Zalvetix.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Copies when the file is missing or the local version is lower. For example, local 3
            // and bundled 4 overwrites the file, while 4 and 4 keeps it.
            if (!tf.isFile() || j<m) {

                try (OutputStream ou = new FileOutputStream(tf);
                     InputStream in = Zalvetix.class.getResourceAsStream("/xml/"+fi)) {

                    int bytesRead;
                    while((bytesRead = in.read(buffer)) != -1) {
                       ou.write(buffer, 0, bytesRead);
                    }
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(Zalvetix.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(Zalvetix.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }


    /**
     * readDefXml runs first so the files are in place before mainwin is created, and testLib sets
     * jtype before any port listing.
     */
    static public void main(String[] args) {

        readDefXml();
        testLib();
        mainwin w = new mainwin();
        w.setVisible(true);

    }

}
