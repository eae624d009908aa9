package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * A job of the canvas, run on its Timer or on a thread of its own. kind picks the job: 7 hands a
 * link text to the phone, 9 runs the connection test (page 80), 11 aborts a request that hangs
 * (240 s watchdog), 13 hides a link's tooltip, 17 and 22 repaint later, 20 closes the streams and
 * connection in arguments, 25 wakes whoever waits on Engine.lock.
 */
public final class Task extends TimerTask {
    public BrowserCanvas owner;
    public int kind;
    public int targetIndex;
    public Vector arguments = new Vector();
    public PageLoader loader;

    public Task(BrowserCanvas owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    public final void run() {
        switch (kind) {
            case 7:
                try {
                    owner.midlet.platformRequest(owner.pendingText);
                } catch (ConnectionNotFoundException e) {
                    owner.showMessage(Engine.getString(63));
                }
                break;
            case 9:
                // The connection test: each server address in turn gets the request for the
                // server's own feed start page; those that answer with a page stream are marked 1.
                Engine.serverMode = 1;
                Engine.serverStatus = new int[Engine.defaultServerUrls.length];
                for (int k = 0; k < Engine.serverStatus.length; k++) {
                    Engine.serverIndex = k;
                    owner.browser.loadUrl(Engine.objectKey(80), false, true, null, null, null);
                    String url = "feed:start//" + System.currentTimeMillis();
                    PageLoader request = new PageLoader(owner, owner.browser, url, null, null, null);
                    try {
                        Engine.serverStatus[k] = request.fetch(url, 0, 0, false, Engine.defaultServerUrls[k]) != null ? 1 : 2;
                    } catch (Throwable e) {
                        Engine.serverStatus[k] = 2;
                    }
                    request.notifyDone();
                }
                Engine.serverMode = 2;
                owner.browser.loadUrl(Engine.objectKey(80), false, true, null, null, null);
                break;
            case 11:
                PageLoader hung = loader;
                if (hung != null) {
                    hung.view.cancelRequest(true);
                }
                break;
            case 13:
                owner.armed = false;
                owner.repaint();
                break;
            case 17:
            case 22:
                owner.handlingKey = false;
                owner.repaint();
                break;
            case 20:
                for (int i = 0; i < arguments.size(); i++) {
                    Engine.closeQuietly(arguments.elementAt(i));
                }
                break;
            case 25:
                Engine.notifyOn(Engine.lock);
                break;
        }
    }
}
