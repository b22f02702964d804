/*
 * Main Swing window that talks to a device over a serial port and shows its replies, either
 * printed in the Info tab or loaded into tabbed xmlform panels. "Walk device" sends repeated
 * get-next queries from the last seen oid and index, and prints each new value. "Read device"
 * first asks for a panel type and subtype, opens the matching form tab and lets that form supply
 * its own queries. A one-second Timer counts down timeout and resends the current query until
 * timeoutcount runs out. istate, reader, timeout and the last oid/index are shared by these paths
 * and reset by readEnd; forms learn the busy (1) or idle (0) state through sendEvent.
 */
package zalvetix;

import cz.evrirex.nep.Otlv;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import zalvetix.serial.serialJThr;
import zalvetix.serial.serialThr;
import zalvetix.serial.serialXThr;

import waco.wacoList;
import waco.wacodef;

public class mainwin extends JFrame {
  /**
   * Null while no port is open; setPort assigns it and portClose clears it, and readStart and the
   * button handlers check it before sending.
   */
  private serialThr port = null;

  /**
   * 0 means idle; readStart sets 1, sendTypeQuery sets 2, and readEnd returns it to 0.
   */
  private int istate    = 0;  // 1 = read, 2 = read type
  /**
   * Timer ticks left before the current query counts as unanswered; 0 stops the countdown.
   */
  private int timeout = 0;
  /**
   * Attempts left before a read times out; every received packet refills it to 3.
   */
  private int timeoutcount = 0;
  /**
   * lastOid and lastIndex hold the position of the last printed walk value; sendQuery asks for the
   * entry after it, and setValue skips entries equal to it.
   */
  private int lastIndex;
  private int lastOid;
  /**
   * Names shown beside oids by printPkt, filled from config and edited through the Waco list
   * dialog.
   */
  private final HashMap<Integer,wacodef> waco;
  /**
   * Open form tabs keyed by panel type and subtype, so createPanel selects an existing tab instead
   * of adding a second one.
   */
  private final HashMap<doubleKey,xmlform> forms;
  private final Timer timer;
  private final xmlconfig config = new xmlconfig();
  /**
   * Parallel arrays of display names and class names of the installed look and feels; both are
   * null when none are installed.
   */
  private final String[] lfnames, lfclassnames;
  private String cfname = config.getValue("Window","LookAndFeel");
  private final eventListener evt;
  /**
   * Form driving the current read; null during a device walk, which makes recvPkt and timerEvent
   * use the walk path.
   */
  private xmlform reader;
  private String lastPort = config.getValue("Window","lastPort");
  private ButtonGroup group;
  /**
   * Handed to every tab's close button, so closing a tab reaches eventTabAction.
   */
  private final eventListener tabevt;

  public mainwin () {
    String du = UIManager.getSystemLookAndFeelClassName();
    UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
    if (info.length > 0) {
      lfnames = new String[info.length];
      lfclassnames = new String[info.length];
      for (int i=0; i<info.length; ++i) {
        // With no configured look and feel, takes the installed entry whose class equals the
        // system one; if no system class name is given, the first entry is taken.
        if (cfname == null && (du == null || du.equals(info[i].getClassName()))) {
          cfname = info[i].getClassName();
        }
        lfnames[i] = info[i].getName();
        lfclassnames[i] = info[i].getClassName();
      }
    } else {
      lfnames = null;
      lfclassnames = null;
    }
    setLF(cfname);
    initComponents();
    ImageIcon ico = new ImageIcon(getClass().getResource("/Icons/led1.png"));
    setIconImage(ico.getImage());
    evt = new eventListener() {
      @Override
      public void action(msgQueue e) {
        mainwin.this.eventAction(e);
      }
    };
    tabevt = new eventListener() {
      @Override
      public void action(msgQueue e) {
        mainwin.this.eventTabAction(e);
      }
    };
    waco = new HashMap<>();
    forms = new HashMap<>();

    if (lfnames != null) {
      ActionListener ba = new ActionListener() {
       @Override
        public void actionPerformed(ActionEvent evt) {
          mainwin.this.selectLF(evt);
        }
      };
      ButtonGroup bgr = new ButtonGroup();
      for (int i=0; i<lfnames.length; ++i) {
        JRadioButtonMenuItem rb = new JRadioButtonMenuItem (lfnames[i]);
        if (cfname != null && cfname.equals(lfclassnames[i]) )
          rb.setSelected(true);
        rb.addActionListener(ba);
        bgr.add(rb);
        lfMn.add(rb);
      }
    }
    infoBt.setEnabled(false);
    readBt.setEnabled(false);

    // Ticks once a second, first tick after 100 ms; coalescing merges queued ticks, and the timer
    // only starts in readStart.
    timer = new Timer(1000,new ActionListener () {
      @Override
      public void actionPerformed(ActionEvent evt) {
        mainwin.this.timerEvent();
      }
    });
    timer.setCoalesce(true);
    timer.setInitialDelay(100);

    Dimension d = config.getInitWinSize("mainwin",null);
    if (d != null) setSize(d);
    //read config values
    config.readWacoValues(waco);
    // Oid 1 is always named "Device name", replacing any name for it read from config.
    waco.put(1, new wacodef("Device name",null) );

    // Reopens the last used port if it is still listed, which enables the buttons when it opens.
    readMnPort();
  }

//-----------------------------------------------------------------------------
  private void readMnPort () {
    // Rebuilds the Port menu from the current port list; the shared ButtonGroup keeps only one
    // port checked, and the item matching lastPort is checked and opened.
    JCheckBoxMenuItem ps = null;
    String[] ports = Zalvetix.readPorts();
    portMn.removeAll();
    group = new ButtonGroup();
    if (ports != null) {
      for (String p : ports) {
        JCheckBoxMenuItem pa = new JCheckBoxMenuItem(p);
        group.add(pa);
        if (p.equals(lastPort)) ps = pa;
        pa.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            JCheckBoxMenuItem b = (JCheckBoxMenuItem) e.getSource();
            mainwin.this.setPort(b.getText());
          }
        });
        portMn.add(pa);
      }
    }
    if (ps != null) {
      ps.setSelected(true);
      setPort(ps.getText());
    }
  }

  /**
   * Maps the clicked item's visible name back to its class name through the parallel arrays.
   */
  private void selectLF (ActionEvent evt) {
    JRadioButtonMenuItem rb = (JRadioButtonMenuItem) evt.getSource();
    if (rb == null || lfnames == null) return;
    String s = rb.getText();
    for (int i=0; i<lfnames.length; ++i) {
      if (s.equals(lfnames[i])) {
        setLF(lfclassnames[i]);
        return;
      }
    }
  }

  /**
   * A null or empty name falls back to the system look and feel; only a successful switch is
   * stored in config and applied to the window tree, and a failure leaves the current one in
   * place.
   */
  private void setLF (String name) {
    boolean ok;
//UPLATNI LF
    try {
      if (name == null || name.length() == 0)
        name = UIManager.getSystemLookAndFeelClassName();
      UIManager.setLookAndFeel(name);
      ok = true;
    } catch (ClassNotFoundException
      | InstantiationException
      | IllegalAccessException
      | UnsupportedLookAndFeelException e) { ok = false; }
    if (ok) {
    //ZAPSI DO CONFIGU
      config.setValue("Window","LookAndFeel",name,true);
      config.save();
    //UPDATE
      SwingUtilities.updateComponentTreeUI(this);
    }
  }

//-----------------------------------------------------------------------------
  private void eventTabAction (msgQueue e) {
    // Runs when a form tab closes, with e.type holding the closed tab index. The matching form is
    // removed, and higher indices shift down to stay equal to the tab positions; closing tab 2 of
    // tabs 1, 2 and 3 moves the form at 3 to 2. The loop stops right after the removal so the
    // iteration never continues over the changed map.
    boolean or = false;
    for (Map.Entry<doubleKey,xmlform> m : forms.entrySet()) {
      if (m.getValue().tabindex == e.type) {
        or = true;
        forms.remove(m.getKey());
        break;
      }
    }
    if (or) {
      for (Map.Entry<doubleKey,xmlform> m : forms.entrySet()) {
        if (m.getValue().tabindex > e.type) m.getValue().tabindex--;
      }
    }
  }

//-----------------------------------------------------------------------------
  private void eventAction (msgQueue e) {

    // Messages raised by forms: type 0 asks for the current state, type 1 starts a read with the
    // form's first query, and type 2 ends the read.
    switch (e.type) {
    //ZMENA STAVU SPOJENI
    case 0:
      int s;
      // A disabled Walk button means a read is running, so every form is told busy (1), otherwise
      // idle (0).
      if (infoBt.isEnabled()) {
        s = 0;
      } else {
        s = 1;
      }
      sendEvent(new msgQueue (s,null,null));
      break;
    //ACTIVACE FORMU
    case 1:
      if (e.obj instanceof xmlform) {
        reader = (xmlform)e.obj;
        byte[] b = reader.getQuery(1);
        if (b != null) {
          // Sends the wake-up and starts the timer before the form's first query goes out.
          readStart();
          port.sendMsg(1,b);
        }
      }
      break;
    case 2:
      readEnd();
      break;
    }
  }

//-----------------------------------------------------------------------------
  private void portClose () {
    // Also resets all read state, so forms and buttons never stay in the busy state after the port
    // goes away.
    if (port != null) {
      port.close();
      port = null;
    }
    readEnd();
  }

//-----------------------------------------------------------------------------
  private void setPort (String p) {
    // Closes any open port first. Its listener ends a read on a negative event type and passes
    // packets on only while a read runs, refilling the retry count. Zalvetix.jtype picks the port
    // class, and a port that fails to open is closed again.
    portClose();
    eventListener evs = new eventListener () {
      @Override
      public void action(msgQueue e) {
        if (e.type < 0 ) readEnd ();
        else if (istate > 0) {
          timeoutcount = 3;
          recvPkt(e.data);
        }
      }
    };
    if (Zalvetix.jtype == 1) port = new serialJThr(evs);
    else port = new serialXThr(evs);

    if (port.setSerial(p)) {
      infoBt.setEnabled(true);
      readBt.setEnabled(true);
      sendEvent(new msgQueue (0,null,null));
      // The port name is written to config only when it changes.
      if (!p.equals(lastPort)) {
        lastPort = p;
        config.setValue("Window","lastPort",p,true);
        config.save();
      }
    } else portClose();
  }

//-----------------------------------------------------------------------------
  private xmlform createPanel (int type, int subtype) {
    // Returns the existing form selected, or a new form when readForm succeeds, or null after an
    // error dialog. A new tab's index equals the tab count before adding it, so forms start at 1
    // after the Info tab at 0.
    doubleKey k = new doubleKey(type,subtype);
    xmlform f = forms.get (k);
    if (f != null) {
      tPanel.setSelectedIndex(f.tabindex);
    } else {
      f = new xmlform(evt);
      if (f.readForm(type,subtype) > 0) {
        f.tabindex = tPanel.getTabCount();
        tPanel.add(f.getPanelName(), new JScrollPane (f.getPanel()) );
        forms.put(k,f);
        tPanel.setTabComponentAt(f.tabindex,new ButtonTabComponent(tPanel,tabevt));
        tPanel.setSelectedIndex(f.tabindex);
        msgQueue ev;
        // A new form gets the current busy or idle state at once, as the other forms already have.
        if (infoBt.isEnabled())
          ev = new msgQueue (0,null,null);
        else ev = new msgQueue (1,null,null);
        f.action(ev);
      } else {
        JOptionPane.showMessageDialog(this,f.getErrMsg(),"Form Error",
          JOptionPane.ERROR_MESSAGE);
        f = null;
      }
    }
    return f;
  }

//-----------------------------------------------------------------------------
  private void showError (String msg) {
    // "Read error !" appears only during a value read (istate 1), not during a type query.
    JOptionPane.showMessageDialog(this,msg,"Error",JOptionPane.ERROR_MESSAGE);
    if (istate == 1) {
      infoTx.setText("Read error !");
    }
  }

//-----------------------------------------------------------------------------
  private void timerEvent() {
    // Each tick lowers timeout; reaching 0 uses up one attempt and, while attempts remain, resends
    // the query for the current state. After readStart (timeout 6, count 3): tick 6 drops count to
    // 2 and resends, tick 8 drops it to 1 and resends, tick 10 reaches 0 and fails, unless a reply
    // refills the count.
    boolean ok = true;
    if (timeout > 0) {
    //zite nebo TIMEOUT
      timeout--;
      if (timeout == 0) {
        timeoutcount--;
        if (timeoutcount <= 0) ok = false;
        else {
          timeout = 2;
          if (istate == 2) sendTypeQuery();
          else if (reader != null) {
            // getQuery(2) asks the form for its retry query; null from it ends the read as a
            // timeout.
            byte[] b = reader.getQuery(2);
            if (b != null) port.sendMsg(1,b);
            else ok = false;
          } else sendQuery();
        }
      }
    }
    if (!ok) {
      timer.stop();
      showError("Read timeout");
      readEnd();
      reader = null;
    }
  }

//-----------------------------------------------------------------------------
  private void sendEvent (msgQueue e) {
    // Passes the same message to every open form.
    for (Map.Entry<doubleKey,xmlform> k : forms.entrySet()) {
      k.getValue().action(e);
    }
  }

//-----------------------------------------------------------------------------
  private void readStart () {
    // Does nothing without a port. It disables both buttons and tells forms busy before the first
    // query, and the first wait is 6 ticks instead of the later 2.
    if (port != null) {
      port.sendWakeUp();
      msgQueue e = new msgQueue(1,null,null);
      infoBt.setEnabled(false);
      readBt.setEnabled(false);
      sendEvent(e);
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      istate = 1;
      timeout = 6;  //prvni timeout delsi
      timeoutcount = 3;
      timer.start();
    }
  }

//-----------------------------------------------------------------------------
  private void readEnd () {
    // The timer keeps running after this, but timeout 0 makes its ticks do nothing.
    msgQueue e = new msgQueue(0,null,null);
    timeout = 0;
    istate = 0;
    reader = null;
    infoBt.setEnabled(true);
    readBt.setEnabled(true);
  //ZRUSENI STAVU PRIJMU
    sendEvent(e);
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

//-----------------------------------------------------------------------------
  private void recvPkt (byte[] pkt) {
    // Only a packet whose first variable is an unsigned message type equal to MSG_RESPONSE is
    // handled. The rest is read by the type-query branch, the active form, or the walk branch, in
    // that order of choice.
    Otlv otlv = new Otlv (pkt,0,pkt.length);

    if (otlv.getVariable() && otlv.type == Otlv.T_UNUMBER) {
      long t = otlv.decodeUnsigned();
      if (t == Otlv.MSG_RESPONSE) {
        timeoutcount = 3;
        if (istate == 2) {
        //read type
          int p = -1, s = -1;
          // The reply must give oid 2 and then oid 3, both decoded as unsigned. A panel is opened
          // only when both are positive; otherwise the read ends.
          if (otlv.getVariable() && otlv.oid == 2 && otlv.type == Otlv.T_UNUMBER) {
            p = (int)otlv.decodeUnsigned();

            if (otlv.getVariable() && otlv.oid == 3 && otlv.type == Otlv.T_UNUMBER) {
              s = (int)otlv.decodeUnsigned();
            }
          }
          // On success the new form becomes the reader and istate moves to 1, so later replies go
          // to the form branch.
          if (p > 0 && s > 0) {
            xmlform f = createPanel(p,s);
            if (f != null) {
              reader = f;
              byte[] b = reader.getQuery(1);
              if (b != null) {
                istate = 1;
                port.sendMsg(1,b);
              } else p = -1;
            } else p = -1;
          } else p = -1;
          if (p < 0) readEnd();
        }
        else if (reader != null) {
        //use panel reader
          int p = reader.recvPkt(otlv,true);
          // A positive result asks the form for its next query through getQuery(0); 0, or a
          // missing query, ends the read, and a negative result leaves the timer to resend.
          if (p > 0) {
            byte[] b = reader.getQuery(0);
            if (b != null) port.sendMsg(1,b);
            else p = 0;
          }
          if (p == 0) {
            readEnd();
          }
        }
        else if (setValue(otlv) > 0) {
          sendQuery();
        }
      }
    }
  }

//-----------------------------------------------------------------------------
  private int setValue (Otlv otlv) {
    // Reads the remaining variables of a walk reply. Each one that differs from the last oid/index
    // is printed, handed to every form, made the new position and resets timeout to 2. The count
    // of new values is returned; a reply that only repeats the last position gives 0, which ends
    // the walk.
    int p = 0;
    while (otlv.getVariable()) {
      if (lastOid != otlv.oid || lastIndex != otlv.index) {
        lastOid = otlv.oid;
        lastIndex = otlv.index;
        timeout = 2;
        p++;
        printPkt (otlv);
        //projdi vsechny panely jestli maji danou hodnotu!!!
        for (Map.Entry<doubleKey,xmlform> k : forms.entrySet()) {
          k.getValue().recvPkt(otlv,false);
        }
      }
    }
    if (p == 0) readEnd();
    return p;
  }

//-----------------------------------------------------------------------------
  private void printPkt (Otlv otlv) {
    // Appends a line such as "OID 5[2] - name : value"; the index is shown only when above 0, and
    // the name only when waco has one.
    StringBuilder sb = new StringBuilder();
    //find name from map
    wacodef w = waco.get(otlv.oid);
    sb.append(String.format("\nOID %d", otlv.oid));
    if (otlv.index > 0) sb.append(String.format("[%d]",otlv.index));
    if (w != null) {
      sb.append(" - ");
      sb.append(w.name);
    }
    sb.append(String.format(" : %s", otlv.decode()) );
    infoTx.append(sb.toString());
  }

//-----------------------------------------------------------------------------
  /** This method is called from within the constructor to
   * initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is
   * always regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    tPanel = new JTabbedPane();
    leftPanel = new JPanel();
    jPanel1 = new JPanel();
    infoBt = new JButton();
    readBt = new JButton();
    jScrollPane1 = new JScrollPane();
    infoTx = new JTextArea();
    jMenuBar1 = new JMenuBar();
    fileMn = new JMenu();
    exitMn = new JMenuItem();
    configMn = new JMenu();
    portMn = new JMenu();
    lfMn = new JMenu();
    wacoMn = new JMenuItem();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Waco configuration");
    addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent evt) {
        formWindowClosed(evt);
      }
    });

    leftPanel.setLayout(new GridBagLayout());

    jPanel1.setBorder(BorderFactory.createTitledBorder(""));
    jPanel1.setLayout(new GridLayout(1, 1, 2, 2));

    infoBt.setText("Walk device");
    infoBt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        infoBtActionPerformed(evt);
      }
    });
    jPanel1.add(infoBt);

    readBt.setText("Read device");
    readBt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        readBtActionPerformed(evt);
      }
    });
    jPanel1.add(readBt);

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.LINE_START;
    leftPanel.add(jPanel1, gridBagConstraints);

    infoTx.setEditable(false);
    infoTx.setColumns(40);
    infoTx.setRows(5);
    jScrollPane1.setViewportView(infoTx);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(2, 2, 2, 2);
    leftPanel.add(jScrollPane1, gridBagConstraints);

    tPanel.addTab("Info", leftPanel);

    getContentPane().add(tPanel, BorderLayout.CENTER);

    fileMn.setText("File");

    exitMn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_MASK));
    exitMn.setText("Exit");
    exitMn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        exitMnActionPerformed(evt);
      }
    });
    fileMn.add(exitMn);

    jMenuBar1.add(fileMn);

    configMn.setText("Config");

    portMn.setText("Port");
    portMn.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        portMnItemStateChanged(evt);
      }
    });
    configMn.add(portMn);

    lfMn.setText("Look and Feel");
    configMn.add(lfMn);

    wacoMn.setText("Waco list");
    wacoMn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        wacoMnActionPerformed(evt);
      }
    });
    configMn.add(wacoMn);

    jMenuBar1.add(configMn);

    setJMenuBar(jMenuBar1);

    pack();
  }// </editor-fold>//GEN-END:initComponents

  private void wacoMnActionPerformed(ActionEvent evt) {
    // The dialog works on the same config and waco map, so name changes show in later walks.
    new wacoList(this, config, waco);
  }

  private void exitMnActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exitMnActionPerformed
    dispose();
  }//GEN-LAST:event_exitMnActionPerformed

  private void formWindowClosed(WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
    // Stops the timer before closing the port, so no late tick resends on a closed port, then
    // saves the window size and config.
    timer.stop();
    portClose();
    config.saveInitWinSize("mainwin",this,null);
    config.save();
  }//GEN-LAST:event_formWindowClosed

  private void infoBtActionPerformed(ActionEvent evt) {//GEN-FIRST:event_infoBtActionPerformed
    // Clears the text, starts the walk at oid 0 and index 0, and sends the first get-next query.
    if (port != null) {
      readStart();
      infoTx.setText("Reading ...");
      lastOid = 0; lastIndex = 0;
      sendQuery();
    }
  }//GEN-LAST:event_infoBtActionPerformed

  private void sendTypeQuery () {
    // Builds a GET with null values for oid 2 (panel type) and oid 3 (subtype) in a 100-byte
    // scratch buffer and sends only the used length. istate 2 makes recvPkt treat the reply as the
    // type answer.
    byte[] b = new byte[100];
  //REQUEST TYPE oid[0]
    Otlv otlv = new Otlv (b,0,b.length);
    otlv.putUnsigned(Otlv.MSGTYPE, Otlv.MSG_GET);
    otlv.putNull(2); //panel type
    otlv.putNull(3); //panel subtype
    byte[] r = new byte [otlv.length()];
    System.arraycopy(b,0,r,0,r.length);
    istate = 2;
    port.sendMsg(1,r);
  }

  private void readBtActionPerformed(ActionEvent evt) {//GEN-FIRST:event_readBtActionPerformed
    if (port != null) {
      readStart();
      sendTypeQuery();
    }
  }//GEN-LAST:event_readBtActionPerformed

  private void portMnItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_portMnItemStateChanged
    if (evt.getStateChange() == ItemEvent.SELECTED) readMnPort();
  }//GEN-LAST:event_portMnItemStateChanged

//-----------------------------------------------------------------------------
  private void sendQuery () {
    // Builds a GET_NEXT from the last oid and index in a 100-byte scratch buffer and sends only
    // the encoded length.
    byte[] b = new byte[100];
  //REQUEST oid[0]
    Otlv otlv = new Otlv (b,0,b.length);
    otlv.putUnsigned(Otlv.MSGTYPE, Otlv.MSG_GETNEXT);
    otlv.putNull(lastOid,lastIndex);
    byte[] r = new byte [otlv.length()];
    System.arraycopy(b,0,r,0,r.length);
    port.sendMsg(1,r);
  }

//-----------------------------------------------------------------------------
  class PortAction extends AbstractAction {
    final private String port;
    PortAction (String p) {
      super (p);
      port = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      mainwin.this.setPort(port);
    }
  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JMenu configMn;
  private JMenuItem exitMn;
  private JMenu fileMn;
  private JButton infoBt;
  private JTextArea infoTx;
  private JMenuBar jMenuBar1;
  private JPanel jPanel1;
  private JScrollPane jScrollPane1;
  private JPanel leftPanel;
  private JMenu lfMn;
  private JMenu portMn;
  private JButton readBt;
  private JTabbedPane tPanel;
  private JMenuItem wacoMn;
  // End of variables declaration//GEN-END:variables
}
