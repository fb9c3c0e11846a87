/*
 * Edits the configured server port. A port of zero or less starts as a blank field. Each edit
 * parses the text and stores it, with blank stored as 0. Text that does not parse is logged and
 * does not change the config.
 */
package com.jallarix.FreddyRender.Client;

import com.jallarix.FreddyRender.Configuration;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ServerPortTextField extends JTextField implements DocumentListener {
	private Configuration config = null;
	private ClientGUI gui = null;

	public ServerPortTextField(Configuration config, ClientGUI gui) {
		super();

		this.config = config;
		this.gui = gui;

		Integer port = this.config.GetServerPort();
		if (port > 0) {
			this.setText(String.valueOf(port));
		} else {
			this.setText("");
		}

		this.getDocument().addDocumentListener(this);
	}

	public void changedUpdate(DocumentEvent e) {
		this.OnChange(e);
	}

	public void removeUpdate(DocumentEvent e) {
		this.OnChange(e);
	}

	public void insertUpdate(DocumentEvent e) {
		this.OnChange(e);
	}

	public void OnChange(DocumentEvent e) {
		String portStr = this.getText();
		Integer port;

		try {
			if (portStr.isEmpty()) {
				// Zero stands for blank, which is how the constructor shows a port that is not
				// positive.
				port = 0;
				this.gui.Log("New Port: Empty");
			} else {
				port = Integer.valueOf(portStr);
				this.gui.Log("New Port: " + portStr);
			}

			this.config.SetServerPort(port);
		} catch (Exception excep) {
			this.gui.Log("Error trying to change port to \"" + portStr + "\": " + excep.getMessage());
		}
	}
}
