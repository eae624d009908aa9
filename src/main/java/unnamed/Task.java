package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * A job of the canvas, run on its Timer or on a thread of its own. kind picks the job: 7 hands a
 * link text to the phone, 9 starts over after a server reset, 11 aborts a request that hangs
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
                owner.openLink(Engine.startPage);
                break;
            case 11:
                PageLoader hung = loader;
                if (hung != null) {
                    hung.pageData.cancelRequest(true);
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
