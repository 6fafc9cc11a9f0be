package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the crash log host named by the BRHost meta-data (the real one can't be had
 * here), on 127.0.0.1 only. POST /crashlog with the form fields name and log (base64 of the
 * gzipped log) is kept: logs() gives the texts received, oldest first. After refuseWith(status)
 * each upload is counted in posts() but answered with that status and not kept.
 */
public final class CrashLogServer implements HttpHandler {
    private final HttpServer server;
    private final List<String> logs = new ArrayList<String>();
    private int posts;
    private int refuseWith;

    public CrashLogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/crashlog", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> logs() {
        return new ArrayList<String>(logs);
    }

    public synchronized int posts() {
        return posts;
    }

    public synchronized void refuseWith(int status) {
        refuseWith = status;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 400;
        try {
            Map<String, String> form = UpdateServer.query(new String(UpdateServer.readAll(ex.getRequestBody()), "UTF-8"));
            byte[] log = UpdateServer.readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(form.get("log")))));
            synchronized (this) {
                posts++;
                if (refuseWith != 0) {
                    status = refuseWith;
                } else {
                    logs.add(new String(log, "UTF-8"));
                    status = 200;
                }
            }
            System.out.println("[crash log host] " + form.get("name") + ": " + status);
        } catch (Exception e) {
            System.out.println("[crash log host] bad upload: " + e);
        }
        UpdateServer.send(ex, status, new byte[0]);
    }
}
