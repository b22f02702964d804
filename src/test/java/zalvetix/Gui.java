package zalvetix;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Starts the program in a test and works its windows as a user would. */
final class Gui {
    private Gui() {}

    /** Gives the program a new, empty settings folder. */
    static Path newHome() throws Exception {
        Path home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        return home;
    }

    /** Starts the program through its main and returns its window. */
    static mainwin start() throws Exception {
        Zalvetix.main(new String[0]);
        return waitFor("the main window", () -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof mainwin && f.isShowing()) return (mainwin) f;
            }
            return null;
        });
    }

    /** Disposes every window, as the program's close does. */
    static void closeAll() throws Exception {
        for (Window w : Window.getWindows()) {
            if (w.isDisplayable()) SwingUtilities.invokeLater(w::dispose);
        }
        edt(() -> null);
        edt(() -> null); // the windowClosed events that dispose posted
    }

    static <T> T edt(Supplier<T> s) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> r.set(s.get()));
        return r.get();
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits up to 30 s for a value that is neither null nor false. */
    static <T> T waitFor(String what, Supplier<T> s) throws Exception {
        for (int i = 0; i < 600; i++) {
            T t = edt(s);
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        return fail("no " + what);
    }

    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> p) {
        if (type.isInstance(root) && p.test(type.cast(root))) return type.cast(root);
        Component[] children = new Component[0];
        if (root instanceof JMenu) children = ((JMenu) root).getMenuComponents();
        else if (root instanceof Container) children = ((Container) root).getComponents();
        for (Component c : children) {
            T t = find(c, type, p);
            if (t != null) return t;
        }
        return null;
    }

    /** A button or menu item by its text. */
    static AbstractButton button(Component root, String text) {
        AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
        assertNotNull(b, text);
        return b;
    }

    /** Clicks as a user does; a modal dialog that the click opens stays open. */
    static void click(AbstractButton b) throws Exception {
        SwingUtilities.invokeLater(b::doClick);
        edt(() -> null);
    }

    /** Waits for the Info text to hold the given text and the read to end. */
    static String waitInfo(mainwin w, String text) throws Exception {
        AbstractButton walk = button(w, "Walk device");
        for (int i = 0; i < 600; i++) {
            String info = edt(() -> walk.isEnabled() ? text(w) : "");
            if (info.contains(text)) return info;
            Thread.sleep(50);
        }
        return fail("no " + text + " in:\n" + edt(() -> text(w)));
    }

    private static String text(Component w) {
        return find(w, JTextArea.class, x -> true).getText();
    }

    static JDialog dialog(String title) throws Exception {
        return waitFor("dialog " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            return null;
        });
    }

    /** The message of a JOptionPane dialog, which is then closed. */
    static String message(JDialog d) throws Exception {
        String m = edt(() -> String.valueOf(find(d, JOptionPane.class, x -> true).getMessage()));
        SwingUtilities.invokeLater(d::dispose);
        return m;
    }

    /** Opens the serial port from the Config > Port menu. */
    static void openPort(mainwin w, String port) throws Exception {
        click(button(w, port));
        waitFor("an open port", () -> button(w, "Walk device").isEnabled());
    }
}
