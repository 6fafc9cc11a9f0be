package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's update server (the real one can't be had here), on 127.0.0.1 only.
 * It serves a folder that a test or the start makes:
 * <pre>
 *   logic/N.lvl                           logic lists; the highest N is the version announced
 *   logic/VERSION/NAME                    the files of each version
 *   logic/patches/TO/FROM/NAME.patch      bsdiff patches
 * </pre>
 * Requests: /version/PACKAGE (version config), /res/... (files, with Range support) and
 * /query/PACKAGE?name&amp;currentVersion&amp;patchVersion (patch query).
 */
public final class UpdateServer implements HttpHandler {
    private final File root;
    private final HttpServer server;

    public UpdateServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/version/")) {
                send(ex, 200, ("{\"lvlVersion\":\"" + latestVersion() + "\",\"resUrl\":\"" + base + "/res\",\"resQueryUrl\":\""
                        + base + "/query\"}").getBytes("UTF-8"));
            } else if (path.startsWith("/query/")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                File patch = new File(root, "logic/patches/" + q.get("patchVersion") + "/" + q.get("currentVersion") + "/" + q.get("name") + ".patch");
                String body = patch.isFile() ? "{\"method\":2,\"md5\":\"" + md5(patch) + "\",\"size\":" + patch.length() + "}" : "{\"method\":1}";
                send(ex, 200, body.getBytes("UTF-8"));
            } else if (path.startsWith("/res/") && !path.contains("..") && new File(root, path.substring(5)).isFile()) {
                sendFile(ex, new File(root, path.substring(5)));
            } else {
                send(ex, 404, "not found".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            send(ex, 500, e.toString().getBytes("UTF-8"));
        }
    }

    private int latestVersion() {
        int latest = 0;
        String[] names = new File(root, "logic").list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+\\.lvl")) {
                latest = Math.max(latest, Integer.parseInt(name.substring(0, name.length() - 4)));
            }
        }
        return latest;
    }

    /** A "Range: bytes=a-b" request gets 206 and those bytes; any other gets 200 and the whole file. */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        long length = file.length();
        long start = 0, end = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1]));
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        byte[] data = new byte[(int) Math.max(0, end - start + 1)];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        in.seek(start);
        in.readFully(data);
        in.close();
        send(ex, status, data);
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Serves the folder given as the first argument on port 8080 until stopped. */
    public static void main(String[] args) throws IOException {
        new UpdateServer(new File(args[0]), 8080);
    }
}
