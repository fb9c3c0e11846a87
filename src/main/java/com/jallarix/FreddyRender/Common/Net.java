/*
 * Builds URLs for the master server's API from the configuration and sends HTTP requests to it,
 * gathering the status code and body into a MyHttpResponse. GET parameters travel in the query
 * string, while POST sends a JSON object as the request body. It also reads the local hostname by
 * running the hostname command.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public class Net
{
    Debug debug = null;
    Configuration config = null;
    
    public static final int DEFAULT_FILE_CHUNK_SIZE = (1024 * 1024); // 1mb
    
    /**
     * Placed between the host and port and the caller's uri, so a uri of jobs ends up as
     * /api/v1/jobs.
     */
    public static final String API_URI_PREFIX = "/api/v1/";
    
    public Net(Configuration configuration)
    {
        this.config = configuration;
        this.debug = new Debug(this.config);
    }

    public void Log(String message)
    {
        debug.Log("Net : " + message);
    }

    /**
     * Waits for the command to finish, then joins all output lines with no separator, so the
     * trailing newline is dropped from the name.
     */
    public String GetMyHostname() throws Exception
    {
        Process process = Runtime.getRuntime().exec("hostname");
        process.waitFor();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuffer output = new StringBuffer();
        String line = "";
        
        while ((line = reader.readLine()) != null)
        {
            output.append(line);
        }
        
        return output.toString();
    }
    
    public URL MakeMasterRequestURL(String uri)
    {
        String url = "";
        int port = this.config.GetServerPort();
    
        if(this.config.GetServerSSL() == true)
        {
            url += "https://";
        }
        else
        {
            url += "http://";
        }
        
        url += this.config.GetServerHostname();
        
        if(port > 0)
        {
            url += (":" + String.valueOf(this.config.GetServerPort()));
        }
        
        url += Net.API_URI_PREFIX;
        
        url += uri;
        
        URL u = null;
        try
        {
            u = new URL(url);
        }
        catch(MalformedURLException ex)
        {
            this.debug.HandleException(ex);
        }
        
        return u;
    }
    
    public MyHttpResponse SendGetRequestToMaster(URL url, HashMap<String, String> params) throws IOException
    {
        return SendRequestToMaster(url, "GET", params, null);
    }
    
    public MyHttpResponse SendPostRequestToMaster(URL url, JSONObject params) throws IOException
    {
        return SendRequestToMaster(url, "POST", null, params);
    }
    
    /**
     * This two-argument form always sends the JSON object with POST.
     */
    public MyHttpResponse SendRequestToMaster(URL url, JSONObject params) throws IOException
    {
        return SendPostRequestToMaster(url, params);
    }
    
    /**
     * An empty method becomes POST. Each query parameter is URL-encoded as UTF-8 and appended with
     * a leading ampersand, a question mark being added first when the URL has none. A non-null
     * JSON object is written as UTF-8 bytes after connecting.
     */
    public MyHttpResponse SendRequestToMaster(URL url, String method, HashMap<String,String> params, JSONObject jsonParams) throws IOException
    {
        MyHttpResponse response = new MyHttpResponse();
        
        if(method.isEmpty())
        {
            method = "POST";
        }
    
        if(params != null)
        {
            String qs = "";
        
            if(url.toString().indexOf("?") == -1)
            {
                qs += "?";
            }

            for(String key : params.keySet())
            {
                qs += (
                    "&" +
                    URLEncoder.encode(key, StandardCharsets.UTF_8.toString()) +
                    "=" +
                    URLEncoder.encode(params.get(key), StandardCharsets.UTF_8.toString())
                );
            }
            
            url = new URL(url.toString() + qs);
        }
        
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
    
        int postDataLength = 0;
        byte[] postData = null;

        if(jsonParams != null)
        {
            postData = jsonParams.toString().getBytes(StandardCharsets.UTF_8);
            postDataLength = postData.length;
        }
        
        // POST fixes the body length in advance, zero when there is no JSON, so the connection
        // streams rather than buffers and the bytes written must match that length exactly.
        if(method.equals("POST"))
        {
            connection.setFixedLengthStreamingMode(postDataLength);
            connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        }

        try
        {
            // An unresolvable host is logged with the full URL before being rethrown; other
            // connect errors pass straight to the caller.
            connection.connect();
        }
        catch(UnknownHostException ex)
        {
            this.Log("Could not resolve host of url: " + url.toString());
            throw ex;
        }
        
        OutputStream os = null;
        
        if(postData != null)
        {
            os = connection.getOutputStream();
            os.write( postData );
            os.flush();
        }
        
        // HttpURLConnection's getInputStream throws IOException for error status codes, so in that
        // case no response object is returned and the exception reaches the caller.
        int responseCode = connection.getResponseCode();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        StringBuffer responseContent = new StringBuffer();
        String line = "";
        // Lines are appended without their line breaks, so a multi-line body comes back as one
        // line.
        while((line = reader.readLine()) != null)
        {
            responseContent.append(line);
        }
       
        reader.close();
       
        if(os != null)
        {
            os.close();
        }
        
        // set the response
        response.code = responseCode;
        response.body = responseContent.toString();
        
        return response;
    }
}
