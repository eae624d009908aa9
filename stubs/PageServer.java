/*
 * PageServer: a stand-in for the browser's transcoding server, which can't be had here.
 *
 * Run: java [-Dsearch=<engine URL>] stubs/PageServer.java [port]   (default port 80, 127.0.0.1 only);
 * a search from the home page asks the engine URL with the query "q=<words>".
 * and point the client at it (Engine.serverUrl = "http://127.0.0.1:<port>/").
 *
 * The client POSTs a body of fields `(char)key '=' value '\0'`: 117 is the URL-encoded "/obml/" + target
 * URL, 106 the form data of a submit (k=v&k=v), 102 the referrer, 100 the screen caps "w:..;h:..;i:..".
 * The server fetches the target itself (file: URLs, or http:/https: through HttpURLConnection), turns the
 * HTML into the page stream that PageLoader.processElements reads and answers
 * 200 with it, or 403 with a short message, which the client shows as an error.
 *
 * Form methods: the client sends back only the action URL (117) and the form data (106), never the form
 * record's id byte, so the method of each action is remembered here when its form is rendered; an
 * action not seen before is sent as GET (the query replaces the action's own query).
 *
 * Feeds: a page that names an RSS or Atom feed (<link rel="alternate">) gets a link to feed:subscribe//<feed URL>.
 * The feed: addresses (subscribe, unsubscribe, reload, start, manage) are answered here from the list of
 * subscribed feeds, kept while the server runs; the start page reads each feed at its address every time.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageServer {
    static final Map<String, String> formMethods = new ConcurrentHashMap<>();
    static final Set<String> feeds = Collections.synchronizedSet(new LinkedHashSet<>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PageServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("PageServer listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            Map<Character, String> f = new HashMap<>();
            for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\0"))
                if (field.length() >= 2 && field.charAt(1) == '=') f.put(field.charAt(0), field.substring(2));
            String target = unescape(f.getOrDefault((char) 117, ""));
            if (!target.startsWith("/obml/")) throw new IOException("Bad request");
            target = target.substring(6).trim();
            if (!target.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:\\D.*")) target = "http://" + target;  // typed "www.x.org", "localhost:8080"
            String query = normalizeQuery(f.get((char) 106));
            String caps = f.getOrDefault((char) 100, "");
            Matcher w = Pattern.compile("w:(\\d+)").matcher(caps);
            int width = w.find() ? Integer.parseInt(w.group(1)) : 176;
            String post = null;
            if (target.startsWith("search:")) {             // the home page's search field: -Dsearch=<engine URL>
                if (System.getProperty("search") == null) throw new IOException("No search engine set");
                target = System.getProperty("search");
            }
            if (query != null && "POST".equals(formMethods.get(target))) post = query;
            else if (query != null) target = strip(target, '#').replaceFirst("\\?.*", "") + "?" + query;
            Resource r = target.startsWith("feed:") ? feedPage(target) : fetch(target, post, f.get((char) 102));
            Page page = new Page(r.url, width - 20, !caps.contains("i:2"));
            // A client without a session (field 99) gets one.
            page.session = f.getOrDefault((char) 99, "").isEmpty() ? Long.toHexString(new Random().nextLong()) : null;
            answer = page.render(r);
            System.out.println((post != null ? "POST " : "GET ") + target + " -> " + answer.length + " bytes");
        } catch (Exception e) {
            status = 403;
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            answer = Arrays.copyOf(msg.getBytes(StandardCharsets.UTF_8), Math.min(120, msg.getBytes(StandardCharsets.UTF_8).length));
            System.out.println("403 " + msg);
        }
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/octet-stream" : "text/plain");
        ex.sendResponseHeaders(status, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    // ---- fetching ----

    static class Resource { String url, type; byte[] body; }

    static Resource fetch(String url, String post, String referrer) throws IOException {
        Resource r = new Resource();
        URL u;
        try { u = new URL(url); } catch (MalformedURLException e) { throw new IOException("Bad address: " + url); }
        String fragment = u.getRef() != null ? "#" + u.getRef() : "";
        if (u.getProtocol().equals("file")) {
            File file = new File(unescape(u.getPath()));
            if (!file.isFile()) throw new IOException("Not found: " + url);
            r.body = Files.readAllBytes(file.toPath());
            String name = file.getName().toLowerCase();
            r.type = name.matches(".*\\.(png|gif)") ? "image/" + name.substring(name.length() - 3)
                    : name.matches(".*\\.jpe?g") ? "image/jpeg" : name.endsWith(".txt") ? "text/plain" : "text/html";
            r.url = url;
        } else if (u.getProtocol().equals("http") || u.getProtocol().equals("https")) {
            try {
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; PageServer)");
                if (referrer != null && referrer.startsWith("http")) c.setRequestProperty("Referer", referrer);
                if (post != null) {
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
                }
                int code = c.getResponseCode();
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                r.body = in == null ? new byte[0] : in.readNBytes(4 << 20);
                if (r.body.length == 0 && code >= 400) throw new IOException("HTTP " + code + " " + url);
                r.type = c.getContentType() != null ? c.getContentType() : "text/html";
                r.url = c.getURL().toString() + (c.getURL().getRef() == null ? fragment : "");
            } catch (UnknownHostException e) {
                throw new IOException("Unknown host: " + u.getHost());
            } catch (ConnectException | SocketTimeoutException e) {
                throw new IOException("Cannot reach " + u.getHost() + ": " + e.getMessage());
            }
        } else {
            throw new IOException("Unsupported address: " + url);
        }
        return r;
    }

    // ---- feeds ----

    // feed:<command>//<argument>: the argument is the feed URL for subscribe and unsubscribe, a time otherwise.
    static Resource feedPage(String target) throws IOException {
        String command = target.replaceFirst("//.*", ""), arg = target.replaceFirst("^[^/]*//", ""), time = "//" + System.currentTimeMillis();
        if (command.equals("feed:subscribe")) feeds.add(arg);
        else if (command.equals("feed:unsubscribe")) feeds.remove(arg);
        else if (!command.matches("feed:(start|reload|manage)")) throw new IOException("Bad address: " + target);
        boolean manage = command.matches("feed:(manage|unsubscribe)");
        StringBuilder h = new StringBuilder("<html><head><title>Feeds</title></head><body>");
        if (feeds.isEmpty()) h.append("<p>No feeds subscribed.</p>");
        for (String feed : feeds.toArray(new String[0])) {
            if (manage) { h.append("<p>").append(html(feed)).append("<br><a href=\"feed:unsubscribe//").append(html(feed)).append("\">Unsubscribe</a></p>"); continue; }
            try {
                Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(fetch(feed, null, null).body)).getDocumentElement();
                Element channel = (Element) doc.getElementsByTagName("channel").item(0);    // RSS: the title stands in <channel>
                h.append("<h3>").append(html(child(channel != null ? channel : doc, "title"))).append("</h3><ul>");
                NodeList items = doc.getElementsByTagName(doc.getTagName().equals("feed") ? "entry" : "item");
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    String link = child(item, "link");                              // RSS: the link's text
                    NodeList links = item.getElementsByTagName("link");              // Atom: the href of the alternate link
                    for (int k = 0; k < links.getLength() && link.isEmpty(); k++)
                        if (((Element) links.item(k)).getAttribute("rel").matches("|alternate")) link = ((Element) links.item(k)).getAttribute("href");
                    h.append("<li><a href=\"").append(html(new URL(new URL(feed), link).toString())).append("\">").append(html(child(item, "title"))).append("</a></li>");
                }
                h.append("</ul>");
            } catch (Exception e) {
                h.append("<p>").append(html(feed)).append(": ").append(html(String.valueOf(e.getMessage()))).append("</p>");
            }
        }
        h.append("<p><a href=\"feed:reload").append(time).append("\">Reload</a> <a href=\"feed:manage").append(time).append("\">Manage feeds</a></p></body></html>");
        Resource r = new Resource();
        r.url = target;
        r.type = "text/html";
        r.body = h.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    // The text of the element's first child element with this name, or "".
    static String child(Element e, String name) {
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) return n.getTextContent().trim();
        return "";
    }

    static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }

    // Percent-decodes as UTF-8; '+' stays '+', as the client never writes '+' for a space.
    static String unescape(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s, i + 1) && isHex(s, i + 2)) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static boolean isHex(String s, int i) { return Character.digit(s.charAt(i), 16) >= 0; }

    // The client escapes neither '+' nor '/' in form data; re-encode each pair so a literal '+' survives.
    static String normalizeQuery(String q) {
        if (q == null) return null;
        StringBuilder b = new StringBuilder();
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = unescape(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : unescape(pair.substring(eq + 1));
            if (k.isEmpty()) continue;
            if (b.length() > 0) b.append('&');
            b.append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8));
        }
        return b.toString();
    }

    static String strip(String url, char c) { int i = url.indexOf(c); return i < 0 ? url : url.substring(0, i); }

    // ---- HTML to page stream ----

    static final Set<String> PARAGRAPHS = Set.of("p", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "dl", "pre",
            "blockquote", "table", "form", "address", "figure", "fieldset", "hr");
    static final Set<String> BLOCKS = Set.of("div", "li", "tr", "dt", "dd", "section", "article", "header", "footer",
            "nav", "main", "aside", "center", "caption", "figcaption", "legend", "body", "html");
    static final Set<String> SKIPPED = Set.of("script", "style", "template", "svg", "iframe");
    static final String[] ENTITIES = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "mdash", "\u2014",
            "ndash", "\u2013", "hellip", "\u2026", "euro", "\u20ac", "bull", "\u2022", "trade", "\u2122",
            "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c", "rdquo", "\u201d"};
    static final List<String> LATIN1 = List.of(("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy "
            + "reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave "
            + "Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve "
            + "Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde "
            + "auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde "
            + "ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml").split(" "));   // U+00A0 .. U+00FF

    static String decode(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String e = s.substring(i + 1, semi), value = null;
                try {
                    if (e.startsWith("#x") || e.startsWith("#X")) value = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                    else if (e.startsWith("#")) value = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                } catch (IllegalArgumentException x) { /* left as text */ }
                for (int k = 0; value == null && k < ENTITIES.length; k += 2) if (ENTITIES[k].equals(e)) value = ENTITIES[k + 1];
                if (value == null && LATIN1.contains(e)) value = e.equals("shy") ? "" : String.valueOf((char) (160 + LATIN1.indexOf(e)));
                if (value != null) { b.append(value); i = semi; continue; }
            }
            b.append(c);
        }
        return b.toString();
    }

    static class Out extends ByteArrayOutputStream { void truncate(int n) { count = n; } }

    static class Page {
        final String url;
        String base, title;
        final int lineWidth;
        final boolean loadImages;
        final Out body = new Out();
        final DataOutputStream d = new DataOutputStream(body);
        final StringBuilder text = new StringBuilder();
        int textFont, font = -1, bold, heading, pre, formId, anchors, images, controls, lines, blockChars;
        boolean lineStart = true, space, gap = true, inForm, linkContent;
        int linkStart = -1;
        final Deque<int[]> lists = new ArrayDeque<>();          // {counter} per list, -1 for <ul>
        StringBuilder capture;                                    // option / button text
        Map<String, String> button, select;
        final List<Object[]> options = new ArrayList<>();        // {label, value, selected}
        Map<String, String> option;

        Page(String url, int lineWidth, boolean loadImages) { this.url = base = url; this.lineWidth = Math.max(60, lineWidth); this.loadImages = loadImages; }

        String session;

        byte[] render(Resource r) throws IOException {
            if (r.type.startsWith("image/")) {
                image(Map.of("src", r.url, "alt", r.url));
            } else if (r.type.startsWith("text/plain")) {
                pre++;
                text(new String(r.body, charset(r.type, r.body)));
            } else if (r.type.contains("html") || r.type.contains("xml")) {
                parse(new String(r.body, charset(r.type, r.body)));
            } else {
                throw new IOException("Unsupported content " + r.type);
            }
            endLink();
            if (select != null) end("select");
            endForm();
            block();
            d.write('Q');
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(all);
            h.write(29);                                 // protocol byte, read by the Engine(InputStream) constructor
            h.write('3');                                // record '3' + int, then the header (Engine.readHeader)
            h.writeInt(10000);
            h.writeInt(body.size() + 4096);              // initial size of the layout buffer
            h.writeShort(Math.min(65535, body.size() + 64)); // page size shown in the page info
            h.writeShort(5);
            h.writeShort(Math.max(20, controls));        // form item slots (grow)
            h.writeShort(Math.max(30, images));          // image slots (grow)
            h.writeShort(3000);
            h.writeInt(15000);
            h.writeShort(Math.min(65535, Math.max(400, lines + 100)));     // line slots: these never grow
            h.writeShort(1);                             // page 1 of 1
            h.writeShort(1);
            h.writeShort(0);
            h.writeShort(0);                             // no font records: the 13 built-in fonts
            h.writeShort(anchors);                       // anchor slots (fixed)
            h.write(0);                                  // focused item
            h.writeShort(0);
            h.writeShort(2);
            h.writeUTF(url);                             // page URL; it also makes 'c'/'r' carry no index short
            if (session != null) {
                h.write('k');                            // 'k' slot 1: the session, sent back as field 99
                h.write(1);
                h.writeUTF(session);
                h.write('*');                            // '*': the page is the one asked for, so the client keeps it in its history
            }
            if (title != null && !title.isEmpty()) {
                h.write('+');                            // '+T': the title, before any font is chosen
                h.write('T');
                h.writeUTF(clean(title.length() > 200 ? title.substring(0, 200) : title));
            }
            body.writeTo(all);
            return all.toByteArray();
        }

        static Charset charset(String type, byte[] body) {
            Matcher m = Pattern.compile("(?i)charset=[\"']?([\\w.:-]+)").matcher(type);
            if (!m.find()) m = Pattern.compile("(?i)<meta[^>]*charset=[\"']?([\\w.:-]+)").matcher(new String(body, 0, Math.min(body.length, 2048), StandardCharsets.ISO_8859_1));
            try { return m.find(0) ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8; } catch (Exception e) { return StandardCharsets.UTF_8; }
        }

        void parse(String h) throws IOException {
            int i = 0, n = h.length();
            while (i < n) {
                int lt = h.indexOf('<', i);
                if (lt < 0) lt = n;
                if (lt > i) text(decode(h.substring(i, lt)));
                if (lt >= n) break;
                if (h.startsWith("<!--", lt)) { int e = h.indexOf("-->", lt + 4); i = e < 0 ? n : e + 3; continue; }
                int j = lt + 1;
                boolean close = j < n && h.charAt(j) == '/';
                if (close) j++;
                int k = j;
                while (k < n && (Character.isLetterOrDigit(h.charAt(k)) || h.charAt(k) == '-' || h.charAt(k) == ':')) k++;
                if (k == j) {
                    if (j < n && (h.charAt(j) == '!' || h.charAt(j) == '?' || close)) { int e = h.indexOf('>', j); i = e < 0 ? n : e + 1; }
                    else { text("<"); i = lt + 1; }
                    continue;
                }
                String name = h.substring(j, k).toLowerCase();
                Map<String, String> at = new HashMap<>();
                int p = k;
                while (p < n && h.charAt(p) != '>') {
                    char c = h.charAt(p);
                    if (Character.isWhitespace(c) || c == '/') { p++; continue; }
                    int s = p;
                    while (p < n && "\t\n\r\f />=".indexOf(h.charAt(p)) < 0) p++;
                    String an = h.substring(s, p).toLowerCase(), av = "";
                    while (p < n && Character.isWhitespace(h.charAt(p))) p++;
                    if (p < n && h.charAt(p) == '=') {
                        p++;
                        while (p < n && Character.isWhitespace(h.charAt(p))) p++;
                        if (p < n && (h.charAt(p) == '"' || h.charAt(p) == '\'')) {
                            int e = h.indexOf(h.charAt(p), p + 1);
                            av = h.substring(p + 1, e < 0 ? n : e);
                            p = e < 0 ? n : e + 1;
                        } else {
                            s = p;
                            while (p < n && !Character.isWhitespace(h.charAt(p)) && h.charAt(p) != '>') p++;
                            av = h.substring(s, p);
                        }
                    }
                    at.putIfAbsent(an, decode(av));
                }
                i = Math.min(n, p + 1);
                if (close) { end(name); continue; }
                if (SKIPPED.contains(name) || name.equals("title") || name.equals("textarea")) {
                    int e = h.indexOf("</", i);                           // raw text up to the closing tag
                    while (e >= 0 && !h.regionMatches(true, e + 2, name, 0, name.length())) e = h.indexOf("</", e + 2);
                    String raw = h.substring(i, e < 0 ? n : e);
                    int gt = e < 0 ? -1 : h.indexOf('>', e);
                    i = gt < 0 ? n : gt + 1;
                    if (name.equals("title")) title = decode(raw).replaceAll("\\s+", " ").trim();
                    if (name.equals("textarea")) { block(); control('x', 0, at.getOrDefault("name", ""), decode(raw.replaceFirst("^\r?\n", ""))); block(); }
                    continue;
                }
                start(name, at);
            }
        }

        void start(String name, Map<String, String> a) throws IOException {
            if (PARAGRAPHS.contains(name)) para(); else if (BLOCKS.contains(name)) block();
            String id = a.get("id") != null ? a.get("id") : name.equals("a") ? a.get("name") : null;
            if (id != null && !id.isEmpty()) { flush(); d.write('A'); d.writeUTF(id); anchors++; }
            switch (name) {
                case "base": if (a.get("href") != null) base = resolve(a.get("href")); break;
                case "link":                             // a feed the page names: a link to subscribe to it
                    if (a.get("href") != null && a.getOrDefault("rel", "").toLowerCase().contains("alternate")
                            && a.getOrDefault("type", "").toLowerCase().matches("application/(rss|atom)\\+xml")) {
                        block();
                        startLink("feed:subscribe//" + resolve(a.get("href")));
                        text("Subscribe: " + a.getOrDefault("title", "feed"));
                        endLink();
                        block();
                    }
                    break;
                case "br": br(); break;
                case "hr": flush(); d.write('R'); d.writeInt(0x999999); lineStart = true; countBlock(); lines += 2; break;
                case "b": case "strong": case "th": bold++; if (name.equals("th")) space = true; break;
                case "td": space = true; break;
                case "h1": case "h2": case "h3": case "h4": case "h5": case "h6": heading++; break;
                case "pre": pre++; break;
                case "a": if (a.get("href") != null) startLink(a.get("href")); break;
                case "img": image(a); break;
                case "ul": case "ol": lists.push(new int[]{name.equals("ol") ? 1 : -1}); break;
                case "li": {
                    int[] list = lists.isEmpty() ? new int[]{-1} : lists.peek();
                    flush();
                    if (lists.size() > 1) { d.write('z'); d.writeShort(10 * (lists.size() - 1)); }
                    text(list[0] < 0 ? "\u2022 " : list[0]++ + ". ");
                    break;
                }
                case "dd": flush(); d.write('z'); d.writeShort(10); break;
                case "form": {
                    endForm();
                    String action = strip(a.getOrDefault("action", "").isBlank() ? url : resolve(a.get("action")), '#');
                    formMethods.put(action, "post".equalsIgnoreCase(a.get("method")) ? "POST" : "GET");
                    flush();
                    d.write('F');                        // 'F': action, form id byte, one more UTF
                    d.writeUTF(action);
                    d.write(formId++ & 0xff);
                    d.writeUTF("");
                    inForm = true;
                    break;
                }
                case "input": input(a); break;
                case "button":
                    if (!"reset".equalsIgnoreCase(a.get("type")) && !"button".equalsIgnoreCase(a.get("type"))) { button = a; capture = new StringBuilder(); }
                    break;
                case "select": select = a; options.clear(); break;
                case "option": endOption(); option = a; capture = new StringBuilder(); break;
                default: break;
            }
        }

        void end(String name) throws IOException {
            switch (name) {
                case "b": case "strong": case "th": bold = Math.max(0, bold - 1); break;
                case "h1": case "h2": case "h3": case "h4": case "h5": case "h6": heading = Math.max(0, heading - 1); break;
                case "pre": pre = Math.max(0, pre - 1); break;
                case "a": endLink(); break;
                case "ul": case "ol": if (!lists.isEmpty()) lists.pop(); break;
                case "form": endForm(); break;
                case "option": endOption(); break;
                case "button":
                    if (button != null) {
                        String label = capture.toString().replaceAll("\\s+", " ").trim();
                        capture = null;
                        control('u', -1, button.getOrDefault("name", ""), button.getOrDefault("value", label.isEmpty() ? "Submit" : label));
                        button = null;
                    }
                    break;
                case "select":
                    if (select == null) break;
                    endOption();
                    boolean multiple = select.containsKey("multiple"), any = false;
                    for (Object[] o : options) any |= (Boolean) o[2];
                    if (!multiple && !any && !options.isEmpty()) options.get(0)[2] = true;
                    control('s', -1, select.getOrDefault("name", ""), null);
                    d.write(multiple ? 1 : 0);           // 's': name, multiple byte, option count short
                    d.writeShort(options.size());
                    for (Object[] o : options) {         // 'o': label, value, selected byte
                        d.write('o');
                        d.writeUTF(clean((String) o[0]));
                        d.writeUTF(clean((String) o[1]));
                        d.write((Boolean) o[2] ? 1 : 0);
                    }
                    select = null;
                    break;
                default: break;
            }
            if (PARAGRAPHS.contains(name)) para(); else if (BLOCKS.contains(name)) block();
        }

        void endOption() {
            if (option == null) return;
            String label = capture.toString().replaceAll("\\s+", " ").trim();
            options.add(new Object[]{label, option.getOrDefault("value", label), option.containsKey("selected")});
            option = null;
            capture = null;
        }

        void input(Map<String, String> a) throws IOException {
            String type = a.getOrDefault("type", "text").toLowerCase(), name = a.getOrDefault("name", ""), value = a.getOrDefault("value", "");
            switch (type) {
                case "hidden": control('h', -1, name, value); break;
                case "password": control('p', -1, name, value); break;
                case "checkbox": case "radio":
                    control(type.equals("checkbox") ? 'c' : 'r', -1, name, value.isEmpty() ? "on" : value);
                    d.write(a.containsKey("checked") ? 1 : 0);
                    break;
                case "submit": control('u', -1, name, value.isEmpty() ? "Submit" : value); break;
                case "image": control('u', -1, name, value.isEmpty() ? a.getOrDefault("alt", "Submit") : value); break;
                case "reset": case "button": case "file": break;
                default:                                  // 'x' kind: 0 any text, 1 numeric, 2 phone, 3 URL
                    control('x', type.equals("number") ? 1 : type.equals("tel") ? 2 : type.equals("url") ? 3 : 0, name, value);
            }
        }

        // Writes a control's tag, its kind byte for 'x', and name and value (select: name only).
        // '>' before it keeps it on the current line and stops the client adding the value's width before it.
        void control(char tag, int kind, String name, String value) throws IOException {
            flush();
            if (tag != 'h' && tag != 'c' && tag != 'r') d.write('>');
            d.write(tag);
            if (kind >= 0) d.write(kind);
            d.writeUTF(clean(name));
            if (value != null) d.writeUTF(clean(value));
            if (tag != 'h') { controls++; lines += 2; lineStart = tag == 'x'; gap = false; linkContent = true; }
            if (tag == 'x') countBlock();
        }

        void endForm() throws IOException { if (inForm) { flush(); d.write('f'); inForm = false; } }

        void startLink(String href) throws IOException {
            endLink();
            String url = resolve(href);
            if (url.regionMatches(true, 0, "javascript:", 0, 11)) return;
            if (strip(url, '#').equals(strip(this.url, '#')) && url.indexOf('#') >= 0) url = url.substring(url.indexOf('#'));
            if (url.length() > 500) return;                  // the reader keeps at most 512 chars of a link
            if (space && !lineStart) { append(' '); space = false; }
            flush();
            linkStart = body.size();
            linkContent = false;
            if (url.regionMatches(true, 0, "sms:", 0, 4)) {  // a text message: number \0 subject \0 text
                String[] parts = url.substring(4).split("\\?body=", 2);
                d.write('m');
                d.writeUTF(unescape(parts[0]) + "\0\0" + (parts.length > 1 ? unescape(parts[1]) : ""));
                return;
            }
            d.write('L');
            d.writeUTF(url);
        }

        void endLink() throws IOException {
            if (linkStart < 0) return;
            flush();
            if (linkContent) d.write('E'); else body.truncate(linkStart);
            linkStart = -1;
        }

        void image(Map<String, String> a) throws IOException {
            String alt = a.getOrDefault("alt", "").trim(), src = a.get("src");
            byte[] data = null;
            int w = 0, h = 0;
            if (loadImages && src != null && !src.isEmpty()) {
                try {
                    Resource r = fetch(resolve(src), null, base);
                    byte[] b = r.body;
                    boolean png = b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P', jpeg = b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
                    boolean gif = b.length > 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F';
                    BufferedImage im = png || jpeg || gif ? ImageIO.read(new ByteArrayInputStream(b)) : null;
                    if (im != null) {
                        w = im.getWidth();
                        h = im.getHeight();
                        data = b;
                        if (w > lineWidth || gif) {           // too wide for the screen, or GIF (MIDP only has PNG for sure)
                            int nw = Math.min(w, lineWidth), nh = Math.max(1, h * nw / w);
                            BufferedImage s = new BufferedImage(nw, nh, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
                            Graphics2D g = s.createGraphics();
                            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                            g.drawImage(im, 0, 0, nw, nh, null);
                            g.dispose();
                            ByteArrayOutputStream o = new ByteArrayOutputStream();
                            ImageIO.write(s, jpeg ? "jpeg" : "png", o);
                            data = o.toByteArray();
                            w = nw;
                            h = nh;
                        }
                    }
                } catch (IOException e) { data = null; }
            }
            flush();
            if (data != null && data.length <= 65535 && w < 65536 && h < 65536) {
                d.write('I');                           // 'I': width, height, byte count, 0, then the bytes
                d.writeShort(w);
                d.writeShort(h);
                d.writeShort(data.length);
                d.writeShort(0);
                d.write(data);
                images++;
                lines += 2;
            } else {
                d.write('J');                           // 'J': an empty box of width, height
                d.writeShort(Math.min(lineWidth, size(a.get("width"), alt.isEmpty() ? 16 : 10)));
                d.writeShort(Math.min(200, size(a.get("height"), alt.isEmpty() ? 16 : 10)));
                lines += 2;
                if (!alt.isEmpty()) text(" " + alt + " ");
            }
            lineStart = false;
            gap = false;
            linkContent = true;
        }

        static int size(String v, int dflt) {
            try { return Math.max(1, Integer.parseInt(v.replaceAll("[^0-9].*", ""))); } catch (Exception e) { return dflt; }
        }

        String resolve(String href) {
            try {
                String u = new URL(new URL(base), href.trim().replace(" ", "%20")).toString();
                return u.startsWith("file:/") && !u.startsWith("file://") ? "file://" + u.substring(5) : u;
            } catch (MalformedURLException e) {
                return href;
            }
        }

        // ---- text and line structure ----

        void text(String s) throws IOException {
            if (capture != null) { capture.append(s); return; }
            if (select != null) return;
            int want = linkStart >= 0 ? (bold + heading > 0 ? 8 : 7) : (bold + heading > 0 ? 1 : 0);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (pre > 0 && c == '\n') { br(); continue; }
                if (pre > 0 && c == '\r') continue;
                if (pre == 0 && (c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f')) { space = true; continue; }
                if (want != textFont && text.length() > 0) flush();
                textFont = want;
                if (space && !lineStart) append(' ');
                space = false;
                append(c == '\t' || c == ' ' && lineStart ? '\u00a0' : c);   // the client drops a space that starts a line
                lineStart = false;
                gap = false;
                if (linkStart >= 0) linkContent = true;
            }
        }

        void append(char c) { text.append(c); }

        // Writes the gathered text as 'T' records of at most 500 chars (the reader keeps 512 chars,
        // 1536 bytes), after a 'Y' record when the font changes.
        void flush() throws IOException {
            if (text.length() == 0) return;
            String s = clean(text.toString());
            text.setLength(0);
            if (font != textFont) { d.write('Y'); d.write(textFont); font = textFont; }
            while (!s.isEmpty()) {
                int n = Math.min(s.length(), 500);
                if (n < s.length() && s.lastIndexOf(' ', n) > 100) n = s.lastIndexOf(' ', n);
                d.write('T');
                d.writeUTF(s.substring(0, n));
                blockChars += n;
                s = s.substring(n);
            }
        }

        static String clean(String s) { return s.replaceAll("[^\\u0000-\\uFFFF]", "?"); }   // the reader has no 4-byte UTF-8

        // Every forced break ends a block; its text takes at most 1 + chars * 14 px / width lines (14 px: a
        // wide glyph), the estimate for the header's line slots, which the client never grows.
        void countBlock() { lines += 1 + blockChars * 14 / lineWidth; blockChars = 0; }

        void br() throws IOException {
            if (lineStart) append('\u00a0');   // an empty line needs something on it
            flush();
            d.write('B');
            countBlock();
            lineStart = true;
            space = false;
        }

        void block() throws IOException {
            flush();
            if (!lineStart) { d.write('B'); countBlock(); }
            lineStart = true;
            space = false;
        }

        void para() throws IOException {
            block();
            if (!gap) { d.write('V'); lines += 2; }
            gap = true;
        }
    }
}
