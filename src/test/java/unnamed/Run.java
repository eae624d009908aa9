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

    static boolean loaded(Engine view) {
        return view.currentPage != null && view.currentPage.state == 8
                && (view.currentRequest == null || view.currentRequest.state >= 8);
    }

    /** Waits until the view shows a loaded page other than the one it showed before. */
    static PageLoader next(Engine view, PageLoader before) throws Exception {
        for (int i = 0; i < 400 && (view.currentPage == before || !loaded(view)); i++) {
            Thread.sleep(25);
        }
        return view.currentPage;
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
