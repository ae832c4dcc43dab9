/*
 * Starts a small Swing window with a read-only dark text area, then starts a Server on a port
 * taken from the command line. main must set the static listenPort before it builds the frame,
 * because init reads it when it hands the port and the frame itself to the Server constructor.
 * sendMessage adds text to the end of the text area.
 */
package client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import server.Server;

public class Client extends JFrame {
  private JPanel jPanel1 = new JPanel();
  private JScrollPane jScrollPane1 = new JScrollPane();
  private JTextArea jTextArea2 = new JTextArea();
  /**
   * Shared between main and init; it stays null if a Client is built without main running first.
   */
  static Integer listenPort = null; 
  private static Log LOG = LogFactory.getLog(Client.class);
  
  public Client() {
    try {
      init();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    try {
    LOG.info("initing app");
    // A missing argument or non-numeric text throws, and the catch falls back to 80: "8080" gives
    // 8080, while "abc" or no argument gives 80.
    listenPort = new Integer(args[0]);
    }
    catch(Exception e) {
    listenPort = 80;
    }
    new Client();
  }
  private void init() throws Exception {
    jTextArea2.setBackground(new Color(16, 12, 66));
    jTextArea2.setForeground(new Color(151, 138, 255));
    jTextArea2.setBorder(BorderFactory.createLoweredBevelBorder());
    jTextArea2.setToolTipText("");
    jTextArea2.setEditable(false);
    jTextArea2.setColumns(36);
    jTextArea2.setRows(15);
    this.setTitle("Pandora's Jar");
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        close(e);
      }
    });
    jScrollPane1.getViewport().add(jTextArea2);
    jPanel1.add(jScrollPane1, null);
    this.getContentPane().add(jPanel1, BorderLayout.EAST);
    this.setVisible(true);
    setSize(415, 280);
    setResizable(false);
    validate();
    new Server(listenPort, this);
  }

  void close(WindowEvent e) {
    // Closing the window ends the whole JVM with status 1.
    System.exit(1);
  }
  
  
  /////////////////////////////////////
  
  // use sendMessage to display log output
  
  public void sendMessage(final String s) {
    jTextArea2.append(s);
  }


  
}
