package com.jallarix.FreddyRender.Client;

import com.jallarix.FreddyRender.Blender.Blenderer;
import com.jallarix.FreddyRender.Common.MyHttpResponse;
import com.jallarix.FreddyRender.Common.Net;
import com.jallarix.FreddyRender.Common.Util;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Sends a job to the master: the dependency list first, then each file in 1 MB base64 chunks, then
 * a done notice.
 */
public class ClientNet {
	private Debug debug = null;
	private Configuration config = null;
	private Net netCommon = null;
	private Util util = null;
	ClientGUI gui = null;

	/**
	 * Constructor
	 */
	public ClientNet(ClientGUI gui, Configuration config) throws Exception {
		this.gui = gui;
		this.config = config;

		// Create reference to debug / logging object
		this.debug = new Debug(this.config);

		// Create reference to common networking object
		this.netCommon = new Net(this.config);

		// Create reference to common utility (Util) class
		this.util = new Util(this.config);
	}

	/**
	 * Log a message to the debug log and the GUI
	 * @param message Message to log
	 */
	public void Log(String message) {
		this.debug.Log("ClientNet : " + message);
		this.gui.Log("ClientNet : " + message);
	}

	/**
	 * Submit a new rendering job to the master server
	 * @param blendfile The main .blend file
	 * @param blendfileDepList The file list of all of the blend file's dependencies
	 */
	public boolean SubmitNewJobToMaster(Path blendfile, String blendfileDepList) throws Exception {
		MyHttpResponse res;

		// Get URL
		URL url = this.netCommon.MakeMasterRequestURL("resources/jobs");

		// Generate JSON request
		JSONObject bodyJSON = new JSONObject();
		String blendfileStr = blendfile.getFileName().toString();
		bodyJSON.put("dependency_list", blendfileDepList);
		// The MD5 of the list lets the master verify it arrived whole.
		bodyJSON.put("dependency_list_md5", this.util.StringToMd5(blendfileDepList));

		this.Log("Sending new job to master: " + blendfileStr);

		// Send to master server
		res = this.netCommon.SendRequestToMaster(url, bodyJSON);

		System.out.println("Got response: " + res.body);

		// Parse server response JSON
		JSONObject resJSON = new JSONObject(res.body);

		// Without job_id the response must carry "message", or getString throws.
		if (!resJSON.has("job_id")) {
			this.Log("Failed to send job to master: " + resJSON.getString("message"));
			return false;
		}

		int jobId = resJSON.getInt("job_id");
		this.Log("Successfully submitted new job to master: " + blendfileStr + " ==> " + String.valueOf(jobId));

		// Submit job dependency to master, and return to GUI whether it got there
		return this.SendJobDependenciesToMaster(jobId, blendfile);
	}

	/**
	 * Send all of the files referenced in the main .blend file
	 * 1) POST each file via JSON: relative filepath, content, MD5 checksum
	 * 2) Once done, inform master that all file dependencies are sent
	 * @param jobID The master assigned job ID
	 * @param blendfile The path to the main .blend file
	 */
	private boolean SendJobDependenciesToMaster(int jobID, Path blendfile) throws Exception {
		MyHttpResponse res = new MyHttpResponse();
		JSONObject bodyJSON = new JSONObject();
		String jobIDStr = String.valueOf(jobID);

		Blenderer blenderer = new Blenderer(this.config);
		blenderer.SetBlendfile(blendfile);
		Vector<Path> deps = blenderer.GetAllFilePathsNearBlendFile(false);

		// Figure out how many 1MB chunks there are going to be
		int allChunkCount = CalculateTotalDependenciesChunkCount(deps);

		// Get parent dir for making relative paths
		Path blenddir = blendfile.getParent();

		// Update progress bar.
		this.gui.SetProgressBarBounds(0, allChunkCount - 1);

		// Loop through all dependencies
		boolean allSent = true;
		for (int depI = 0; depI < deps.size(); depI++) {
			Path dep = deps.get(depI);

			// A failed file does not stop the loop and the done notice is still sent, but the
			// failure is returned.
			if (!SendJobDependencyToMaster(jobID, deps.size(), depI, blenddir, dep))
				allSent = false;
		}

		// Send notice to master that all files are done sending
		URL url = this.netCommon.MakeMasterRequestURL("resources/job/" + String.valueOf(jobID) + "/dependencies/done");
		try {
			this.Log("Sending Job#" + jobIDStr + " confirmation that dependencies are done");
			res = this.netCommon.SendRequestToMaster(url, bodyJSON);
		} catch (SocketTimeoutException e) {
			// A timeout on the done notice is not taken as a failure, because the master may take
			// long to verify before replying; an error answer such as CORRUPTED throws an
			// IOException and is a failure.
			this.Log("Connection timed out to master; Probably just a huge verification job; Don't care.");
			return allSent;
		} catch (Exception e) {
			this.debug.HandleException(e);
			this.Log("Failed to confirm that Job#" + jobIDStr + " dependencies were sent correctly: " + e.getMessage());
			return false;
		}

		if (res.body.equals("OK")) {
			this.Log("Successfully sent Job#" + jobIDStr + " confirmation that dependencies are sent");
		} else {
			this.Log("Failed to confirm that Job#" + jobIDStr + " dependencies were sent correctly");
			this.Log("Response was: " + res.body);
			return false;
		}

		return allSent;
	}

	/**
	 * Sends a job dependency to master, takes care of chunking file(s) for transmission
	 */
	private boolean SendJobDependencyToMaster(int jobID, int depsCount, int depI, Path blenddir, Path dep) throws Exception {
		MyHttpResponse res = new MyHttpResponse();
		// One JSON object is reused for every chunk; each key is overwritten each time, so no
		// stale values stay.
		JSONObject bodyJSON = new JSONObject();
		String jobIDStr = String.valueOf(jobID);

		Path relativeDep = blenddir.relativize(dep);
		String jobDesc = "Job #" + jobIDStr;
		URL url = this.netCommon.MakeMasterRequestURL("resources/job/" + String.valueOf(jobID) + "/dependencies");

		// Chunk file info
		int chunkCount = CalculateFileChunkCount(dep);

		// If file contents are larger than 1 MB, send in 1 MB chunks

		// Loop through file chunks
		for (int chunkI = 0; chunkI < chunkCount; chunkI++) {
			// With 1 MB chunks, chunk 2 starts at offset 2097152; the int is enough only while the
			// file stays under 2 GB.
			int chunkOffset = Net.DEFAULT_FILE_CHUNK_SIZE * chunkI;
			String chunkDesc = "Chunk " + String.valueOf(chunkI + 1) + " of " + String.valueOf(chunkCount);

			// Read file chunk
			byte[] fileContentBytes = this.util.ReadFile(dep, Net.DEFAULT_FILE_CHUNK_SIZE, chunkOffset);
			int fileContentBytesLength = fileContentBytes.length;
			String fileContentBytes64 = this.util.BytesToBase64(fileContentBytes);
			String fileContentMd5 = this.util.BytesToMd5(fileContentBytes);

			// POST chunk to server
			bodyJSON.put("id", jobID);
			bodyJSON.put("path", relativeDep.toString());
			bodyJSON.put("file_chunk_bytes_length", fileContentBytesLength);
			bodyJSON.put("file_chunk_bytes_offset", chunkOffset);
			bodyJSON.put("file_chunk_bytes_64", fileContentBytes64);
			bodyJSON.put("file_chunk_bytes_md5", fileContentMd5);
			bodyJSON.put("file_chunks_count", chunkCount);
			bodyJSON.put("file_chunks_progress", chunkI + 1);
			bodyJSON.put("files_count", depsCount);
			bodyJSON.put("files_count_progress", depI + 1);

			// Send file chunk to master, get response
			try {
				this.Log("Sending " + jobDesc + " dependency to master: " + relativeDep.toString() + "(" + chunkDesc + ")");
				res = this.netCommon.SendRequestToMaster(url, bodyJSON);
			} catch (IOException e) {
				this.debug.HandleException(e);
				return false;
			} catch (Exception e) {
				this.debug.HandleException(e);
				return false;
			}

			// Confirm chunk / file was sent correctly, continue or abort
			JSONObject resBodyJSON = new JSONObject(res.body);
			// A chunk counts as accepted only when the reply's message is exactly "OK"; any other
			// reply stops this file.
			if (!resBodyJSON.has("message")) {
				this.Log("Failed to send " + jobDesc + " (" + chunkDesc + ") dependency to master!: " + relativeDep.toString());
				this.Log("Response didn't contain a message!");
				this.Log("Response body was: " + res.body);
				return false;
			} else if (!resBodyJSON.getString("message").equals("OK")) {
				this.Log("Failed to send " + jobDesc + " (" + chunkDesc + ") dependency to master!: " + relativeDep.toString());
				this.Log("Response body was: " + res.body);
				return false;
			}

			this.Log("Successfully sent " + jobDesc + " (" + chunkDesc + ") dependency to master (" + relativeDep.toString() + ")");

			// Progress bar update
			this.gui.AdjustProgressBarValue(1);
		}

		return true;
	}

	/**
	 * Get the number of 1 MB chunks in a file
	 * @param file Path to the file to analyze
	 * @return The number of 1 MB chunks in the file provided
	 */
	public int CalculateFileChunkCount(Path file) {
		// The cast to int is correct only below 2 GB. An empty file still takes one empty chunk,
		// so the master gets it too; a 2.5 MB file gives ceil(2.5) = 3.
		int fileBytes = (int) new File(file.toString()).length();
		double chunkCount = (double) fileBytes / Net.DEFAULT_FILE_CHUNK_SIZE;
		return Math.max(1, (int) Math.ceil(chunkCount));
	}

	/**
	 * Given a list of file dependencies, calculate how many 1 MB chunks there are going to be
	 * @param deps List of files to be sent
	 * @return The total number of 1 MB chunks of data to send; Used primarily for progress bar stuff in the gui
	 */
	public int CalculateTotalDependenciesChunkCount(Vector<Path> deps) {
		int allChunkCount = 0;
		for (int depI = 0; depI < deps.size(); depI++) {
			Path dep = deps.get(depI);
			allChunkCount += CalculateFileChunkCount(dep);
		}

		return allChunkCount;
	}
}
