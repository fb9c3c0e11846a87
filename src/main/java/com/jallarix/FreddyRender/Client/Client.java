package com.jallarix.FreddyRender.Client;

import com.jallarix.FreddyRender.Blender.Blenderer;
import com.jallarix.FreddyRender.Common.Util;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Vector;

/**
 * Client worker that polls the GUI for a chosen .blend file and submits it as a render job to the
 * master.
 */
public class Client implements Runnable {
	Debug debug = null;
	Util util = null;
	Configuration config = null;
	ClientGUI gui = null;
	ClientNet net = null;

	/**
	 * Constructor
	 */
	public Client(Configuration config) throws Exception {
		this.config = config;

		// Initialize common objects
		this.debug = new Debug(this.config);
		this.util = new Util(this.config);

		// Init GUI
		gui = new ClientGUI(this.config);

		// Init Network client
		net = new ClientNet(gui, this.config);
	}

	/**
	 * Log a message
	 * @param message The message to log
	 */
	public void Log(String message) {
		this.debug.Log("Client : " + message);
		this.gui.Log(message);
	}

	/**
	 * Main thread entry point
	 */
	public void run() {
		this.Log("Client thread started");

		// Main event loop
		while (true) {
			// Any exception from a heartbeat is logged and the loop keeps going, so one failed job
			// never stops the thread.
			try {
				// Call on the heartbeat method for periodic tasks
				Heartbeat();

				// Don't hog the CPU
				Thread.sleep(10);
			}
			catch (Exception e) {
				this.debug.HandleException(e);
				gui.Log(e.getMessage());
			}
		}
	}

	/**
	 * Client heart beat; Runs periodic tasks
	 */
	private void Heartbeat() throws Exception {
		this.LookForSelectedBlendFile();
	}

	/**
	 * Checks to see if the user selected a .blend file from the GUI to process
	 */
	private void LookForSelectedBlendFile() throws Exception {
		Path selectedBlendFile = this.gui.GetSelectedFile();

		// Did user select a file?
		if (selectedBlendFile != null) {
			// Tell the GUI to clear the selected file
			System.out.println("LookForSelectedBlendFile() - Found a selected file: " + selectedBlendFile.toString());
			// Clearing before processing means a file is picked up only once, even though
			// processing runs many heartbeats long.
			this.gui.ClearSelectedFile();

			// Process the selected .blend file
			this.ProcessSelectedBlendFile(selectedBlendFile);
		}
	}

	/**
	 * Processes a selected .blend file
	 * @param blendfile The blender file path to process
	 */
	private void ProcessSelectedBlendFile(Path blendfile) {
		this.Log("Processing selected blendfile: " + blendfile.getFileName().toString());

		// Steps 1 to 4 abort together on the first exception; steps 5 and 6 run afterwards either
		// way, so the button comes back even after a failure.
		try {
			// 1) Disable blend chooser button in GUI
			gui.DisableBlendChooserButton();

			// 2) Enable upload progress bar in GUI
			gui.EnableUploadProgressBar();

			// 3) Generate dependency list
			String dependencyList = GenerateBlendFileDependencyList(blendfile);

			// 4) Send {blendfile and dependency list} to master
			net.SubmitNewJobToMaster(blendfile, dependencyList);
		}
		catch (Exception e) {
			this.debug.HandleException(e);
			gui.Log(e.getMessage());
		}

		// 5) Enable blend chooser button in GUI
		gui.EnableBlendChooserButton();

		// 6) Disable blend upload progress bar in GUI
		gui.DisableUploadProgressBar();

		this.Log("Finished processing selected blendfile");
	}

	/**
	 * Generates a String that describes all of the file dependencies found near a main .blend file
	 * @param blendfile The main .blend file to process
	 * @return All of the dependencies of the main .blend file + MD5 checksums serialized into a String
	 */
	private String GenerateBlendFileDependencyList(Path blendfile) throws Exception {
		this.Log("Begin generating dependency list");

		// Format: a MAIN_BLEND line, then one "relative path ::: md5 ::: size" line per
		// dependency, e.g. "tex/a.png ::: <md5> ::: 2048".
		StringBuffer dependencyList = new StringBuffer();
		Path blenddir = blendfile.getParent();

		dependencyList.append("MAIN_BLEND ::: " + blendfile.getFileName().toString() + "\n");

		// Get all dependencies near .blend file
		Blenderer blenderer = new Blenderer(this.config);
		blenderer.SetBlendfile(blendfile);
		Vector<Path> dependencies = blenderer.GetAllFilePathsNearBlendFile(false);

		// Loop through all of the dependencies and add them to the list
		Iterator<Path> iter = dependencies.iterator();
		int dependencyI = 0;
		int dependenciesCount = dependencies.size();
		while (iter.hasNext()) {
			dependencyI++;

			Path path = iter.next();
			// Paths are made relative to the .blend file's folder, so the master can rebuild the
			// same layout.
			Path relativePath = blenddir.relativize(path);
			String pathMd5 = this.util.FileToMd5(path);
			long pathFileSize = new File(path.toAbsolutePath().toString()).length();

			// Add to list
			dependencyList.append(relativePath.toString() + " ::: " + pathMd5 + " ::: " + String.valueOf(pathFileSize) + "\n");

			this.Log("Added to dependency list (" + String.valueOf(dependencyI) + " / " + String.valueOf(dependenciesCount) + "): " + relativePath.toString() + " :: " + pathMd5);
		}

		this.Log("Finished generating dependency list");
		return dependencyList.toString();
	}
}
