package com.jallarix.FreddyRender.Blender;

import com.jallarix.FreddyRender.Common.Util;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;
import com.jallarix.FreddyRender.Process.ProcessExecutionPingInterface;
import com.jallarix.FreddyRender.Process.ProcessHelper;
import com.jallarix.FreddyRender.Process.ProcessResult;
import com.jallarix.FreddyRender.Process.ProcessTerminationRequestedException;
import com.jallarix.FreddyRender.Python.Pythoner;

import java.io.File;
import java.nio.file.Path;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Blenderer {
    private Configuration config = null;
    private Debug debug = null;
    private ProcessHelper processHelper = null;
    private Pythoner pythoner = null;
    private Util util = null;

    private Path blender_binary_path = null;
    private Path blendfile = null;

    // Constructor
    public Blenderer (Configuration config) throws Exception
    {
        this.config = config;
        this.debug = new Debug(this.config);
        this.util = new Util(this.config);

        // This default comes from PATH, not from the Configuration's blender binary, so a
        // --blender-binary option doesn't reach here unless SetBlenderBinary is called.
        this.InitDefaultBlenderBinaryPath();
        this.InstantiateStuff();
    }

    /**
     * Log() - Prepend a pseudo class name to messages, then pass it along to the main Debug class
     *
     * @param line Message to log
     */
    public void Log (String line)
    {
        debug.Log ("Blenderer : " + line);
    }

    /**
     * InitDefaultBlenderBinaryPath() - Use the system's PATH environment variable to search for a 'blender' binary and if one is found, use that as default
     */
    private void InitDefaultBlenderBinaryPath() throws Exception
    {
        this.blender_binary_path = util.GetPathUsingSystemPath("blender");
    }

    /**
     * InstantiateStuff() - Instantiate some helper classes
     */
    private void InstantiateStuff()
    {
        this.processHelper = new ProcessHelper(this.config);
        this.pythoner = new Pythoner(this.config);
        // This replaces the Util built in the constructor with an equivalent new instance.
        this.util = new Util(this.config);
    }

    // [SETTER] - Blendfile
    public void SetBlendfile (Path p)
    {
        this.blendfile = p;
    }

    // [SETTER] - Binary Path
    public void SetBlenderBinary (Path p)
    {
        this.blender_binary_path = p;
    }

    /**
     * GenerateExecuteScriptCommandLine() - Generate command line used to execute an embedded script
     *
     * @param script_path Path to script
     * @param args Custom args to pass to the script
     * @return
     */
    public String[] GenerateExecuteScriptCommandLine(Path script_path, Vector<String> args)
    {
        Vector<String> commandLine = new Vector<>();
        // A null argument list is treated like an empty one, so no "--" delimiter is added.
        if (args == null) args = new Vector<>();

        // Blender Binary
        commandLine.add(this.blender_binary_path.toAbsolutePath().toString());

        // Flags
        commandLine.add("-noaudio");
        // Both flags come before the blend file. Blender applies options in order, so the file is
        // loaded before the --python script runs.
        commandLine.add("--background");

        // Blender File
        commandLine.add(this.blendfile.toString());

        // Python script to execute
        commandLine.add("--python");
        commandLine.add(script_path.toString());

        // Optional Script Args
        if (args.size() > 0) {
            // Blender hands everything after "--" to the script instead of parsing it. For
            // example, with args [out.png, Scene, 5] the command line ends in "-- out.png Scene
            // 5".
            commandLine.add("--"); // Delimiter

            // Iterate and add
            for (int i=0; i < args.size(); i++)
            {
                commandLine.add(args.get(i));
            }
        }

        return commandLine.toArray(new String[commandLine.size()]);
    }

    /**
     * ExecuteScript() - Run a script with no extra CLI arguments
     *
     * @param script_name
     * @return
     * @throws Exception
     */
    public ProcessResult ExecuteScript(String script_name) throws Exception
    {
        return this.ExecuteScript(script_name, null, null);
    }

    /**
     * ExecuteScript() - Run a script with no extra CLI arguments
     *
     * @param script_name
     * @param pingInterface ProcessPingInterface instance
     * @return
     * @throws Exception
     */
    public ProcessResult ExecuteScript(String script_name, ProcessExecutionPingInterface pingInterface) throws Exception
    {
        return this.ExecuteScript(script_name, new Vector<String>(), pingInterface);
    }

    /**
     * ExecuteScript() - Run a script with optional extra CLI arguments
     *
     * @param script_name
     * @param args
     * @return
     * @throws Exception
     */
    public ProcessResult ExecuteScript (String script_name, Vector<String> args) throws Exception
    {
        return this.ExecuteScript(script_name, args, null);
    }

    /**
     * ExecuteScript() - Run a script with optional extra CLI arguments
     *
     * @param script_name
     * @param args
     * @return
     * @throws Exception
     */
    public ProcessResult ExecuteScript (String script_name, Vector<String> args, ProcessExecutionPingInterface pingInterface) throws Exception, ProcessTerminationRequestedException
    {
        ProcessResult result;
        Path file;
        // Each call writes a fresh temp copy of the named script, and it is deleted after the run.
        file = this.pythoner.LoadScriptToTempFile(script_name);

        String[] commandLine = this.GenerateExecuteScriptCommandLine(file, args);

        this.Log ("Executing " + script_name);
        try {
            result = this.processHelper.Run(commandLine, pingInterface);
            this.Log ("Done executing " + script_name);
        } finally {
            // Purge temp file, also when the run was terminated
            new File (file.toAbsolutePath().toString()).delete();
        }

        return result;
    }

    public Vector<Path> GetAllFilePathsNearBlendFile (boolean relative) {
        Vector<Path> results = new Vector<>();

        // Files are scanned relative to the blend file's directory, and exclusion is tested on
        // paths relative to it.
        Path blend_path = this.blendfile.getParent();
        Vector<Path> files = util.ScanDir(blend_path, relative);

        // We have a big list, itterate and decide which ones actually make sense
        for (int i=0; i < files.size(); i++)
        {
            Path path = files.get(i);
            // Relativizing makes the "render/" rule below match only a top-level render folder
            // next to the blend file, not any deeper folder with that name.
            Path relative_path = blend_path.relativize(path);

            if (this.ShouldExcludePathNearBlendFile (relative_path)) {
                // EXCLUDE IT!
                continue;
            } else {
                results.add(path);
            }
        }

        return results;
    }

    /**
     * ShouldExcludePathNearBlendFile() - Helps to determine if a file near the blend file should be excluded
     *
     * @param p
     * @return
     */
    public boolean ShouldExcludePathNearBlendFile (Path p)
    {
        Pattern pattern;
        Matcher matcher;

        this.Log ("Examine for exclusion: " + p.toString());

        // Is it a blend file?
        // e.g. /mydir/my.blend1, /scene.blend2, etc
        pattern = Pattern.compile(".+\\.(blend[0-9]{1,2})$");
        // This matches Blender backup names such as scene.blend1 or scene.blend32 (one or two
        // digits). A plain ".blend" has no digit and is kept.
        matcher = pattern.matcher(p.toString());
        if (matcher.matches()) {
            this.Log ("Excluding: " + p.toString());
            return true;
        }

        // Is it where Blender outputs render files?
        pattern = Pattern.compile("^(render(ed)?)(\\\\|/).+");
        matcher = pattern.matcher(p.toString());
        if (matcher.matches()) {
            this.Log ("Excluding: " + p.toString());
            return true;
        }

        // Anything not matched above, including the .blend file itself, is kept.
        return false;
    }

    /**
     * RenderFrame() - Render a blend file & frame using render-frame.py
     *
     * @param destination_path Where the rendered frame will be placed
     * @param scene_name Name of the scene to render
     * @param frame_number Frame number to render
     * @return Instance of ProcessResult, describing how the subprocess finished
     * @throws Exception
     */
    public ProcessResult RenderFrame (Path destination_path, String scene_name, int frame_number, ProcessExecutionPingInterface pingInterface) throws Exception, ProcessTerminationRequestedException
    {
        ProcessResult result;
        // The order is positional, and render-frame.py reads it as destination, scene, frame.
        Vector<String> args = new Vector<>();

        // Destination Path - Where the frame will be placed once finished rendering
        args.add(destination_path.toAbsolutePath().toString());

        // Scene Name
        args.add(scene_name);

        // Frame to render
        args.add(String.valueOf(frame_number));

        this.Log ("Want to render blend file: " + this.blendfile.toAbsolutePath().toString() + ", Scene \""+scene_name+"\", Frame " + String.valueOf(frame_number));

        try {
            // A termination request is rethrown unchanged, after logging, so callers can tell it
            // apart from a failure.
            result = this.ExecuteScript("render-frame.py", args, pingInterface);
        } catch (ProcessTerminationRequestedException e) {
            this.Log ("Render was terminated at master's request");
            throw e;
        }

        // Ensure it passed
        if (result.returnCode != 0) {
            // A non-zero exit becomes an exception, so a returned result always has returnCode 0.
            // stderr is included in the message for diagnosis.
            throw new Exception("render-frame.py has failed:\n" + result.stderr);
        } else {
            this.Log ("render-frame.py finished");
        }

        // Return
        return result;
    }

    /**
     * RenderThumbnail() - Generate a thumbnail from an image using make-thumbnail.py
     *
     * @param source_path Path to source image file
     * @param destination_path Where to save the thumbnail
     * @return Instance of ProcessResult, describing how the subprocess finished
     * @throws Exception
     */
    public ProcessResult RenderThumbnail (Path source_path, Path destination_path, int size_pixels, ProcessExecutionPingInterface pingInterface) throws Exception, ProcessTerminationRequestedException
    {
        // size_pixels is accepted but not passed on. The script receives only the source and
        // destination.
        ProcessResult result;
        Vector<String> args = new Vector<>();

        // Source image file
        args.add(source_path.toAbsolutePath().toString());

        // Where to put the thumbnail
        args.add(destination_path.toAbsolutePath().toString());

        this.Log ("Will generate thumbnail from: " + source_path.toAbsolutePath().toString());

        try {
            result = this.ExecuteScript("make-thumbnail.py", args, pingInterface);
        } catch (ProcessTerminationRequestedException e) {
            // This shares the wording of the render message, though here it is the thumbnail job
            // being terminated.
            this.Log ("Render was terminated at master's request");
            throw e;
        }

        // Ensure it passed
        if (result.returnCode != 0) {
            throw new Exception("make-thumbnail.py has failed:\n" + result.stderr);
        } else {
            this.Log ("make-thumbnail.py finished");
        }

        // Return
        return result;
    }
}
