/*
 * Value holder pairing a slave with one frame of a job's scene, plus two serializers. toJSONObject
 * tolerates missing parts by writing false in their place, while toJson assumes job, scene and
 * frame are all set. The slave is carried but appears in neither output.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Master.KnownSlave;

import org.json.JSONObject;

public class FrameAssignment{
    //----- Members -----//
    private KnownSlave slave = null;
    private Job job = null;
    private JobScene scene = null;
    private JobSceneFrame frame = null;

    //----- Constructors and initializers -----//
    public FrameAssignment(
        KnownSlave slave,
        Job job,
        JobScene scene,
        JobSceneFrame frame
    ){
        this.slave = slave;
        this.job = job;
        this.scene = scene;
        this.frame = frame;
    }

    //----- Accessors and mutators -----//
    public KnownSlave GetSlave(){
        return this.slave;
    }

    public Job GetJob(){
        return this.job;
    }

    public JobScene GetScene(){
        return this.scene;
    }

    public JobSceneFrame GetFrame(){
        return this.frame;
    }

    public JSONObject toJSONObject(){
        JSONObject obj = new JSONObject();
        JSONObject job_info = null;
        JobScene scene = null;
        JobSceneFrame frame = null;
        Job job = this.GetJob();

        // Scene and frame are only read when a job is present, so a null job yields false for all
        // four keys even if a scene and frame were given.
        if(job != null){
            obj.put("job_id", job.GetID());
            obj.put("blendfile", job.GetBlendFileName());
            scene = this.GetScene();
            frame = this.GetFrame();
        }else{
            obj.put("job_id", false);
            obj.put("blendfile", false);
        }

        if(scene != null){
            obj.put("scene", scene.toJSONObject());
        }else{
            obj.put("scene", false);
        }

        if(frame != null){
            obj.put("frame", frame.toJSONObject());
        }else{
            obj.put("frame", false);
        }

        return obj;
    }

    public String toJson(String indent){
        // Hand-built, pretty-printed text: each key line is prefixed by indent plus a tab, and
        // every value, the frame number included, is quoted; with indent "" and frame 12 the last
        // key line is a tab followed by "frame_number" : "12".
        StringBuffer json = new StringBuffer();
        json.append("{");
        json.append("\n" + indent + "\t" + "\"job_id\" : " + "\"" + this.GetJob().GetID() + "\"" + ",");
        json.append("\n" + indent + "\t" + "\"blendfile\" : " + JSONObject.quote(this.GetJob().GetBlendFileName()) + ",");
        json.append("\n" + indent + "\t" + "\"scene_name\" : " + JSONObject.quote(this.GetScene().GetName()) + ",");
        json.append("\n" + indent + "\t" + "\"frame_number\" : " + "\"" + this.GetFrame().GetNumber() + "\"");
        json.append("\n" + indent + "}");
        return json.toString();
    }
}
