/*
 * Loads Python scripts bundled as classpath resources under /res/python/ and copies them to
 * temporary files. LoadScriptToTempFile reads the text through LoadScript, rejects an empty
 * result, then saves it to a new temp file.
 */
package com.jallarix.FreddyRender.Python;

import com.jallarix.FreddyRender.Common.Util;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Pythoner
{
	private Configuration config = null;
	private Debug debug = null;
	private Util util = null;


	public Pythoner(Configuration configuration)
	{
		config = configuration;
		debug = new Debug(config);
		util = new Util(config);
	}


	public String LoadScript(String filename) throws Exception
	{
		InputStream stream = getClass().getResourceAsStream("/res/python/" + filename);
		// A missing script gives a null stream and an empty script, which LoadScriptToTempFile
		// reports.
		String script = util.ReadInputStream(stream);
		if (stream != null)
			stream.close();

		return script;
	}


	public Path LoadScriptToTempFile(String filename) throws Exception
	{
		String script = LoadScript(filename);
		if ("".equals(script))
		{
			throw new Exception("Unable to load script: " + filename);
		}

		try
		{
			// The suffix is the nanoTime digits, with no file extension. An IOException is logged
			// and the method returns null, so callers must check for null.
			Path fp = Files.createTempFile("temp", Long.toString(System.nanoTime()));
			util.SaveFile(fp, script);
			return fp;
		}
		catch (IOException e)
		{
			debug.HandleException(e);
		}

		return null;
	}
}
