// A stand-in for Instagram's web server, for local runs and tests. It serves post pages (/p/<code>/),
// profile pages (/<user>/) and media (/media/<file>) over HTTPS on 127.0.0.1:443, each page built at
// request time from a data folder (posts/<code>.properties, profiles/<user>.properties, media/), or a
// profile page sent as it is from profiles/<user>.html.
// Usage: java stubs/instagram/InstagramStandIn.java <data folder> <keystore.p12> <password>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InstagramStandIn {
    static final String MEDIA = "https://www.instagram.com/media/";
    static final String HTML = "text/html; charset=utf-8"; // as Instagram names it
    static Path data;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java InstagramStandIn.java <data folder> <keystore.p12> <password>");
            System.exit(2);
        }
        data = Path.of(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // Listens only on the loopback address, unlike Instagram's public servers.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", InstagramStandIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("listening");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            int code = route(ex, ex.getRequestURI().getPath()); // the query string is not part of the path
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + code);
        } finally {
            ex.close();
        }
    }

    static int route(HttpExchange ex, String path) throws IOException {
        String[] s = path.replaceAll("^/+|/+$", "").split("/+");
        if (s[0].equals("media") && (s.length == 2 || s.length == 3)) {
            Path file = safe(data.resolve("media"), s[s.length - 1]);
            if (file != null && Files.isRegularFile(file)) {
                String name = file.getFileName().toString();
                String type = name.endsWith(".jpg") ? "image/jpeg"
                        : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
                return send(ex, 200, type, Files.readAllBytes(file));
            }
        } else if (s[0].equals("p") && s.length == 2) {
            Properties post = load(safe(data.resolve("posts"), s[1] + ".properties"));
            if (post != null && post.getProperty("user") != null && post.getProperty("image") != null
                    && post.getProperty("profile_pic") != null) {
                return send(ex, 200, HTML, text(postPage(post)));
            }
        } else if (s.length == 1 && !s[0].isEmpty()) {
            Path page = safe(data.resolve("profiles"), s[0] + ".html");
            if (page != null && Files.isRegularFile(page)) {
                return send(ex, 200, HTML, Files.readAllBytes(page));
            }
            Properties profile = load(safe(data.resolve("profiles"), s[0] + ".properties"));
            if (profile != null && profile.getProperty("picture") != null) {
                return send(ex, 200, HTML, text(profilePage(s[0], profile)));
            }
        }
        return send(ex, 404, "text/plain; charset=utf-8", text("not found: " + path + "\n"));
    }

    static String postPage(Properties post) {
        String user = post.getProperty("user");
        String caption = post.getProperty("caption", "");
        String video = post.getProperty("video", "");
        // The like and comment counts are always 12 and 3 here, whereas Instagram's description
        // gives each post's real counts.
        String description = "12 Likes, 3 Comments - " + user + " (@" + user + ") on Instagram"
                + (caption.isEmpty() ? "" : ": \u201c" + caption + "\u201d");
        String edges = caption.isEmpty() ? "[]" : "[{\"node\": {\"text\": " + json(caption) + "}}]";
        return "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\" />\n"
                + "<meta property=\"og:image\" content=\"" + html(MEDIA + post.getProperty("image")) + "\" />\n"
                + (video.isEmpty() ? "" : "<meta property=\"og:video\" content=\"" + html(MEDIA + video) + "\" />\n")
                + "<meta property=\"og:description\" content=\"" + html(description) + "\" />\n"
                + "</head>\n<body>\n<script>window._sharedData = {\"graphql\": {\"shortcode_media\": {"
                + "\"viewer_has_liked\": false, \"owner\": {\"profile_pic_url\": "
                + json(MEDIA + post.getProperty("profile_pic")) + ", \"username\": " + json(user) + "}, "
                + "\"edge_media_to_caption\": {\"edges\": " + edges + "}, \"caption_is_edited\": false}}};</script>\n"
                + "</body>\n</html>\n";
    }

    static String profilePage(String user, Properties profile) {
        String bio = profile.getProperty("bio");
        return "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\" />\n"
                + "<link rel=\"alternate\" href=\"https://www.instagram.com/?username=" + html(user) + "\" />\n"
                + "</head>\n<body>\n<script>window._sharedData = {\"user\": {"
                + "\"biography\": " + (bio == null ? "null" : json(bio)) + ", \"blocked_by_viewer\": false, "
                + "\"profile_pic_url_hd\": " + json(MEDIA + "s320x320/" + profile.getProperty("picture"))
                + ", \"username\": " + json(user) + "}};</script>\n</body>\n</html>\n";
    }

    // A file named by one path segment inside dir, or null for names that could leave it.
    static Path safe(Path dir, String name) {
        return name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")
                ? null : dir.resolve(name);
    }

    static Properties load(Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // A JSON string literal; '<' is written as \u003c so that no text can close the script block.
    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<') {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        return code;
    }
}
