/*
 * Holds one render job's state on master or slave: its blend file, the dependency files it needs,
 * its scenes and frames, blacklisted hosts and the output deliverable. A job is built from a
 * dependency list, which sets the blend file and the expected files. Incoming file data is checked
 * against that list, and once all of it is present SetDependenciesDone marks the job ready and
 * runs Blender helper scripts to find scene names and frame ranges. After that, frame progress,
 * rendered output and logs all go through the active scene and the per-job folders.
 * ConsumeOldJobFolder replays the same sequence from a list saved on disk.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Blender.Blenderer;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;
import com.jallarix.FreddyRender.Process.ProcessResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Job{

    //----- Members and other attributes -----//
    Debug debug = null;
    Configuration config = null;
    Util util = null;

    /**
     * Jobs.MODE_MASTER selects the Master and Jobs.MODE_SLAVE the Slave log prefix in Log; any other
     * value logs as UnknownMode.
     */
    private int mode = 0;
    private int id = 0;
    private String name = "";
    /**
     * Resolved path inside the job's blend folder; null until SetBlendFileName succeeds, and the
     * name getters and toJSONObject dereference it without a check.
     */
    private Path blendfile = null;
    public JobFolders folders = null;
    /**
     * Keyed by the relative path string exactly as written in the dependency list, which is also
     * the key ConsumeDependencyFileData and GetDependencyPath look up.
     */
    private HashMap<String, JobDependency> dependencies;
    /**
     * Set only by SetDependenciesDone; Resume uses it to choose between READY and INITIALIZING.
     */
    private boolean bDependenciesReceived = false;

    /**
     * Filled by FindBlendSceneNames in the order the names appear in the script output.
     */
    private Vector<JobScene> scenes = null;
    /**
     * The scene that all frame operations delegate to; null until the blend data is consumed, and
     * several methods below call it without a null check.
     */
    private JobScene scene_active = null;
    /**
     * Mirrors the active scene's last rendered frame, as set by ConsumeRenderedFrame.
     */
    private JobSceneFrame last_rendered_frame = null;

    // Records how this job currently stands: initializing, ready for rendering,
    // paused, finished or failed; Only a job in ACTIVATION_READY is ready to render;
    private int activation_state = 0;

    // Priority of this job relative to other jobs;
    private int priority = 0;

    // Weight of this job; Normal weight is 1;
    private int weight = 0;

    // participating_slaves is a list of unique hostnames of slaves
    // that have rendered a frame for this job;
    Vector<String> participating_slaves = null;


    // blacklist is a list of slaves that have been blacklisted from
    // rendering this job
    private Vector<JobBlacklistEntry> blacklist = null;

    /**
     * Replaced with a fresh instance on every InitDeliverable, which both Reset and SetID call.
     */
    JobDeliverable deliverable = null;

    //----- Constants -----//
    public static final int ACTIVATION_INITIALIZING = 1;
    /**
     * Values start at 1, so the field's initial 0 matches none of them; the constructor's Reset
     * always replaces it with INITIALIZING.
     */
    public static final int ACTIVATION_READY = 2;
    public static final int ACTIVATION_PAUSED = 3;
    public static final int ACTIVATION_FINISHED = 4;
    public static final int ACTIVATION_FAILED = 5;

    //----- Constructors and initializers -----//
    public Job(int mode, Configuration config, int id){
        this.mode = mode;
        this.config = config;
        this.debug = new Debug(this.config);
        this.util = new Util(this.config);
        this.Reset();
        // Reset zeroes the id, so SetID must come after it; SetID then builds the deliverable a
        // second time.
        this.SetID(id);
    }

    /**
     * Returns the job to a fresh state: empty dependencies and scenes, no active scene,
     * INITIALIZING, priority and weight 1, and an empty slave list and blacklist. The blend file
     * path and the last rendered frame are not cleared here.
     */
    public void Reset(){
        this.id = 0;
        this.name = "Unnamed Job";
        this.bDependenciesReceived = false;
        this.dependencies = new HashMap<String, JobDependency>();
        this.folders = new JobFolders(this, this.config);
        this.scenes = new Vector<JobScene>();
        this.scene_active = null;
        this.activation_state = this.ACTIVATION_INITIALIZING;
        this.priority = 1;
        this.weight = 1;
        this.participating_slaves = new Vector<String>();
        this.blacklist = new Vector<JobBlacklistEntry>();
        this.InitDeliverable();
    }

    //----- Other methods -----//
    public void Log(String message){
        // For master mode and id 7, Log("Finished") writes "Master : Job#7 : Finished".
        String prefix = "UnknownMode";
        if(this.mode == Jobs.MODE_MASTER){
            prefix = "Master";
        }else if(this.mode == Jobs.MODE_SLAVE){
            prefix = "Slave";
        }

        String log = prefix + " : Job#" + this.GetID() + " : " + message;
        this.debug.Log(log);
    }

    //----- Accessors and mutators -----//
    public int GetMode(){
        return this.mode;
    }

    public void SetID(int id){
        this.id = id;
        // The deliverable is rebuilt after every id change, and any existing one is reset first.
        this.InitDeliverable();
    }

    public int GetID(){
        return this.id;
    }

    /**
     * Resolves the name inside the blend folder and rejects any result that normalizes outside it:
     * "shots/a.blend" is accepted, while "../a.blend" throws and leaves the previous blendfile
     * unchanged.
     */
    public void SetBlendFileName(String filename)
    throws Exception{
        Path blendDir = this.folders.EnsureBlendFolder();
        Path path = Paths.get(blendDir.toString(), filename);
        if(!path.toAbsolutePath().normalize().startsWith(blendDir.toAbsolutePath().normalize())){
            throw new Exception("Blend file doesn't seem to be inside the main blend directory: " + filename);
        }
        this.blendfile = path;
        this.Log("Set blend filename: " + filename);
    }

    /**
     * Only the last path element, so "shots/a.blend" yields "a.blend"; throws NullPointerException
     * before a blend file is set.
     */
    public String GetBlendFileName(){
        return this.blendfile.getFileName().toString();
    }

    public Path GetBlendFilePath(){
        return this.blendfile;
    }

    public byte[] GetBlendFileBytes(){
        return this.util.ReadFile(this.blendfile);
    }

    public void ConsumeBlendData()
    throws Exception{
        // Scene names must be read first, since the frame-range pass iterates over the scenes list
        // this call fills.
        this.FindBlendSceneNames();
        this.FindBlendSceneFrameRanges();
    }

    /**
     * Runs get-blend-scenes.py against the blend file and parses two stdout lines; success is
     * judged by finding those lines, not by the process exit status.
     */
    private void FindBlendSceneNames()
    throws Exception{
        String substring = "";
        Matcher matcher = null;
        Blenderer blend = new Blenderer(this.config);
        String search = "";
        blend.SetBlendfile(this.GetBlendFilePath());
        ProcessResult pResult = blend.ExecuteScript("get-blend-scenes.py");
        // Old scenes are discarded up front; if parsing throws below, the job keeps only what this
        // run has added.
        this.scenes = new Vector<JobScene>();


        //----- Extract the collected list of scene names -----//
        search = "^SceneNames(?<data>.+)$";
        // MULTILINE makes ^ and $ match per line, so the marker line can sit anywhere in Blender's
        // output.
        matcher = Pattern.compile(search, Pattern.MULTILINE).matcher(pResult.stdout);
        if(!matcher.find()){
            throw new Exception("Unable to find scene names line from script output: \n>STDOUT\n" + pResult.stdout + "\n>STDERR\n" + pResult.stderr);
        }
        substring = matcher.group("data");
        // Each name is a run of non-colon characters after ":::"; for "SceneNames:::Main:::Alt"
        // the data group is ":::Main:::Alt" and scenes Main and Alt are created. A name containing
        // a colon is cut off at that colon.
        search = ":::(?<scene>[^:]+)";
        matcher = Pattern.compile(search).matcher(substring);
        while(matcher.find()){
            JobScene scene = new JobScene(this.config, this, matcher.group("scene"));
            this.scenes.add(scene);

            this.Log("Found scene: \"" + matcher.group("scene") + "\"");
        }


        //----- Extract the active scene name -----//
        search = "^ActiveScene:::\\s*(?<scene>.+)$";
        // "ActiveScene::: Main" gives Main; whitespace right after the marker is skipped, but
        // trailing text is kept as part of the name.
        matcher = Pattern.compile(search, Pattern.MULTILINE).matcher(pResult.stdout);
        if(!matcher.find()){
            throw new Exception("Unable to determine active scene name");
        }
        substring = matcher.group("scene");
        this.scene_active = null;
        // Exact, case-sensitive name match; if two scenes share a name, the first one wins.
        for(int i = 0; i < this.scenes.size(); i++){
            JobScene scene = this.scenes.get(i);
            if(scene.GetName().equals(substring)){
                this.scene_active = scene;
                break;
            }
        }
        if(this.scene_active == null){
            throw new Exception("Unable to match active scene name against gathered scenes");
        }
        this.Log("Found active scene: \"" + matcher.group("scene") + "\"");
    }

    /**
     * Runs get-scene-frames.py once per scene, with the scene name as the script argument, and
     * stores the start and end frames it prints. Unlike the scene-name pass, this one also fails
     * on a process result that is not successful.
     */
    public void FindBlendSceneFrameRanges()
    throws Exception{
        String script = "get-scene-frames.py";
        JobScene scene = null;
        Matcher matcher = null;
        ProcessResult pResult = null;
        Blenderer blend = new Blenderer(this.config);

        for(int i = 0; i < this.scenes.size(); i++){
            scene = this.scenes.get(i);

            Vector<String> args = new Vector<String>();
            args.add(scene.GetName());
            blend.SetBlendfile(this.GetBlendFilePath());
            pResult = blend.ExecuteScript(script, args);
            if(!pResult.bSuccess){
                throw new Exception("get-scene-frames.py failed with exit code " + pResult.returnCode);
            }

            // Only unsigned digit runs match: "SceneStartFrame ::: 1" gives 1, but a negative
            // frame such as -5 isn't found and the method throws. A value beyond int range throws
            // NumberFormatException from Integer.valueOf.
            matcher = Pattern.compile("^SceneStartFrame ::: (?<frame>[0-9]+)$",
                Pattern.MULTILINE).matcher(pResult.stdout);
            if(!matcher.find()){
                throw new Exception("Could not find start frame in " + script + " output!" + pResult.stdout);
            }
            this.Log("Found start frame for scene \"" + scene.GetName() + "\": " + matcher.group("frame"));
            scene.SetStartFrame(Integer.valueOf(matcher.group("frame")));


            matcher = Pattern.compile("^SceneEndFrame ::: (?<frame>[0-9]+)$",
                Pattern.MULTILINE).matcher(pResult.stdout);
            if(!matcher.find()){
                throw new Exception("Could not find end frame in " + script + " output!" + pResult.stdout);
            }
            this.Log("Found end frame for scene \"" + scene.GetName() + "\": " + matcher.group("frame"));
            scene.SetEndFrame(Integer.valueOf(matcher.group("frame")));
        }
    }

    public JobScene GetActiveScene(){
        return this.scene_active;
    }

    /**
     * Returns an empty object rather than null when there is no active scene.
     */
    public JSONObject GetActiveSceneAsJSONObject(){
        JSONObject scene_info = new JSONObject();
        JobScene scene = this.GetActiveScene();
        if(scene != null){
            scene_info = scene.toJSONObject();
        }
        return scene_info;
    }

    /**
     * Delegates to the active scene, so it may only be called after the blend data has been
     * consumed.
     */
    public JobSceneFrame GetNextFrameToRender(){
        return this.scene_active.GetNextFrameToRender();
    }

    public void SetLastRenderedFrame(JobSceneFrame frame){
        this.last_rendered_frame = frame;
    }

    public JobSceneFrame GetLastRenderedFrame(){
        return this.last_rendered_frame;
    }

    /**
     * Reads a saved list and parses it with bSave false, so the file isn't written back onto
     * itself.
     */
    public void ConsumeDependencyList(Path savePath)
    throws Exception{
        byte[] data = this.util.ReadFile(savePath);
        String list = new String(data);
        this.ConsumeDependencyList(list, false);
    }

    /**
     * Parses a list made of one MAIN_BLEND line and "path ::: md5 ::: length" lines. With bSave,
     * the raw text is written to the job folder before any parsing, so even a list that later
     * throws stays on disk. The dependency map is replaced outright, not merged.
     */
    public void ConsumeDependencyList(String list, boolean bSave)
    throws Exception{
        Path savePath = null;
        Matcher matcher = null;
        JobDependency dependency = null;


        this.Log("Consuming dependency list:\n" + list);

        if(bSave){
            //----- Save this list as a text file in our job folder -----//
            savePath = this.folders.MakeDependencyListPath();
            this.util.SaveFile(savePath, list);
        }


        //----- Extract the blendfile name -----//
        matcher = Pattern.compile("^MAIN_BLEND ::: (?<name>.+\\.blend)$", Pattern.MULTILINE).matcher(list);
        if(!matcher.find()){
            throw new Exception("Unable to locate main blend file in dependency list!");
        }
        // Must be set before the loop, because every dependency path below is resolved against the
        // blend file's parent folder; the name has to end in .blend to match.
        this.SetBlendFileName(matcher.group("name"));


        //----- Generate dependency entries -----//
        matcher = Pattern.compile("^(?<path>[^:]+) ::: (?<md5>[a-f0-9]+) ::: (?<length>[0-9]+)*$", Pattern.MULTILINE).matcher(list);
        // A line such as "tex/wood.png ::: 9e1f ::: 2048" yields key tex/wood.png, md5 9e1f and
        // length 2048. Paths can't contain a colon and the md5 must be lowercase hex, so other
        // lines are skipped silently; the MAIN_BLEND line never matches because it has only one
        // separator.
        this.dependencies = new HashMap<String, JobDependency>();
        while(matcher.find()){
            dependency = new JobDependency(this.config, this);
            dependency.file_length = Long.valueOf(matcher.group("length"));
            dependency.md5 = matcher.group("md5");
            dependency.path_string = matcher.group("path");
            // Resolved against the blend file's folder; any path such as ../x that normalizes
            // outside that folder aborts the whole list.
            dependency.path = Paths.get(
                this.blendfile.getParent().toAbsolutePath().toString(),
                matcher.group("path")
            );

            if(!dependency.path.toAbsolutePath().normalize().startsWith(
                this.blendfile.getParent().toAbsolutePath().normalize())
            ){
                throw new Exception("Dependency doesn't seem to be a subdirectory of the main blend directory");
            }

            this.Log("Consumed dependency: " + dependency.path_string);
            this.Log("==> " + dependency.path.toAbsolutePath().toString());
            this.Log("Remembering expected dependency MD5; " + matcher.group("path"));
            this.Log("==> \"" + matcher.group("md5") + "\"");

            // A duplicate path replaces the earlier entry, so the later line wins.
            this.dependencies.put(dependency.path_string, dependency);
        }
        this.Log("Total consumed dependencies: " + this.dependencies.size());
    }

    /**
     * Raw bytes of the list that ConsumeDependencyList saved when called with bSave true.
     */
    public byte[] LoadDependencyListFile()
    throws Exception{
        //----- Load a local saved copy of the dependency list -----//
        Path savePath = this.folders.MakeDependencyListPath();
        return this.util.ReadFile(savePath);
    }

    /**
     * Writes received file data under the blend file's folder, where the list's paths resolve, but
     * only for a relative path whose string form is a key in the dependency list. An unknown path
     * logs every known key and throws, and a path that normalizes outside the blend folder throws
     * before anything is written. Returns true whenever it doesn't throw.
     */
    public boolean ConsumeDependencyFileData(Path relPath, byte[] data, int offset)
    throws Exception{
        JobDependency dependency = null;

        //----- Consume a dependency file -----//
        Path blendDir = this.folders.EnsureBlendFolder();
        Path savePath = this.blendfile.getParent().resolve(relPath);

        //----- Examine the given relative path against the list of dependencies -----//
        dependency = this.dependencies.get(relPath.toString());
        if(dependency == null){
            this.Log("Failed to find dependency associated with path: \"" + relPath.toString() + "\"");
            this.Log("blendDir: " + blendDir.toString());
            this.Log("savePath: " + savePath.toString());
            Iterator<String> i = this.dependencies.keySet().iterator();
            while(i.hasNext()){
                String key = i.next();
                dependency = this.dependencies.get(key);
                this.Log("DebugDependency: \"" + dependency.path_string + "\"");
            }

            throw new Exception("Failed to find dependency associated with path: \"" + relPath.toString() + "\"");
        }

        //----- Make sure the save path is a subdirectory of the main blend directory -----//
        if(!savePath.normalize().startsWith(blendDir.normalize())){
            throw new Exception("SavePath does not start with blendDir!: " + savePath.toString());
        }

        //----- Make sure the save path has a directory structure to save into -----//
        File saveDir = new File(savePath.toAbsolutePath().getParent().toString());
        // Creates parent folders for nested paths such as tex/sub/a.png; folders that already
        // exist are left as they are.
        saveDir.mkdirs();

        //----- Save the file data -----//
        this.util.SaveFile(savePath, data, offset);
        return true;
    }

    /**
     * Asks each dependency to check its local file, passing bCheckContent through, and stops at
     * the first failure. An empty dependency map returns true. HashMap order is unspecified, so
     * the "1 / N" counter in the log doesn't follow list order.
     */
    public boolean VerifyAllDependencyLocalFileData(boolean bCheckContent)
    {
        Iterator<String> i = null;
        JobDependency dependency = null;
        String counter = "";
        int count = 0;

        this.Log("VerifyAllDependencyLocalFileData() - Begin");

        i = this.dependencies.keySet().iterator();
        while(i.hasNext()){
            String key = i.next();
            count++;
            counter = String.valueOf(count) + " / " + String.valueOf(this.dependencies.keySet().size());
            dependency = this.dependencies.get(key);

            if(!dependency.VerifyLocalFileData(bCheckContent)){
                this.Log("Bad/Missing local file data for dependency " + counter + ": " + dependency.path_string);
                return false;
            }

            this.Log("Verified local file data " + counter + ": " + dependency.path_string);
        }


        this.Log("Successfully verified all local dependency file data!");
        this.Log("VerifyAllDependencyLocalFileData() - End");

        return true;
    }

    public HashMap<String, JobDependency> GetDependencies(){
        return this.dependencies;
    }

    public void SetDependenciesDone()
    throws Exception{
        // READY is set before the blend data is read, so if ConsumeBlendData throws, the job is
        // already marked ready with its dependencies received.
        this.bDependenciesReceived = true;
        this.activation_state = this.ACTIVATION_READY;
        this.ConsumeBlendData();
    }

    /**
     * Looks up the exact relative string from the list and returns the path resolved under the
     * blend folder.
     */
    public Path GetDependencyPath(String relPath)
    throws Exception{
        JobDependency dependency = this.dependencies.get(relPath);
        if(dependency == null){
            throw new Exception("Tried to get a dependency that doesn't exist for Job#" + this.id + ": " + relPath);
        }
        return dependency.path;
    }

    /**
     * Records the slave and writes the render and thumbnail under names derived from the frame
     * number. Then it marks that frame of the active scene as successful and recalculates
     * progress.
     */
    public void ConsumeRenderedFrame(String hostname, int number, byte[] file, byte[] thumbnail)
    throws Exception{
        this.RememberParticipatingSlave(hostname);

        Path jobfolder = this.folders.EnsureRenderFolder();
        Path thumb_folder = this.folders.EnsureThumbnailFolder();
        Path thumb_path = null;
        String frame_filename = "";
        Path render_path = null;
        String thumb_name = "";

        // The boolean selects the thumbnail variant of the name, matching the pair of folders used
        // below.
        frame_filename = JobSceneFrame.MakeFrameOutputFilename(number, false);
        thumb_name = JobSceneFrame.MakeFrameOutputFilename(number, true);

        render_path = Paths.get(jobfolder.toAbsolutePath().toString(), frame_filename);
        thumb_path = Paths.get(thumb_folder.toAbsolutePath().toString(), thumb_name);

        // Files are saved before any state changes, so if SaveFile throws, the frame stays
        // unmarked.
        this.util.SaveFile(render_path, file);
        this.util.SaveFile(thumb_path, thumbnail);


        //----- Update our internal information to reflect this -----//
        JobSceneFrame frame = this.scene_active.GetFrame(number);
        frame.SetSuccess(true);
        this.scene_active.RecalculateFramesProgress();
        // Both the scene and the job keep the last rendered frame, and they are updated together
        // here.
        this.scene_active.SetLastRenderedFrame(frame);
        this.last_rendered_frame = frame;
    }

    /**
     * Deletes a frame's render and thumbnail, using the same names as ConsumeRenderedFrame.
     * File.delete returns false instead of throwing for a missing file and that result is ignored,
     * so purging a frame that was never rendered has no effect.
     */
    public void PurgeRenderedFrame(int number)
    throws Exception{
        Path jobfolder = this.folders.EnsureRenderFolder();
        Path thumb_folder = this.folders.EnsureThumbnailFolder();
        Path thumb_path = null;
        String frame_filename = "";
        String thumb_name = "";
        Path render_path = null;
        File render_file = null;
        File thumb_file = null;

        frame_filename = JobSceneFrame.MakeFrameOutputFilename(number, false);
        thumb_name = JobSceneFrame.MakeFrameOutputFilename(number, true);
        render_path = Paths.get(jobfolder.toAbsolutePath().toString(), frame_filename);
        thumb_path = Paths.get(thumb_folder.toAbsolutePath().toString(), thumb_name);
        render_file = new File(render_path.toString());
        thumb_file = new File(thumb_path.toString());

        render_file.delete();
        thumb_file.delete();
    }

    public void ConsumeRenderedLogs(
        String stdout,
        String stderr,
        String thumb_stdout,
        String thumb_stderr,
        int frame_number
    ) throws Exception{
        // Saves four log texts per frame into the log folder. As the arguments are paired here,
        // the two flags to MakeFrameLogFilename pick stderr over stdout and thumbnail over render.
        Path log_folder = this.folders.EnsureLogFolder();
        Path render_stdout = null;
        Path render_stderr = null;
        Path thumb_stdout_file = null;
        Path thumb_stderr_file = null;

        render_stdout = Paths.get(log_folder.toAbsolutePath().toString(),
            JobSceneFrame.MakeFrameLogFilename(frame_number, false, false));
        render_stderr = Paths.get(log_folder.toAbsolutePath().toString(),
            JobSceneFrame.MakeFrameLogFilename(frame_number, true, false));
        thumb_stdout_file = Paths.get(log_folder.toAbsolutePath().toString(),
            JobSceneFrame.MakeFrameLogFilename(frame_number, false, true));
        thumb_stderr_file = Paths.get(log_folder.toAbsolutePath().toString(),
            JobSceneFrame.MakeFrameLogFilename(frame_number, true, true));

        this.util.SaveFile(render_stdout, stdout);
        this.util.SaveFile(render_stderr, stderr);
        this.util.SaveFile(thumb_stdout_file, thumb_stdout);
        this.util.SaveFile(thumb_stderr_file, thumb_stderr);
    }

    /**
     * Restores a job from its folder in this order: parse the saved dependency list, set and read
     * the blend file, verify every dependency locally, then mark dependencies done and pick up
     * frames already rendered and any deliverable file. Each failure is logged and returns false
     * instead of throwing.
     */
    public boolean ConsumeOldJobFolder(){
        //----- Restore this job from an existing job folder on disk -----//
        Path path = null;
        byte[] data = null;
        String search = "";
        Matcher matcher = null;
        String blendfile = "";

        this.Log("ConsumeOldJobFolder() - Trying to consume old dependency list");

        try{
            path = this.folders.MakeDependencyListPath();
            this.ConsumeDependencyList(path);
        }catch(Exception e){
            this.Log("Failed to ConsumeDependencyList()");
            this.debug.HandleException(e);
            return false;
        }

        // Reads the saved list again for its MAIN_BLEND line; this pattern accepts any name, not
        // only one ending in .blend.
        data = this.util.ReadFile(path);
        String list = new String(data);
        this.Log("ConsumeOldJobFolder() - Successfully consumed dependency list");
        search = "^MAIN_BLEND ::: (?<filename>.+)$";
        matcher = Pattern.compile(search, Pattern.MULTILINE).matcher(list);
        if(!matcher.find()){
            this.Log("Unable to determine main blend filename from dependency list");
            return false;
        }
        blendfile = matcher.group("filename");

        try{
            this.SetBlendFileName(blendfile);
            this.ConsumeBlendData();
        }catch(Exception e){
            this.Log("Failed to set and consume blendfile");
            this.debug.HandleException(e);
            return false;
        }


        // Passes bCheckContent true; a single failing dependency makes the whole restore fail.
        if( !this.VerifyAllDependencyLocalFileData(true) ){
            this.Log("ConsumeOldJobFolder() - Did not have all dependency file data locally; Cannot consume");
            return false;
        }else{

            //----- We really do have all we need; Consume the job and report it as done -----//
            try{
                // Sets READY and reruns ConsumeBlendData, which replaces the scenes built by the
                // earlier call; the frame pickup below must come after it so it works on the
                // resulting active scene.
                this.SetDependenciesDone();
            }catch(Exception e){
                this.Log("Failed to SetDependenciesDone()");
                this.debug.HandleException(e);
                return false;
            }
            this.Log("ConsumeOldJobFolder() Verified all local dependency file data; We can consume this old job");

            //----- Pick up frames that were already rendered -----//
            this.scene_active.ConsumeExistingRenderedFrames();

            //----- Find the local deliverable file, if any -----//
            this.deliverable.ConsumeLocalFile();
        }

        return true;
    }

    /**
     * True only in READY; paused, finished, failed and initializing jobs all report false.
     */
    public boolean IsReadyToRender()
    throws Exception{
        if(this.activation_state == this.ACTIVATION_READY){
            return true;
        }
        return false;
    }

    /**
     * Any value outside 1 to 5 falls through to the fallback text.
     */
    public String GetActivationStateAsString(){
        switch(this.activation_state){
            case ACTIVATION_INITIALIZING:
                return "Initializing";
            case ACTIVATION_READY:
                return "Ready";
            case ACTIVATION_PAUSED:
                return "Paused";
            case ACTIVATION_FINISHED:
                return "Finished";
            case ACTIVATION_FAILED:
                return "Failed";
        }
        return "Invalid activation status, lol";
    }

    /**
     * Pauses from any state, including finished or failed.
     */
    public void Pause(){
        this.activation_state = this.ACTIVATION_PAUSED;
    }

    /**
     * Doesn't restore the state held before the pause: it picks READY or INITIALIZING from
     * bDependenciesReceived alone, so resuming a finished job makes it READY again.
     */
    public void Resume(){
        if(this.bDependenciesReceived){
            this.activation_state = this.ACTIVATION_READY;
        }else{
            this.activation_state = this.ACTIVATION_INITIALIZING;
        }
    }

    /**
     * No bounds are enforced, so repeated decreases can take priority to zero or below.
     */
    public void SetPriority(int priority){
        this.priority = priority;
    }

    public void IncreasePriority(){
        this.SetPriority(this.priority + 1);
    }

    public void DecreasePriority(){
        this.SetPriority(this.priority - 1);
    }

    public int GetPriority(){
        return this.priority;
    }

    /**
     * Likewise unbounded: from the normal weight of 1, two DecreaseWeight calls give -1.
     */
    public void SetWeight(int weight){
        this.weight = weight;
    }

    public void IncreaseWeight(){
        this.SetWeight(this.weight + 1);
    }

    public void DecreaseWeight(){
        this.SetWeight(this.weight - 1);
    }

    public int GetWeight(){
        return this.weight;
    }

    public void RememberParticipatingSlave(String hostname){
        //----- Add this hostname into our list of participating slaves if it's not already in it -----//
        if(!this.participating_slaves.contains(hostname)){
            // Linear contains check with exact string equality, so hostnames that differ only in
            // case count as different slaves.
            this.participating_slaves.add(hostname);
        }
    }

    /**
     * Does nothing when there is no active scene yet.
     */
    public void FailAllPendingFramesBySlaveHostname(String hostname, boolean try_again){
        if(this.scene_active != null){
            this.scene_active.FailAllPendingFramesBySlaveHostname(hostname, try_again);
        }
    }

    /**
     * Requires an active scene; progress is recalculated right after the frame records the
     * unsuccessful attempt, so the counts match the new frame state.
     */
    public void SlaveFrameFailed(String hostname, int frame_num)
    throws Exception{
        //----- Someone is reporting that this failed -----//
        this.scene_active.GetFrame(frame_num).SlaveWasUnSuccessful();

        //----- Recalculate some stuff -----//
        this.scene_active.RecalculateFramesProgress();
    }

    /**
     * Returns false instead of failing when there is no active scene.
     */
    public boolean IsSlaveAssignedFrame(String hostname, int frame_num){
        if(this.scene_active == null){
            return false;
        }
        return this.scene_active.IsSlaveAssignedFrame(hostname, frame_num);
    }

    /**
     * Requires an active scene; TryAgain is followed by a progress recalculation so the scene's
     * counts reflect the reset frame.
     */
    public void ResetFrame(int frame_num)
    throws Exception{
        JobSceneFrame frame = null;
        frame = this.scene_active.GetFrame(frame_num);
        frame.TryAgain();
        this.scene_active.RecalculateFramesProgress();
    }

    /**
     * These three delegate straight to the active scene and need it to be set.
     */
    public void ResetFailedFrames(){
        this.scene_active.ResetFailedFrames();
    }

    public void PurgeAllFrames(){
        this.scene_active.PurgeAllFrames();
    }

    public void PurgeSlaveFrames(String hostname){
        this.scene_active.PurgeAllFramesBySlaveHostname(hostname);
    }

    /**
     * Linear scan using exact, case-sensitive hostname equality.
     */
    public boolean IsSlaveBlacklisted(String hostname){
        boolean bFound = false;
        JobBlacklistEntry entry = null;

        for(int i = 0; i < this.blacklist.size(); i++){
            entry = this.blacklist.get(i);
            if(entry.GetHostname().equals(hostname)){
                bFound = true;
                break;
            }
        }


        return bFound;
    }

    /**
     * Removes only the first matching entry and does nothing for an unlisted host; BlacklistSlave
     * keeps at most one entry per host, so one removal is enough.
     */
    public void ForgiveBlacklister(String hostname){
        JobBlacklistEntry entry = null;

        for(int i = 0; i < this.blacklist.size(); i++){
            entry = this.blacklist.get(i);
            if(entry.GetHostname().equals(hostname)){
                this.blacklist.remove(i);
                this.Log("Forgave blacklisted host: " + entry.GetHostname());
                break;
            }
        }

    }

    /**
     * Blacklisting a host a second time replaces its entry and reason instead of adding a
     * duplicate. Needs an active scene, because the host's pending frames are then failed with the
     * try-again flag true.
     */
    public void BlacklistSlave(String hostname, String reason)
    throws Exception{
        JobBlacklistEntry entry = null;

        //----- Replace any existing entry for this host -----//
        if(this.IsSlaveBlacklisted(hostname)){
            this.ForgiveBlacklister(hostname);
        }

        entry = new JobBlacklistEntry(hostname, reason);
        this.blacklist.add(entry);

        //----- Fail all their pending frames so other slaves can take them -----//
        this.scene_active.FailAllPendingFramesBySlaveHostname(hostname, true);
    }

    public void SetFinished(){
        // This is the only place FINISHED is set; Resume can later turn it back into READY.
        this.activation_state = this.ACTIVATION_FINISHED;
        this.Log("Finished");
    }

    /**
     * Purges the deliverable first, which also installs a fresh one. Then it walks the job folder
     * depth-first, deleting each file on visit and each directory after its contents, so the tree
     * is removed bottom-up.
     */
    public void PurgeAllDiskData()
    throws IOException{
        Path folder = this.folders.MakeJobFolder();
        this.PurgeDeliverable();



        // visitFileFailed isn't overridden, so SimpleFileVisitor's default rethrows the
        // IOException of an unreadable entry out of this method.
        Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException {
                try{
                    // Errors on a single entry are swallowed so the walk goes on; a folder still
                    // holding an undeletable file then fails its own delete and remains.
                    Files.delete(file);
                }catch(Exception e){

                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                try{
                    Files.delete(dir);
                }catch(Exception e){

                }
                return FileVisitResult.CONTINUE;
            }

        });
    }

    //----- Related to packing up a Deliverable for...well, delivering -----//
    public void StartGeneratingDeliverable(){
        this.deliverable.CreateZipFile();
    }

    public Path GetDeliveryFilePath(){
        return this.deliverable.GetFilePath();
    }

    /**
     * Resets the old deliverable before replacing it; on the first call, which comes from the
     * constructor's Reset, there is none.
     */
    public void InitDeliverable(){
        if(this.deliverable != null){
            this.deliverable.Reset();
        }
        this.deliverable = new JobDeliverable(this.config, this);
    }

    /**
     * Purges, then rebuilds, so the deliverable is never left null.
     */
    public void PurgeDeliverable(){
        if(this.deliverable != null){
            this.deliverable.Purge();
        }
        this.InitDeliverable();
    }

    //----- Miscellaneous methods -----//
    public JSONObject toJSONObject(){
        // A missing active scene or last frame is written as false rather than omitted; blendfile
        // must be set, or this throws NullPointerException.
        JSONObject job_info = new JSONObject();
        JobSceneFrame last_rendered_frame = this.GetLastRenderedFrame();

        job_info.put("id", this.GetID());
        job_info.put("name", this.name);
        job_info.put("blendfile", this.blendfile.toString());
        job_info.put("blendfile_name", this.blendfile.getFileName().toString());
        job_info.put("activation_state", this.activation_state);
        job_info.put("activation_status", this.GetActivationStateAsString());
        job_info.put("priority", this.GetPriority());
        job_info.put("weight", this.GetWeight());

        JSONArray dependencies = new JSONArray();
        // Dependencies are serialized in HashMap order, which is unspecified.
        Iterator<String> it = this.dependencies.keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            dependencies.put(this.dependencies.get(key).toJSONObject());
        }
        job_info.put("dependencies", dependencies);

        if(this.scene_active != null){
            job_info.put("active_scene", this.scene_active.toJSONObject());
        }else{
            job_info.put("active_scene", false);
        }

        JSONArray scenes = new JSONArray();
        for(int i = 0; i < this.scenes.size(); i++){
            scenes.put(this.scenes.get(i).toJSONObject());
        }
        job_info.put("scenes", scenes);

        if(last_rendered_frame != null){
            job_info.put("last_rendered_frame", last_rendered_frame.toJSONObject());
        }else{
            job_info.put("last_rendered_frame", false);
        }

        job_info.put("participating_slaves", this.participating_slaves);

        JSONArray blacklist = new JSONArray();
        for(int i = 0; i < this.blacklist.size(); i++){
            blacklist.put(this.blacklist.get(i).toJSONObject());
        }
        job_info.put("blacklist", blacklist);

        job_info.put("deliverable", this.deliverable.toJSONObject());

        return job_info;
    }
}
