/*
 * One handler object serves both servers, and handle is synchronized, so requests run one at a
 * time. Admin changes to the shared Catalog, the failure counts and the image cache therefore take
 * effect between requests, and drawn images stay cached by key until /admin/reset.
 */
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's servers on 127.0.0.1 (or the address in stub.bind): the catalogue and search (api.catalog.example,
 * dev.studio.example), discovery (discovery.catalog.example), app updates (update.example) and
 * covers, page images and avatars (images.example), and Twitter's user lookup (api.twitter.com, for
 * the Twitter sign-in stand-in). Plain HTTP on port stub.http.port (80) answers every
 * host name; HTTPS on stub.https.port (443) starts when stub.keystore names a key store (password
 * stub.keystore.password). Requests are routed by path (and Host for discovery and Twitter) and answered from
 * Catalog. POST /admin/... on any host changes the data for tests.
 */
public class CatalogServer implements HttpHandler {
    private Catalog catalog = new Catalog();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private boolean coverExpires = true;
    private int updateVersion;
    private String updateDescription;
    private byte[] updateFile;

    CatalogServer() throws Exception {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        CatalogServer handler = new CatalogServer();
        InetAddress host = InetAddress.getByName(System.getProperty("stub.bind", "127.0.0.1"));
        String keystore = System.getProperty("stub.keystore");
        if (keystore != null) {
            char[] password = System.getProperty("stub.keystore.password", "").toCharArray();
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(host, Integer.getInteger("stub.https.port", 443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.start();
        }
        // Plain HTTP last: a client that finds port 80 open finds HTTPS ready too.
        HttpServer http = HttpServer.create(new InetSocketAddress(host, Integer.getInteger("stub.http.port", 80)), 0);
        http.createContext("/", handler);
        http.start();
        System.out.println("CatalogServer ready");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        byte[] posted = readAll(ex.getRequestBody());
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        try {
            if (path.startsWith("/admin/")) {
                send(ex, 200, "application/json", admin(path.substring(7), p, posted));
                return;
            }
            parse(new String(posted, "UTF-8"), p);
            String json;
            if (path.contains("mrdodsearch")) {
                json = catalog.search(Catalog.ids(arg(p, "sources")), arg(p, "q"));
            } else if (path.contains("mrdodquery")) {
                json = catalogue(p, ex.getRequestHeaders().getFirst("Accept-Language"));
            } else if (host.startsWith("discovery.") && path.equals("/1/recommend")) {
                json = catalog.recommend(num(p, "source"), num(p, "manga"), Catalog.ids(arg(p, "user")));
            } else if (host.startsWith("discovery.") && path.equals("/1/sources")) {
                json = catalog.discover(Catalog.ids(arg(p, "exclude")), Catalog.ids(arg(p, "user")));
            } else if (path.endsWith("/androidupdate.php")) {
                boolean offered = updateVersion > 0 && updateVersion > num(p, "c");
                json = !offered ? "" : "{\"lastVersion\":" + updateVersion + ",\"url\":"
                        + Catalog.q("http://update.example/files/update-" + updateVersion + ".apk")
                        + ",\"description\":" + Catalog.q(updateDescription) + "}";
            } else if (path.equals("/files/update-" + updateVersion + ".apk") && updateFile != null) {
                send(ex, 200, "application/vnd.android.package-archive", updateFile);
                return;
            } else if (host.startsWith("api.twitter.") && path.equals("/1.1/users/show.json")) {
                // Twitter answers only calls signed by a linked account (ParseTwitterUtils.signRequest).
                if (!String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).startsWith("OAuth oauth_token=")) {
                    // Only the header's prefix is checked, unlike Twitter, which also verifies the
                    // OAuth signature and accepts the oauth_ parameters in any order; here
                    // oauth_token must come first.
                    send(ex, 401, "application/json", "{\"errors\":[{\"message\":\"unsigned request\"}]}".getBytes("UTF-8"));
                    return;
                }
                String name = arg(p, "screen_name");
                // Any screen_name, even an unknown one, gets an answer with only these two fields,
                // unlike Twitter, which answers 404 for an unknown user and otherwise returns a
                // full user object.
                json = "{\"screen_name\":" + Catalog.q(name) + ",\"profile_image_url\":"
                        + Catalog.q("https://images.example/a/" + name + ".jpg") + "}";
            } else if (path.matches("/a/[^/]+\\.jpg")) {
                String name = path.substring(3, path.length() - 4);
                send(ex, 200, "image/jpeg", jpeg("a" + name, 96, 96,
                        Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.7f), name.substring(0, 1).toUpperCase()));
                return;
            } else if (path.startsWith("/t/") || path.startsWith("/p/")) {
                image(ex, path);
                return;
            } else {
                throw new IllegalArgumentException("no such resource");
            }
            send(ex, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
        } catch (IllegalArgumentException e) {
            send(ex, 404, "text/plain", String.valueOf(e.getMessage()).getBytes("UTF-8"));
        }
    }

    private String catalogue(Map<String, String> p, String acceptLanguage) {
        String op = arg(p, "op");
        if (op.equals("sources")) {
            return catalog.sourcesJson();
        } else if (op.equals("list")) {
            return catalog.catalogue(num(p, "source"));
        } else if (op.equals("sync")) {
            return catalog.sync(num(p, "source"), Long.parseLong(arg(p, "since")));
        } else if (op.equals("updates")) {
            return catalog.updates(num(p, "source"));
        } else if (op.equals("info")) {
            return catalog.info(arg(p, "manga"), Long.parseLong(arg(p, "since")));
        } else if (op.equals("manga")) {
            return catalog.full(catalog.manga(arg(p, "manga")));
        } else if (op.equals("mangas")) {
            return catalog.byIds(arg(p, "ids"), arg(p, "since"));
        } else if (op.equals("pages")) {
            Catalog.Chapter chapter = catalog.chapters.get(num(p, "chapter"));
            if (chapter == null) {
                throw new IllegalArgumentException("no chapter");
            }
            return catalog.pages(chapter);
        } else if (op.equals("country")) {
            // The region of the first Accept-Language entry, e.g. "fr-CA,fr" gives CA.
            String lang = acceptLanguage == null ? "" : acceptLanguage.split(",")[0];
            return "{\"country\":" + Catalog.q(lang.contains("-") ? lang.substring(lang.indexOf('-') + 1).toUpperCase() : "US") + "}";
        }
        throw new IllegalArgumentException("unknown op " + op);
    }

    private byte[] admin(String action, Map<String, String> p, byte[] posted) throws IOException {
        String result = "\"ok\"";
        if (action.equals("addChapter")) {
            Catalog.Manga manga = catalog.manga(arg(p, "manga"));
            String title = p.containsKey("title") ? p.get("title") : "Chapter " + (manga.chapters.size() + 1);
            Catalog.Chapter chapter = catalog.addChapter(manga, Collections.max(catalog.chapters.keySet()) + 1, title,
                    p.containsKey("pages") ? num(p, "pages") : 5, Catalog.clock());
            result = "{\"_id\":" + chapter.id + ",\"lastUpdate\":" + manga.lastUpdate + "}";
        } else if (action.equals("cover")) {
            Catalog.Manga manga = catalog.manga(arg(p, "manga"));
            manga.coverVersion++;
            manga.coverModified = Math.max(System.currentTimeMillis() / 1000 * 1000, manga.coverModified + 1000);
            result = "{\"lastModified\":" + manga.coverModified + "}";
        } else if (action.equals("coverExpires")) {
            coverExpires = num(p, "on") != 0;
        } else if (action.equals("failPage")) {
            String url = arg(p, "url");
            failures.put(url.contains("://") ? URI.create(url).getPath() : url, p.containsKey("count") ? num(p, "count") : 1);
        } else if (action.equals("removeManga")) {
            catalog.manga(arg(p, "manga")).removedAt = Catalog.clock();
        } else if (action.equals("update")) {
            updateVersion = num(p, "version");
            updateDescription = arg(p, "description");
            updateFile = posted.length > 0 ? posted : jpeg("update" + updateVersion, 320, 480, Color.GRAY, "v" + updateVersion);
        } else if (action.equals("reset")) {
            try {
                catalog = new Catalog();
            } catch (Exception e) {
                throw new IOException(e);
            }
            failures.clear();
            coverExpires = true;
            images.clear();
            updateVersion = 0;
            updateFile = null;
        } else {
            throw new IllegalArgumentException("unknown admin action " + action);
        }
        return result.getBytes("UTF-8");
    }

    /**
     * Covers /t/{source}/{manga}.jpg (Last-Modified, Expires unless admin coverExpires?on=0, 304 on
     * If-Modified-Since) and pages /p/{chapter}/{page}.jpg (ETag, Range: bytes=N- gives 206). A path
     * made to fail answers 500.
     */
    private void image(HttpExchange ex, String path) throws IOException {
        Integer fails = failures.get(path);
        if (fails != null && fails > 0) {
            failures.put(path, fails - 1);
            send(ex, 500, "text/plain", "failure made by the admin endpoint".getBytes("UTF-8"));
            return;
        }
        String[] ids = path.substring(3, path.length() - 4).split("/");
        int first = Integer.parseInt(ids[0]), second = Integer.parseInt(ids[1]);
        Headers request = ex.getRequestHeaders(), response = ex.getResponseHeaders();
        if (path.startsWith("/t/")) {
            Catalog.Manga manga = catalog.mangas.get(second);
            if (manga == null || manga.sourceId != first) {
                throw new IllegalArgumentException("no cover");
            }
            response.set("Last-Modified", httpDate(manga.coverModified));
            if (coverExpires) {
                response.set("Expires", httpDate(System.currentTimeMillis() + Catalog.DAY));
            }
            String since = request.getFirst("If-Modified-Since");
            if (since != null && parseHttpDate(since) >= manga.coverModified) {
                send(ex, 304, null, new byte[0]);
                return;
            }
            send(ex, 200, "image/jpeg", jpeg("t" + manga.id + "v" + manga.coverVersion, 200, 300,
                    Color.getHSBColor(((manga.id * 53 + manga.coverVersion * 97) % 360) / 360f, 0.5f, 0.8f), "#" + manga.id));
            return;
        }
        Catalog.Chapter chapter = catalog.chapters.get(first);
        if (chapter == null || second < 1 || second > chapter.pages) {
            throw new IllegalArgumentException("no page");
        }
        byte[] image = jpeg("p" + first + "_" + second, 400, 600,
                Color.getHSBColor(((first * 37 + second * 61) % 360) / 360f, 0.6f, 0.85f), "" + second);
        String etag = "\"" + first + "-" + second + "-" + image.length + "\"";
        response.set("ETag", etag);
        response.set("Accept-Ranges", "bytes");
        String ifMatch = request.getFirst("If-Match");
        String range = request.getFirst("Range");
        if (ifMatch != null && !ifMatch.equals(etag)) {
            send(ex, 412, "text/plain", new byte[0]);
        } else if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= image.length) {
                response.set("Content-Range", "bytes */" + image.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            response.set("Content-Range", "bytes " + from + "-" + (image.length - 1) + "/" + image.length);
            send(ex, 206, "image/jpeg", Arrays.copyOfRange(image, from, image.length));
        } else {
            send(ex, 200, "image/jpeg", image);
        }
    }

    /** A JPEG of one colour with the label drawn large; made once per key. */
    private byte[] jpeg(String key, int width, int height, Color color, String label) throws IOException {
        byte[] bytes = images.get(key);
        if (bytes == null) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, width / 3));
            g.drawString(label, (width - g.getFontMetrics().stringWidth(label)) / 2, height / 2 + width / 9);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            bytes = out.toByteArray();
            images.put(key, bytes);
        }
        return bytes;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Adds the pairs of a query string or form body. */
    private static void parse(String query, Map<String, String> p) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String arg(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static int num(Map<String, String> p, String key) {
        return Integer.parseInt(arg(p, key));
    }

    private static SimpleDateFormat httpFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String httpDate(long time) {
        return httpFormat().format(time);
    }

    private static long parseHttpDate(String date) {
        try {
            return httpFormat().parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
