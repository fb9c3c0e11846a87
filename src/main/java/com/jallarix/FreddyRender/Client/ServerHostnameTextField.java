/*
 * Keeps the configured server hostname equal to this field's text: the field starts with the
 * config value, and every insert, removal or attribute change writes the whole text back through
 * SetServerHostname.
 */
package com.jallarix.FreddyRender.Client;

import com.jallarix.FreddyRender.Configuration;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ServerHostnameTextField extends JTextField implements DocumentListener {
	private Configuration config = null;

	public ServerHostnameTextField(Configuration config) {
		super();

		this.config = config;

		this.setText(this.config.GetServerHostname());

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
		this.config.SetServerHostname(this.getText());
	}
}
