package zalvetix;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Header of a closable tab: the tab's title and a small close button. The button removes its own
 * tab and tells the listener the index that the tab had, as msgQueue.type.
 */
public class ButtonTabComponent extends JPanel {

  public ButtonTabComponent(final JTabbedPane pane, final eventListener listener) {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    setOpaque(false);
    JLabel title = new JLabel() {
      @Override
      public String getText() {
        int i = pane.indexOfTabComponent(ButtonTabComponent.this);
        return i < 0 ? "" : pane.getTitleAt(i);
      }
    };
    title.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
    add(title);
    JButton close = new JButton("x");
    close.setToolTipText("Close");
    close.setMargin(new Insets(0, 3, 0, 3));
    close.setFocusable(false);
    close.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int i = pane.indexOfTabComponent(ButtonTabComponent.this);
        if (i >= 0) {
          pane.remove(i);
          listener.action(new msgQueue(i, null, null));
        }
      }
    });
    add(close);
  }
}
