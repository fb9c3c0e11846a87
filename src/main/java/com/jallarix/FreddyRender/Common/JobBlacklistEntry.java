/*
 * Immutable hostname and reason pair stored in a job's blacklist; Job matches entries by exact
 * hostname and serializes each one as an object with "hostname" and "reason" keys.
 */
package com.jallarix.FreddyRender.Common;

import org.json.JSONObject;

class JobBlacklistEntry{
    //----- Members -----//
    private String hostname = "";
    private String reason = "";

    //----- Constructors and initializers -----//
    public JobBlacklistEntry(String hostname, String reason){
        this.hostname = hostname;
        this.reason = reason;
    }

    //----- Accessors and mutators -----//
    public String GetHostname(){
        return this.hostname;
    }

    public String GetReason(){
        return this.reason;
    }

    /**
     * Both values are written as given, including empty strings.
     */
    public JSONObject toJSONObject(){
        JSONObject obj = new JSONObject();
        obj.put("hostname", this.GetHostname());
        obj.put("reason", this.GetReason());
        return obj;
    }
}
