/*
 * Shows a dialog that asks for a PIN and keeps it as a char array. The constructor builds the
 * layout, centres the window on screen and shows it right away. Pressing Enter in the field or
 * clicking OK copies the password into m_PW and hides the dialog, after which getPW returns it.
 * For a modal dialog the constructor blocks until that happens.
 */
package de.norrivia.client.intern;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

import de.norrivia.client.NorriviaCOALA;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PINEingabe extends JDialog {
	
	public PINEingabe(Frame frame, String title, boolean modal) {
  	    super(frame, title, modal);
        try {
            jbInit();
            pack();
            // Needs the size from pack; e.g. a 1920-pixel-wide screen and a 400-wide dialog give x
            // = 960 - 200 = 760.
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation(screenSize.width / 2 - getWidth() / 2,
                        screenSize.height / 2 - getHeight() / 2);
            setVisible(true);
        }
        catch(Exception e) {
	          // Build failures are printed only in debug mode; the constructor still returns
	          // normally.
	          if(NorriviaCOALA.m_DEBUG_ON)
	            e.printStackTrace();
        }
  }

  public PINEingabe() {
    // Non-modal, so this returns at once and getPW stays null until the user confirms.
    this(null, "", false);
  }
	
  public char[] getPW(){
    // Returns the stored array itself, not a copy.
    return m_PW;
  }

	JPanel panel1 = new JPanel();
	XYLayout xYLayout1 = new XYLayout();
	JPasswordField jfldPW = new JPasswordField(10);
	JLabel jlblUeberschrift = new JLabel();
	
	char[] m_PW;
	JButton jButton1 = new JButton();

	void jbInit() throws Exception {
		panel1.setLayout(xYLayout1);
		panel1.setBackground(Color.lightGray);
		panel1.setForeground(new Color(67, 122, 83));
		panel1.setMaximumSize(new Dimension(315, 149));
		jfldPW.setEchoChar('#');
		jfldPW.addActionListener(new ActionListener(){
									public void actionPerformed(ActionEvent e){
										JPasswordField input = (JPasswordField)e.getSource();
										m_PW = input.getPassword();
										setVisible(false);
									}
								});				
		jlblUeberschrift.setBackground(Color.lightGray);
		jlblUeberschrift.setFont(new Font("Dialog", Font.BOLD, 12));
		jlblUeberschrift.setForeground(new Color(67, 122, 83));
		jlblUeberschrift.setText("Bitte PIN eingeben:");
		jButton1.setText("OK");
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton1_actionPerformed(e);
			}
		});
		getContentPane().add(panel1);			
		panel1.add(jfldPW,      new XYConstraints(163, 9, 171, 23));
		panel1.add(jlblUeberschrift, new XYConstraints(9, 8, 151, 21));		
		panel1.add(jButton1, new XYConstraints(162, 42, 54, 29));
		
		
		toFront();
  }

	void jButton1_actionPerformed(ActionEvent e) {
		m_PW = jfldPW.getPassword();
		setVisible(false);	
	}
}
