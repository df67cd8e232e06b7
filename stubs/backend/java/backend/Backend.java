/*
 * Stand-in for the app's backend (stubs/backend): the JSON service at AppState.serviceUrl and the
 * files under AppState.filesUrl, served on 127.0.0.1. The app reaches it through the JVM's proxy
 * setting (http.proxyHost / http.proxyPort), which also gives the port it listens on.
 * A request body is {"data": Base64(DES(URL-encoded JSON))}; the answer is
 * {"ResultValue": the same encoding of the answer, "isError": bool}. The commands are in BackendState.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

public class Backend {
    public static final String SERVICE_PATH = "/CommonWCF/AppService.svc/apps";
    public static final String FILES_PATH = "/CommonWCF/files/MIZPICK/";

    private static HttpServer server;
    private static BackendState state;
    private static Key key;

    /** Starts the stand-in once on 127.0.0.1 at http.proxyPort, and loads its state anew from the seed data. */
    public static synchronized BackendState startFresh(String passphrase) throws Exception {
        key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(passphrase.getBytes()));
        state = new BackendState(read(Backend.class.getResourceAsStream("/backend/seed.json")));
        if (server == null) {
            int port = Integer.parseInt(System.getProperty("http.proxyPort", "18080"));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext(SERVICE_PATH, Backend::service);
            server.createContext(FILES_PATH, Backend::file);
            server.start();
        }
        return state;
    }

    private static void service(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            String data = new JSONObject(read(exchange.getRequestBody())).getString("data");
            JSONObject request = new JSONObject(decode(data));
            JSONObject result;
            synchronized (Backend.class) {
                result = state.run(request, baseUrl(exchange) + FILES_PATH);
            }
            answer.put("ResultValue", encode(result.toString()));
            answer.put("isError", false);
        } catch (Exception ex) {
            String message = ex.getMessage() == null || ex.getMessage().isEmpty() ? ex.toString() : ex.getMessage();
            try {
                answer.put("ResultValue", encode(message));
                answer.put("isError", true);
            } catch (Exception ignored) {
                // org.json refuses no string
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(FILES_PATH.length());
        InputStream in = name.contains("/") || name.contains("..") ? null : Backend.class.getResourceAsStream("/backend/files/" + name);
        if (in == null) {
            send(exchange, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // images go out as plain bytes, so that URL.getContent() hands the app a stream to decode
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        send(exchange, 200, type, in.readAllBytes());
    }

    /** The scheme and host that the app asked for, so that the URLs the stand-in hands out lead back to it. */
    private static String baseUrl(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        if (uri.getScheme() != null && uri.getAuthority() != null) {
            return uri.getScheme() + "://" + uri.getAuthority();
        }
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        in.close();
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** URL-encode, DES (ECB, PKCS5) and Base64 with a line break every 76 characters, as android.util.Base64.DEFAULT writes it. */
    static String encode(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] bytes = cipher.doFinal(URLEncoder.encode(text, "UTF-8").getBytes(StandardCharsets.US_ASCII));
        return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(bytes) + "\n";
    }

    static String decode(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] bytes = cipher.doFinal(Base64.getMimeDecoder().decode(data));
        return URLDecoder.decode(new String(bytes, StandardCharsets.US_ASCII), "UTF-8");
    }
}
