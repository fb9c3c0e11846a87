package com.jallarix.FreddyRender.Client;

import com.jallarix.FreddyRender.Common.Util;
import com.jallarix.FreddyRender.Configuration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * Main client window: connection settings and upload controls on the left, logo on the right, log
 * area spanning the bottom.
 */
public class ClientGUI extends JFrame {
	private static final long serialVersionUID = -5125421997031696564L;
	private Util util = null;
	private Configuration config = null;

	private JPanel panel_main = null;
	private JPanel panel_connection = null;
	private JPanel panel_upload = null;
	private JProgressBar upload_progress = null;
	private JPanel panel_log = null;
	private JTextArea logs = null;
	private JScrollPane logs_scrollPane = null;
	private BlendChooserButton blendChooserButton = null;

	private Vector<String> log_lines = null;

	public static final int PREFERRED_WIDTH = 728;
	public static final int PREFERRED_HEIGHT = 450;

	/**
	 * Constructor
	 */
	public ClientGUI(Configuration config) throws Exception {
		this.config = config;

		// Init common tools
		this.util = new Util(this.config);

		// Initialize message log store
		this.log_lines = new Vector<>();

		// Initialize GUI components
		this.InitComponents();

		// Log
		this.Log("Done booting ...");
	}

	/**
	 * Initialize main GUI components
	 */
	private void InitComponents() throws Exception {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		this.setSize(PREFERRED_WIDTH, PREFERRED_HEIGHT);

		this.setLayout(new BorderLayout());

		// The title is set before the icon and main panel, and setVisible comes last so the window
		// appears only when fully built.
		this.setTitle("Freddy Render, by Alex Sample");

		// Load main window icon
		this.InitIcon();

		// Create the main panel that houses all visible components
		JPanel panel = this.MakeMainPanel();
		this.panel_main = panel;
		this.add(panel, BorderLayout.CENTER);

		// Show the main GUI window
		setVisible(true);
	}

	/**
	 * Initialize the main GUI window icon
	 */
	private void InitIcon() throws Exception {
		BufferedImage image = this.util.ReadResourceImage("res/img/freddy.jpg");

		setIconImage(new ImageIcon(image).getImage());
	}

	/**
	 * Creates the main panel's left controls panel
	 * This houses the server configuration and client upload panels
	 * @return Returns a JPanel containing all the controls for the main GUI window
	 */
	private JPanel MakeControlsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		JPanel connectPanel = this.MakeConnectionPanel();
		GridBagConstraints connectPanelC = new GridBagConstraints();
		connectPanelC.gridx = 0;
		connectPanelC.gridy = 0;
		connectPanelC.fill = GridBagConstraints.BOTH;
		panel.add(connectPanel, connectPanelC);

		JPanel uploadPanel = this.MakeUploadPanel();
		GridBagConstraints uploadPanelC = new GridBagConstraints();
		uploadPanelC.gridx = 0;
		uploadPanelC.gridy = 1;
		panel.add(uploadPanel, uploadPanelC);

		return panel;
	}

	/**
	* Creates the main panel's right logo / branding panel
	* @return Returns a JPanel containing all of the icons and branding related GUI elements
	*/
	private JPanel MakeLogoPanel() throws Exception {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		MyImagePanel logo = new MyImagePanel(this.config, "res/img/freddy.jpg");

		GridBagConstraints logoC = new GridBagConstraints();
		logoC.gridx = 0;
		logoC.gridy = 0;
		panel.add(logo, logoC);

		JLabel title = new JLabel("Freddy Render");
		title.setFont(new Font(title.getFont().getName(), Font.PLAIN, 20));

		GridBagConstraints titleC = new GridBagConstraints();
		titleC.gridx = 0;
		titleC.gridy = 1;
		panel.add(title, titleC);

		return panel;
	}

	/**
	 * Creates the main panel, the most important visual component of the GUI
	 * @return Returns the main panel JPanel
	 */
	private JPanel MakeMainPanel() throws Exception {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		panel.setSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));

		// Main content panel
		JPanel control = this.MakeControlsPanel();
		GridBagConstraints leftC = new GridBagConstraints();
		leftC.gridx = 0;
		leftC.gridy = 0;
		// The weights 2 and 1 give the controls panel two thirds of any extra width and the logo
		// panel one third.
		leftC.weightx = 2;
		leftC.fill = GridBagConstraints.BOTH;
		leftC.anchor = GridBagConstraints.CENTER;
		panel.add(control, leftC);

		// Branding images panel
		JPanel right = this.MakeLogoPanel();
		GridBagConstraints rightC = new GridBagConstraints();
		rightC.gridx = 1;
		rightC.gridy = 0;
		rightC.weightx = 1;
		rightC.fill = GridBagConstraints.BOTH;
		rightC.anchor = GridBagConstraints.CENTER;
		panel.add(right, rightC);

		// Output message panel
		JPanel log = this.MakeLogPanel();
		GridBagConstraints logC = new GridBagConstraints();
		logC.gridx = 0;
		// The log spans both columns and takes all extra height through weighty 1.
		logC.gridwidth = 2;
		logC.gridy = 1;
		logC.weighty = 1;
		logC.fill = GridBagConstraints.BOTH;
		panel.add(log, logC);
		// MakeLogPanel sets panel_log too; both refer to the same panel.
		this.panel_log = log;

		this.panel_main = panel;

		return panel;
	}

	/**
	 * Creates the server configuration and connection panel
	 * @return Returns a JPanel containing all of the server configuration and connection panel
	 */
	private JPanel MakeConnectionPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		Border border = BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK, 1),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)
		);
		panel.setBorder(border);

		// Server hostname
		JLabel serverHostnameLabel = new JLabel("Server Address");
		GridBagConstraints serverHostnameLabelC = new GridBagConstraints();
		serverHostnameLabelC.gridx = 0;
		serverHostnameLabelC.gridy = 0;
		panel.add(serverHostnameLabel, serverHostnameLabelC);

		ServerHostnameTextField serverHostnameTextField = new ServerHostnameTextField(this.config);
		GridBagConstraints serverHostnameTextFieldC = new GridBagConstraints();
		serverHostnameTextFieldC.gridx = 0;
		serverHostnameTextFieldC.gridy = 1;
		serverHostnameTextFieldC.fill = GridBagConstraints.BOTH;
		panel.add(serverHostnameTextField, serverHostnameTextFieldC);

		// Server port
		JLabel serverPortLabel = new JLabel("Server Port");
		GridBagConstraints serverPortLabelC = new GridBagConstraints();
		serverPortLabelC.gridx = 1;
		serverPortLabelC.gridy = 0;
		panel.add(serverPortLabel, serverPortLabelC);

		ServerPortTextField serverPortTextField = new ServerPortTextField(this.config, this);
		GridBagConstraints serverPortTextFieldC = new GridBagConstraints();
		serverPortTextFieldC.gridx = 1;
		serverPortTextFieldC.gridy = 1;
		serverPortTextFieldC.fill = GridBagConstraints.BOTH;
		panel.add(serverPortTextField, serverPortTextFieldC);

		// Server SSL
		JLabel serverSSLLabel = new JLabel("SSL");
		GridBagConstraints serverSSLLabelC = new GridBagConstraints();
		serverSSLLabelC.gridx = 2;
		serverSSLLabelC.gridy = 0;
		panel.add(serverSSLLabel, serverSSLLabelC);

		ServerSSLCheckBox serverSSLCheckBox = new ServerSSLCheckBox(this.config);
		GridBagConstraints serverSSLCheckBoxC = new GridBagConstraints();
		serverSSLCheckBoxC.gridx = 2;
		serverSSLCheckBoxC.gridy = 1;
		serverSSLCheckBoxC.fill = GridBagConstraints.BOTH;
		panel.add(serverSSLCheckBox, serverSSLCheckBoxC);

		this.panel_connection = panel;

		return panel;
	}

	/**
	 * Returns a JPanel containing all of the UI elements involved in the rendering job submission process
	 * @return Job submission JPanel
	 */
	public JPanel MakeUploadPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		// The chooser button is kept as a field because GetSelectedFile, ClearSelectedFile and the
		// enable/disable methods all go through it.
		BlendChooserButton b = new BlendChooserButton(this, "Choose a .blend file to submit");
		this.blendChooserButton = b;
		GridBagConstraints bc = new GridBagConstraints();
		bc.gridy = 0;
		panel.add(b, bc);

		GridBagConstraints spacer1c = new GridBagConstraints();
		spacer1c.gridy = 1;
		panel.add(new JLabel(" "), spacer1c);

		JProgressBar progressBar = new JProgressBar(0, 100);
		// Hidden until an upload starts; EnableUploadProgressBar shows it.
		progressBar.setVisible(false);
		GridBagConstraints progressBarc = new GridBagConstraints();
		progressBarc.gridy = 2;
		this.upload_progress = progressBar;
		panel.add(progressBar, progressBarc);

		this.panel_upload = panel;

		return panel;
	}

	/**
	 * Returns a new JPanel that contains all the UI elements involved in recording log messages
	 * @return Logging JPanel
	 */
	public JPanel MakeLogPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		JTextArea logs = new JTextArea("");
		logs.setLineWrap(true);
		logs.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(logs, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The 678 width is the 728 window width less 50.
		scrollPane.setPreferredSize(new Dimension(678, 100));

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		panel.add(scrollPane, c);

		this.panel_log = panel;
		this.logs = logs;
		this.logs_scrollPane = scrollPane;

		return panel;
	}

	/**
	 * Returns the user selected file to upload; Returns null if no file is selected
	 * @return User selected file to upload
	 */
	public Path GetSelectedFile() {
		return this.blendChooserButton.GetSelectedFile();
	}

	public void ClearSelectedFile() {
		this.blendChooserButton.ClearSelectedFile();
	}

	public void EnableBlendChooserButton() {
		this.blendChooserButton.setEnabled(true);
	}

	public void DisableBlendChooserButton() {
		this.blendChooserButton.setEnabled(false);
	}

	public void EnableUploadProgressBar() {
		// Bounds 0..1 at value 0 are a placeholder until ClientNet sets the real chunk count.
		SetProgressBarBounds(0, 1);
		SetProgressBarValue(0);
		this.upload_progress.setVisible(true);
	}

	public void DisableUploadProgressBar() {
		this.upload_progress.setVisible(false);
	}

	public void SetProgressBarBounds(int min, int max) {
		this.upload_progress.setMinimum(min);
		this.upload_progress.setMaximum(max);
	}

	public void SetProgressBarValue(int val) {
		this.upload_progress.setValue(val);
	}

	/**
	 * Adjusts a progress bar by a given amount
	 * @param amount Amount to adjust the progress bar by
	 */
	public void AdjustProgressBarValue(int amount) {
		int oldValue = this.upload_progress.getValue();
		// No clamping is done here; JProgressBar's model keeps the value inside its bounds.
		int newValue = oldValue + amount;
		this.upload_progress.setValue(newValue);
	}

	/**
	 * Adds a timestamped line, keeps only the newest 50 and redraws the whole text area, so each
	 * call costs in proportion to the kept lines.
	 */
	public void Log(String message) {
		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd hh:mm.ss");
		String date = sdf.format(now.getTime());

		this.log_lines.add("[" + date + "] " + message);

		// One line is added per call, so removing one at a time keeps the store at 50 at most.
		if (this.log_lines.size() > 50) {
			this.log_lines.remove(0);
		}

		StringBuffer allLines = new StringBuffer();
		for (int lineI = 0; lineI < this.log_lines.size(); ++lineI) {
			allLines.append(this.log_lines.get(lineI) + "\n");
		}

		logs.setText(allLines.toString());

		// Scroll to very bottom of logs
		JScrollBar vertical = logs_scrollPane.getVerticalScrollBar();
		// Jumping to the maximum keeps the newest line in view after setText.
		vertical.setValue( vertical.getMaximum());
	}
}
