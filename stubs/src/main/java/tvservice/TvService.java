// Stand-in for the IPTV service the app talks to (channel list, guides, archive guides, icons,
// YouTube lookups and streams), written for this project. One HTTP server answers for every host:
// the app's JVM sends its plain-HTTP requests here as a proxy (http.proxyHost/http.proxyPort).
// HTTPS requests (https.proxyHost/https.proxyPort) are tunnelled to a TLS server of its own, whose
// certificate, made with the JDK's keytool on first use, names tvservice.example; the JVM that it
// proxies trusts that certificate alone.
// Every answer is computed from the files in the data folder; unknown users and channels get
// "null". Each request served is recorded with its User-Agent.
package tvservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Data folder: lists.json (per user id: "icons", "archive" and "groups" of channels),
 * schedule.json (per chNr a day's programmes with "time" of day, "title" and "desc"),
 * youtube.json (video id to playlist URL), icon.png, and streams/HOST/PATH files.
 */
public class TvService {

    private static final char[] STORE_PASSWORD = "tvservice".toCharArray();
    private static Path keyStore;
    private static SSLContext tls;

    private final HttpServer server;
    private final HttpsServer httpsServer;
    private final ServerSocket tunnel;
    private final Path data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public TvService(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        httpsServer.createContext("/", this::handle);
        httpsServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels);
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws IOException {
        TvService service = new TvService(Paths.get(args.length > 0 ? args[0] : "stubs/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Service on 127.0.0.1:" + service.port() + "; give the app's JVM "
                + "-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + service.port()
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + service.tunnel.getLocalPort()
                + " -Djavax.net.ssl.trustStore=" + keyStore + " -Djavax.net.ssl.trustStorePassword="
                + new String(STORE_PASSWORD));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sends this JVM's plain-HTTP requests, for any host, and its HTTPS requests to the service. */
    public void proxyThisJvm() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** Each request served: "METHOD URL body | User-Agent". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
        httpsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** A key and certificate for tvservice.example, made once per JVM, trusted by the proxied JVM. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        try {
            keyStore = Files.createTempDirectory("tvservice").resolve("tls.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "tvservice", "-keyalg", "EC", "-validity", "30",
                    "-dname", "CN=tvservice.example", "-ext", "SAN=dns:tvservice.example",
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                    "-storepass", new String(STORE_PASSWORD)).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = Files.newInputStream(keyStore)) {
                keys.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, STORE_PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> pipeTunnel(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers "CONNECT host:port" and joins the tunnel to the TLS server, whatever the host: the
     * client's own certificate check refuses hosts other than tvservice.example.
     */
    private void pipeTunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // Skips the CONNECT request up to the blank line that ends it.
            for (int matched = 0; matched < 4; ) {
                int b = in.read();
                if (b < 0) return;
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                    // the tunnel closed
                }
            });
            up.start();
            server.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException e) {
            // the tunnel closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange instanceof HttpsExchange
                ? URI.create("https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI())
                : exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String entry = exchange.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body)
                + " | " + exchange.getRequestHeaders().getFirst("User-Agent");
        requests.add(entry);
        if (System.getProperty("tvservice.log") != null) System.out.println(entry);
        String form = body.isEmpty() ? uri.getRawQuery() : body;
        String path = uri.getPath();
        try {
            switch (path) {
                case "/common/scripts/post_data_local_fs.php":
                    reply(exchange, channelList(param(form, "cid")));
                    break;
                case "/common/scripts/get_epg_remote.php":
                    reply(exchange, epgNow(params(form, "list[]")));
                    break;
                case "/common/scripts/get_single_local.php":
                    reply(exchange, singleEpg(param(form, "channel")));
                    break;
                case "/common/scripts/get_prog_local.php":
                    reply(exchange, dayGuide(param(form, "channel"), LocalDate.now(), false));
                    break;
                case "/common/scripts/get_archive_update.php":
                    LocalDate day = java.time.Instant.ofEpochSecond(Long.parseLong(param(form, "day")))
                            .atZone(ZoneId.systemDefault()).toLocalDate();
                    reply(exchange, dayGuide(param(form, "channel"), day, true));
                    break;
                case "/get_video_info":
                    // Only video ids listed in youtube.json are known here. The answer carries
                    // just status and the URL-encoded hlsvp playlist, where YouTube's own
                    // get_video_info answer holds many more fields. A failure here gives bare
                    // status=fail with no errorcode or reason, unlike the public answer, which
                    // includes both.
                    JsonElement playlist = json("youtube.json").get(param(form, "video_id"));
                    reply(exchange, playlist == null ? "status=fail"
                            : "status=ok&hlsvp=" + URLEncoder.encode(playlist.getAsString(), "UTF-8"));
                    break;
                default:
                    Path file = path.startsWith("/icons/") ? data.resolve("icon.png")
                            : data.resolve("streams").resolve(uri.getHost() + path).normalize();
                    if (file.startsWith(data) && Files.isRegularFile(file)) {
                        send(exchange, 200, Files.readAllBytes(file));
                    } else {
                        send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The user's list: channel 0 is the group list, where pos is the index before the group's first channel. */
    private String channelList(String cid) throws IOException {
        JsonObject list = json("lists.json").getAsJsonObject(cid == null ? "" : cid);
        if (list == null) return "null";
        JsonArray groups = new JsonArray();
        JsonArray channels = new JsonArray();
        channels.add(groups);
        for (JsonElement g : list.getAsJsonArray("groups")) {
            JsonObject group = new JsonObject();
            group.addProperty("name", g.getAsJsonObject().get("name").getAsString());
            group.addProperty("pos", channels.size() - 1);
            groups.add(group);
            for (JsonElement c : g.getAsJsonObject().getAsJsonArray("channels")) {
                JsonObject channel = c.getAsJsonObject().deepCopy();
                channel.addProperty("pos", channels.size());
                channel.addProperty("gr", group.get("name").getAsString());
                for (String key : new String[] {"par", "agent"}) {
                    if (!channel.has(key)) channel.addProperty(key, "");
                }
                channels.add(channel);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("iconsSmall", list.get("icons"));
        reply.add("archive", list.get("archive"));
        reply.add("channels", channels);
        return reply.toString();
    }

    /** Per channel the programme on now, its start and the next programme's start. */
    private String epgNow(List<String> chNrs) throws IOException {
        JsonObject epg = new JsonObject();
        JsonObject start1 = new JsonObject();
        JsonObject start2 = new JsonObject();
        for (String chNr : chNrs) {
            List<Programme> fromNow = fromNow(chNr);
            if (fromNow.isEmpty()) continue;
            epg.addProperty(chNr, fromNow.get(0).title);
            start1.addProperty(chNr, fromNow.get(0).start);
            start2.addProperty(chNr, fromNow.get(1).start);
        }
        if (epg.size() == 0) return "null";
        JsonObject reply = new JsonObject();
        reply.add("epg1", epg);
        reply.add("start1", start1);
        reply.add("start2", start2);
        reply.addProperty("empty", "false");
        return reply.toString();
    }

    /** The programme on now and the next one, times in epoch seconds. */
    private String singleEpg(String chNr) throws IOException {
        List<Programme> fromNow = fromNow(chNr);
        if (fromNow.isEmpty()) return "null";
        Programme current = fromNow.get(0);
        Programme next = fromNow.get(1);
        JsonObject reply = new JsonObject();
        reply.addProperty("epg1", current.title);
        reply.addProperty("epg2", next.title);
        reply.addProperty("description", current.desc.replace("\n", "<br />"));
        reply.addProperty("start1", current.start);
        reply.addProperty("start2", next.start);
        reply.addProperty("stop2", next.stop);
        return reply.toString();
    }

    /** The day's programmes as parallel arrays, with descriptions for the archive. */
    private String dayGuide(String chNr, LocalDate day, boolean withDesc) throws IOException {
        List<Programme> programmes = programmes(chNr, day);
        if (programmes.isEmpty()) return "null";
        JsonObject reply = new JsonObject();
        for (String key : withDesc ? new String[] {"epg", "start", "stop", "desc"} : new String[] {"epg", "start", "stop"}) {
            reply.add(key, new JsonArray());
        }
        for (Programme p : programmes) {
            reply.getAsJsonArray("epg").add(p.title);
            reply.getAsJsonArray("start").add(p.start);
            reply.getAsJsonArray("stop").add(p.stop);
            if (withDesc) reply.getAsJsonArray("desc").add(p.desc.replace("\n", "<br />"));
        }
        return reply.toString();
    }

    /** The programme on now and those after it up to tomorrow's last, or none. */
    private List<Programme> fromNow(String chNr) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        List<Programme> programmes = new ArrayList<>();
        for (int offset = -1; offset <= 1; offset++) {
            programmes.addAll(programmes(chNr, LocalDate.now().plusDays(offset)));
        }
        for (int i = 0; i < programmes.size(); i++) {
            if (programmes.get(i).start <= now && now < programmes.get(i).stop) {
                return programmes.subList(i, programmes.size());
            }
        }
        return new ArrayList<>();
    }

    /** The schedule placed on the day; each programme stops when the next starts. */
    private List<Programme> programmes(String chNr, LocalDate day) throws IOException {
        List<Programme> result = new ArrayList<>();
        JsonArray schedule = chNr == null ? null : json("schedule.json").getAsJsonArray(chNr);
        if (schedule == null) return result;
        for (int i = 0; i < schedule.size(); i++) {
            JsonObject entry = schedule.get(i).getAsJsonObject();
            JsonObject following = schedule.get((i + 1) % schedule.size()).getAsJsonObject();
            Programme p = new Programme();
            p.title = entry.get("title").getAsString();
            p.desc = entry.has("desc") ? entry.get("desc").getAsString() : "";
            p.start = epoch(day, entry.get("time").getAsString());
            p.stop = epoch(i + 1 < schedule.size() ? day : day.plusDays(1), following.get("time").getAsString());
            result.add(p);
        }
        return result;
    }

    private static long epoch(LocalDate day, String time) {
        return day.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private JsonObject json(String name) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve(name))).getAsJsonObject();
    }

    private static String param(String form, String name) {
        List<String> values = params(form, name);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> params(String form, String name) {
        List<String> values = new ArrayList<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class Programme {
        String title;
        String desc;
        long start;
        long stop;
    }
}
