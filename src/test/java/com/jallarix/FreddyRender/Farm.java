package com.jallarix.FreddyRender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Test helper: starts the roles as Main starts them, each on a free port with its own --temp-dir,
 * makes test .blend files with Blender and talks to the master's API over HTTP.
 */
public class Farm {
    public static final String API = "/api/v1/resources/";
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public record Reply(int code, byte[] bytes, HttpHeaders headers) {
        public String Body() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        public JSONObject Json() {
            return new JSONObject(Body());
        }
    }

    public static Path TempDir() throws Exception {
        return Files.createTempDirectory("freddy-test");
    }

    public static int FreePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Parses the arguments and starts their roles through Main; returns the shared configuration */
    public static Configuration Start(String... args) throws Exception {
        Configuration config = new Configuration(args);
        new Main(config).Run(args);
        return config;
    }

    /** Starts a master on a free port with the given temp dir, and returns the port once it answers */
    public static int StartMaster(Path tempDir) throws Exception {
        int port = FreePort();
        Start("--master", "--port", String.valueOf(port), "--temp-dir", tempDir.toString());
        WaitFor("master to answer", 60, () -> Call(port, "GET", "jobs", null).code() == 200);
        return port;
    }

    public static void StartSlave(int port, Path tempDir) throws Exception {
        Start("--slave", "--port", String.valueOf(port), "--temp-dir", tempDir.toString());
    }

    /** Makes a .blend file with src/test/resources/make-test-blend.py */
    public static Path MakeBlend(Path file, int start, int end, String variant) throws Exception {
        Path script = Paths.get(Farm.class.getResource("/make-test-blend.py").toURI());
        Process process = new ProcessBuilder("blender", "-b", "--factory-startup", "--python", script.toString(),
            "--", file.toString(), String.valueOf(start), String.valueOf(end), variant)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, process.waitFor());
        return file;
    }

    public static Reply Call(int port, String method, String uri, Object body) throws Exception {
        return CallPath(port, method, API + uri, body);
    }

    public static Reply CallPath(int port, String method, String path, Object body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();
        HttpResponse<byte[]> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
        return new Reply(response.statusCode(), response.body(), response.headers());
    }

    public static JSONObject Job(int port, int id) throws Exception {
        return Call(port, "GET", "job/" + id, null).Json();
    }

    public static String Md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /** Posts a new job's dependency list, as the client does */
    public static Reply CreateJob(int port, String list) throws Exception {
        return Call(port, "POST", "jobs", new JSONObject().put("dependency_list", list)
            .put("dependency_list_md5", Md5(list.getBytes(StandardCharsets.UTF_8))));
    }

    /** Posts one chunk of a dependency file, as the client does */
    public static Reply SendChunk(int port, int id, String path, byte[] data, String md5) throws Exception {
        return Call(port, "POST", "job/" + id + "/dependencies", new JSONObject().put("id", id).put("path", path)
            .put("file_chunk_bytes_length", data.length).put("file_chunk_bytes_offset", 0)
            .put("file_chunk_bytes_64", Base64.getEncoder().encodeToString(data)).put("file_chunk_bytes_md5", md5)
            .put("file_chunks_count", 1).put("file_chunks_progress", 1).put("files_count", 1).put("files_count_progress", 1));
    }

    /** Submits a .blend file as a job the way the client does, and returns the job's id once it is done */
    public static int Submit(int port, Path blend) throws Exception {
        String name = blend.getFileName().toString();
        byte[] data = Files.readAllBytes(blend);
        int id = CreateJob(port, "MAIN_BLEND ::: " + name + "\n" + name + " ::: " + Md5(data) + " ::: " + data.length + "\n")
            .Json().getInt("job_id");
        assertEquals(200, SendChunk(port, id, name, data, Md5(data)).code());
        assertEquals("OK", Call(port, "POST", "job/" + id + "/dependencies/done", null).Body());
        return id;
    }

    public static void WaitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // Not there yet
            }
            Thread.sleep(200);
        }
        fail("Timed out waiting for " + what);
    }
}
