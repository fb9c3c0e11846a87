/*
 * Carries one response from a route to SendResponse. A route sets one payload field, and the unset
 * defaults give a 500 with placeholder text.
 */
package com.jallarix.FreddyRender.Master;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

class MyHttpResponseInfo {
    public int code = 500;
    public String body = "Response data not set";
    public byte[] body_bytes = null;
    public File file = null;
    public String resource_name = null;
    public JSONArray json_array = null;
    public JSONObject json_object = null;

    public MyHttpResponseInfo() {
    }
}
