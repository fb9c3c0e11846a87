/*
 * Lets the user pick a .blend file and holds its path until the client takes it. The button
 * listens to its own clicks, opens a file chooser limited to .blend files, and stores the approved
 * path. Client's polling loop reads the path through ClientGUI.GetSelectedFile and then calls
 * ClearSelectedFile, so each choice is processed once.
 */
package com.jallarix.FreddyRender.Client;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class BlendChooserButton extends JButton implements ActionListener {
	private ClientGUI clientGUI = null;
	private JFileChooser chooser = null;
	/**
	 * Null means no file is waiting; set by an approved dialog and reset by ClearSelectedFile.
	 */
	private Path selectedFile = null;

	/**
	 * Constructor
	 * @param parent A reference to the parent GUI window, required by Swing
	 */
	BlendChooserButton(ClientGUI parent, String title) {
		super();

		this.clientGUI = parent;
		this.chooser = new JFileChooser();
		this.setText(title);

		this.Init();
	}

	/**
	 * Additional setup code hook
	 */
	private void Init() {
		this.InitListeners();

		// Set ActionCommand(s)
		this.setActionCommand("upload.blend.do");
	}

	/**
	 * Action event listener
	 */
	private void InitListeners() {
		this.addActionListener(this);
	}

	public void actionPerformed(ActionEvent event) {
		// Matches the command assigned in Init.
		if (event.getActionCommand() == "upload.blend.do") {
			this.ChooseBlendFile();
		}
	}

	public void ChooseBlendFile() {
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Blend Files", "blend");
		chooser.setFileFilter(filter);

		int result;
		try {
			// Blocks until the dialog closes, centered over the client window.
			result = chooser.showOpenDialog(clientGUI);
		} catch (HeadlessException e) {
			// Shouldn't be possible to have a graphics GUI without a Display
			e.printStackTrace();
			return;
		}

		// A cancelled or failed dialog leaves any earlier selection as it was.
		if (result == JFileChooser.APPROVE_OPTION) {
			selectedFile = chooser.getSelectedFile().toPath();
			System.out.println("Selected file: " + this.selectedFile);
		}
	}

	public Path GetSelectedFile() {
		return this.selectedFile;
	}

	public void ClearSelectedFile() {
		this.selectedFile = null;
	}
}
