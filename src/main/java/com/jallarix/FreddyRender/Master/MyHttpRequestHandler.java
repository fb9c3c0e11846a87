/*
 * Handles every HTTP request to the master server. handle() wraps the real work so any exception
 * becomes a 500 response, and it closes the exchange in every case. Each request body is read into
 * a string and offered first to the APIv1 handler. If that returns null, the path is mapped to a
 * bundled static resource, with index.html as the fallback for unknown paths. SendResponse then
 * turns whichever payload field is set on the response info into headers and bytes.
 */
package com.jallarix.FreddyRender.Master;

import com.jallarix.FreddyRender.Common.Util;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

class MyHttpRequestHandler implements HttpHandler {
    Configuration config = null;
    private Master master = null;
    private APIv1 api = null;
    private Util util = null;
    private Debug debug = null;

    MyHttpRequestHandler(Configuration config, Master master, MyHttpServer server) {
        this.config = config;
        this.master = master;

        api = new APIv1(this.master, this.config);
        util = new Util(this.config);
        debug = new Debug(this.config);
    }

    public void Log(String s) {
        debug.Log("HTTP : " + s);
    }

    @Override
    public void handle(HttpExchange exchange) {
        Exception error = null;

        try {
            _handle(exchange);
        } catch (Exception e) {
            error = e;
        }

        // If _handle already sent headers before failing, sending them again throws. That is
        // caught and ignored so the exchange is still closed below.
        if (error != null) {
            debug.HandleException(error);

            MyHttpResponseInfo resp_info = new MyHttpResponseInfo();

            resp_info.code = 500;
            resp_info.body = "FATAL EXCEPTION";

            try {
                // The length is the string's char count, which equals its byte count here because
                // the body is plain ASCII.
                exchange.sendResponseHeaders(resp_info.code, resp_info.body.length());

                OutputStream stream = exchange.getResponseBody();
                stream.write(resp_info.body.getBytes());
                stream.flush();
                stream.close();
            } catch (Exception e) {
            }
        }

        exchange.close();
    }

    private void _handle(HttpExchange exchange) throws Exception {
        MyHttpResponseInfo resp = null;
        URI uri = exchange.getRequestURI();
        String request = uri.getPath();
        HashMap<String, String> vars = new HashMap<String, String>();
        // The body is read up front, before routing, so the API handler receives it as a string.
        String body = RequestBodyToString(exchange);

        Log("Got URI Request: " + exchange.getRequestMethod() + " " + uri.toString());

        if ((resp = api.handleResponse(uri, exchange, body)) == null) {
            if ((resp = EmberJs(uri, exchange)) == null) {
                resp = new MyHttpResponseInfo();

                Log("Received unknown request: " + request);

                vars.put("page_title", "Page Not Found");

                resp.code = 404;
                resp.body = "File not found";
            }
        }

        if (IsHTMLRequestExtension(exchange)) {
        }

        SendResponse(exchange, resp);
    }

    private void SendResponse(HttpExchange exchange, MyHttpResponseInfo resp) throws Exception {
        OutputStream stream = exchange.getResponseBody();
        Headers resp_headers = exchange.getResponseHeaders();

        // Payload conversion picks one source in order: resource, then JSON array, then JSON
        // object. The source field is cleared once its content moves into body_bytes or body.
        if (resp.resource_name != null) {
            resp.body_bytes = util.ResourceToBytes(resp.resource_name);
            resp.resource_name = null;
        } else if (resp.json_array != null) {
            resp.body = resp.json_array.toString();
            resp.json_array = null;
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        } else if (resp.json_object != null) {
            resp.body = resp.json_object.toString();
            resp.json_object = null;
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }

        // A file wins over body_bytes, which wins over body. File responses get a long private
        // cache lifetime and the file's modification time as Last-Modified.
        if (resp.file != null) {
            resp_headers.add("Cache-Control", "private, max-age=533280");

            File f = new File(resp.file.toString());

            resp_headers.add("Last-Modified", new Date(f.lastModified()).toString());
            // File.length() gives the byte count that Files.copy streams, so the declared length
            // matches.
            exchange.sendResponseHeaders(resp.code, resp.file.length());

            Files.copy(resp.file.toPath(), stream);

            stream.flush();
            stream.close();
        } else if (resp.body_bytes != null) {
            exchange.sendResponseHeaders(resp.code, resp.body_bytes.length);

            stream.write(resp.body_bytes);
            stream.flush();
            stream.close();
        } else {
            // The declared length counts the encoded bytes, so non-ASCII bodies match it.
            byte[] body = resp.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(resp.code, body.length);

            stream.write(body);
            stream.flush();
            stream.close();
        }
    }

    private boolean IsHTMLRequestExtension(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();

        if (path.equals("/"))
            return true;

        if (Pattern.compile("\\.html$").matcher(path).find())
            return true;
        else
            return false;
    }

    private MyHttpResponseInfo EmberJs(URI uri, HttpExchange exchange) throws Exception {
        MyHttpResponseInfo resp_info = new MyHttpResponseInfo();
        String path = null;
        String uri_path = uri.getPath();

        // Mapping examples: "/favicon.ico" serves res/ember/img/freddy.jpg, and "/" becomes
        // res/ember/index.html. A path with no matching resource, such as "/jobs/3", also serves
        // res/ember/index.html.
        if (uri_path.equals("/favicon.ico"))
            path = "res/ember/img/freddy.jpg";
        else
            path = "res/ember" + uri_path;

        if (path.equals("res/ember/"))
            path = path + "index.html";
        else if (!util.ResourceExists(path))
            path = "res/ember/index.html";

        // The code is 200 even for the index fallback; the bytes are loaded later in SendResponse.
        resp_info.resource_name = path;
        resp_info.code = 200;

        return resp_info;
    }

    // Shared

    private String RequestBodyToString(HttpExchange exchange) throws Exception {
        // A missing Content-Length header leaves the length at zero, so the body is the empty
        // string. A non-numeric value throws and ends in the 500 path of handle().
        int content_length = 0;

        Headers headers = exchange.getRequestHeaders();
        List<String> values = headers.get("Content-Length");

        if (values != null && values.size() > 0)
            content_length = Integer.valueOf(values.get(0));

        // Buffer only the bytes that actually arrive, up to the declared length
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int remaining = content_length;

        // Each read asks for at most the remaining count, so nothing past the declared length is
        // consumed. For example, 20,000 bytes arrive as reads of up to 8192, 8192 and 3616.
        while (remaining > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, remaining));

            // If the stream ends before the declared length, reading stops early and keeps what
            // arrived.
            if (n < 0)
                break;

            received.write(buffer, 0, n);
            remaining -= n;
        }

        return util.ReadInputStream(new ByteArrayInputStream(received.toByteArray()), received.size());
    }

    /**
     * Returns the empty string when the header is absent or has no values.
     */
    private String GetFirstHeaderValue(HttpExchange exchange, String name) {
        String string = "";
        Headers headers = exchange.getRequestHeaders();
        List<String> values;

        if ((values = headers.get(name)) != null) {
            if (values.size() > 0)
                string = values.get(0);
        }

        return string;
    }
}
