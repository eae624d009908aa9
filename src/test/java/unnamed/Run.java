package unnamed;

/** Starts the MIDlet once in the emulator's headless host and waits for pages. */
final class Run {
    static BrowserCanvas canvas;

    static synchronized BrowserCanvas start() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.Browser"});
            for (int i = 0; i < 200 && (BrowserCanvas.instance == null || !loaded(BrowserCanvas.instance.browser)); i++) {
                Thread.sleep(25);
            }
            canvas = BrowserCanvas.instance;
        }
        return canvas;
    }

    static int serverPort;
    static int webPort;

    /**
     * A web site on this machine for the stand-in to fetch: the pages under src/test/resources/pages,
     * and at /echo a page that shows the method, query and body it was asked with.
     */
    static synchronized void web() throws Exception {
        if (webPort != 0) {
            return;
        }
        com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                byte[] body;
                if (path.equals("/echo")) {
                    java.io.ByteArrayOutputStream request = new java.io.ByteArrayOutputStream();
                    for (int b; (b = ex.getRequestBody().read()) >= 0; ) {
                        request.write(b);
                    }
                    body = ("<html><body><p>" + ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                            + request.toString().replace('&', ' ') + "</p></body></html>").getBytes("UTF-8");
                } else {
                    body = java.nio.file.Files.readAllBytes(new java.io.File("src/test/resources/pages" + path).toPath());
                }
                ex.getResponseHeaders().set("Content-Type", "text/html");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        site.start();
        webPort = site.getAddress().getPort();
    }

    /** Starts the server stand-in once and points the program's server setting at it. */
    static synchronized void server() throws Exception {
        web();
        if (serverPort == 0) {
            java.net.ServerSocket free = new java.net.ServerSocket(0);
            serverPort = free.getLocalPort();
            free.close();
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dsearch=http://127.0.0.1:" + webPort + "/echo", "stubs/PageServer.java", String.valueOf(serverPort));
            final Process server = pb.redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    server.destroy();
                }
            });
            java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream()));
            out.readLine();
        }
        Engine.serverUrl = "http://127.0.0.1:" + serverPort + "/";
    }

    /** The file: address of a page under src/test/resources/pages. */
    static String page(String name) {
        return "file://" + new java.io.File("src/test/resources/pages/" + name).getAbsolutePath();
    }

    static boolean loaded(Engine view) {
        return view.currentPage != null && view.currentPage.state == 8
                && (view.currentRequest == null || view.currentRequest.state >= 8);
    }

    /** Waits until the view shows a loaded page other than the one it showed before. */
    static PageLoader next(Engine view, PageLoader before) throws Exception {
        for (int i = 0; i < 400 && (view.currentPage == before || !loaded(view)); i++) {
            Thread.sleep(25);
        }
        // The view finishes showing the page (selection, scroll) on the event thread.
        Thread.sleep(150);
        return view.currentPage;
    }

    /** Opens an address from the canvas and waits for its page. */
    static PageLoader open(String url) throws Exception {
        PageLoader before = canvas.browser.currentPage;
        canvas.openLink(url);
        return next(canvas.browser, before);
    }

    static void press(int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        canvas.keyReleased(canvas.getKeyCode(gameAction));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }

    /** Moves the focus down until it stands on the control, and selects it. */
    static void select(FormItem item) {
        for (int i = 0; i < 40 && focused(canvas.browser) != item; i++) {
            press(javax.microedition.lcdui.Canvas.DOWN);
        }
        org.junit.Assert.assertSame(item, focused(canvas.browser));
        press(javax.microedition.lcdui.Canvas.FIRE);
    }

    /** The form control that has the focus in the view, or null when the focus is on no control. */
    static FormItem focused(Engine view) {
        int tag = view.anchorItem < 0 ? -1 : view.currentPage.byteAt(view.anchorItem);
        return tag == 'x' || tag == 'p' || tag == 'c' || tag == 'r' || tag == 's' || tag == 'u' ? view.getFormItem(view.anchorItem) : null;
    }

    /** The text of the page's records, for looking words up. */
    static String text(PageLoader page) throws Exception {
        byte[] bytes = page.pageBytes;
        return bytes == null ? "" : new String(bytes, "UTF-8");
    }

    /** Every link of the page, in page order, as "target|". */
    static String links(PageLoader page) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < page.elementOffsets.length && page.elementOffsets[i] > 0; i++) {
            sb.append(page.getTextAt(page.elementOffsets[i])).append('|');
        }
        return sb.toString();
    }
}
