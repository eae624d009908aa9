/*
 * On first start, probes the device into Engine statics, sets per-device flags, rebuilds the
 * default server URL list, then creates the BrowserCanvas and hands it to the display thread or
 * runs it directly. Detection reads the lowercased microedition.platform string, system properties
 * and whether vendor classes exist. The later per-device checks test deviceType, so they must stay
 * after the detection chain. pauseApp and startApp share the paused flag so that a resume skips
 * all setup. destroyApp saves state and resets Engine.needsInit, so a later startApp repeats the
 * whole init.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. The first startApp probes the device into Engine statics, then builds
 * the canvas and starts it.
 */
public class Browser extends MIDlet {

    public Display display;
    public boolean paused;

    public void pauseApp() {
        paused = true;
    }

    public void startApp() {

        display = Display.getDisplay(this);

        // A resume after pauseApp only clears the flag; the canvas built on the first start is
        // kept.
        if (paused) {
            paused = false;
            return;
        }

        // run through the init code only once

        if (!Engine.needsInit) {
            return;
        }
        // Cleared before any probing; only destroyApp sets it back to true.
        Engine.needsInit = false;

        Engine.loadSettings();

        Engine.startMemoryBudget = Engine.probeMemoryBudget();

        // platform identification

        Engine.platform = Engine.getProperty("microedition.platform");
        // A missing platform property becomes the empty string so the startsWith and indexOf tests
        // below never see null, and lowercasing lets every test use lowercase literals.
        Engine.platform = (Engine.platform == null ? "" : Engine.platform.toLowerCase());
        Engine.operetteUa = getAppProperty("Operette-UA");
        // -1 marks an unrecognised device; the 8 set for a "vs" prefix survives only if no branch
        // of the else-if chain that follows matches, since any match there overwrites it.
        Engine.deviceType = -1;

        if (Engine.platform.startsWith("vs")) {
            Engine.deviceType = 8;
        }

        if (Engine.platform.startsWith("rim wireless")) {
            Engine.deviceType = 7;
        } else if (Engine.platform.indexOf("nokia") != -1 || Engine.platform.equals("siemens_sx1")
                || Engine.platform.equals("sendo x") || Engine.platform.equals("panasonic x700")) {
            Engine.deviceType = 0;
        } else if (Engine.platform.indexOf("palm") != -1) {
            Engine.deviceType = 6;
        } else if (Engine.classExists("com.siemens.mp.lcdui.Image")) {
            Engine.deviceType = 2;
        } else if (Engine.classExists("com.motorola.phonebook.PhoneBookRecord")
                || Engine.classExists("com.motorola.Dialer") || Engine.classExists("com.motorola.phone.Dialer")
                || Engine.classExists("com.motorola.graphics.j3d.Light") || Engine.classExists("com.motorola.lwt.ComponentScreen")
                || Engine.classExists("com.motorola.game.GameScreen") || Engine.classExists("com.motorola.funlight.FunLight")
                || Engine.classExists("com.motorola.multimedia.Lighting") || Engine.classExists("com.motorola.io.ConnectorEvent")
                || Engine.classExists("com.motorola.extensions.ScalableJPGImage") || Engine.getProperty("batterylevel") != null
                || Engine.getProperty("BatteryLevel") != null) {
            Engine.deviceType = 1;
        } else if (Engine.platform.indexOf("sonyericsson") != -1 || Engine.platform.equals("symbian os")
                || Engine.getProperty("com.sonyericsson.IMEI") != null || Engine.getProperty("com.sonyericsson.imei") != null) {
            Engine.deviceType = 3;
        } else if (Engine.classExists("com.samsung.util.AudioClip") || Engine.classExists("com.samsung.util.LCDLight")
                || Engine.classExists("com.samsung.util.SM") || Engine.classExists("com.samsung.util.SMS")
                || Engine.classExists("com.samsung.util.Vibration")) {
            Engine.deviceType = 4;
        }

        if (Engine.deviceType == 1) {
            Engine.memLimit = 1024;
            Engine.screenHeight = 290;
            if (Engine.classExists("com.mot.iden.multimedia.Lighting")) {
                Engine.hasLighting = true;
                Engine.lightingMode = true;
            }
        }

        if ((Engine.deviceType == 1) || ((Engine.deviceType == 8) && Engine.platform.startsWith("vs"))) {
            Engine.compactMode = true;
        }

        if (Engine.deviceType == 3) {
            if (Engine.platform.indexOf("p990") != -1 || Engine.platform.indexOf("m600") != -1
                    || Engine.platform.indexOf("w950") != -1) {
                Engine.wideScreen = true;
            }
            if (Engine.platform.indexOf("p910") != -1) {
                Engine.p910 = true;
                Engine.symbian = true;
            }
            if (Engine.platform.indexOf("symbian") != -1) {
                Engine.symbian = true;
            }
            if (Engine.classExists("javax.wireless.messaging.MultipartMessage")
                    && !Engine.classExists("javax.microedition.amms.GlobalManager")) {
                Engine.memLimit = 2475;
            }
        }

        String profiles = Engine.getProperty("microedition.profiles");
        if (Engine.classExists("com.sprintpcs.util.System") ||
                (profiles != null && profiles.indexOf("SPRINTPCS-1.0") != -1)) {
            Engine.sprintPcs = true;
            Engine.sprintMode = true;
        }

        if (Engine.deviceType == 6) {
            Engine.palmDevice = true;
            Engine.slowRepaint = true;
            Engine.shortDelay = 1000;
            Engine.longDelay = 2000;
        }

        if (Engine.platform.startsWith("windows ce")) {
            Engine.slowRepaint = true;
        }

        if (Engine.platform.startsWith("sonyericsson t") || Engine.platform.startsWith("sonyericsson z600")) {
            Engine.fontMode = 0;
            Engine.sonyFix = true;
            Engine.sonyRepaint = true;
        }

        if (Engine.platform.startsWith("sonyericsson t610 series")) {
            Engine.synchronousStart = true;
        }

        if (Engine.platform.startsWith("nokia6600/")) {
            Engine.nokia6600 = true;     // n6600
        }

        if (Engine.platform.startsWith("nokia6630/") || Engine.platform.startsWith("nokia6280/")) {
            Engine.nokiaPatch = true;     // n6630, n6280
        }

        if (Engine.platform.startsWith("nokia9")) {
            Engine.nokia9 = true;
        }

        // A null profiles property leaves midp1 false even for deviceType 2, since the test needs
        // a non-null string that lacks MIDP-2.0.
        if (Engine.deviceType == 2 && profiles != null && profiles.indexOf("MIDP-2.0") == -1) {
            Engine.networkTimeout = 20000;
            Engine.midp1 = true;
        }

        if (Engine.deviceType == 2 && (Engine.platform.indexOf("el71") != -1 || Engine.platform.indexOf("e71") != -1)) {
            Engine.nokiaE71 = true;
        }

        if (Engine.deviceType == 2 && Engine.platform.indexOf("s68") != -1) {
            Engine.siemensS68 = true;
        }

        if (Engine.deviceType == 7) {
            Engine.rimWireless = true;
        }

        // Runs only after every device flag above has been set.
        Engine.applyDefaults();

        Vector serverUrls = new Vector();
        // The setting "server.address" names the machine that stands for the numeric server address.
        String address = Engine.getProperty("server.address");

        for (int i = 0; i < Engine.defaultServerUrls.length; ++i) {
            String url = Engine.defaultServerUrls[i];
            int host = url.indexOf("//") + 2;
            // A numeric host must be followed somewhere by a ':', otherwise indexOf returns -1 and
            // substring throws StringIndexOutOfBoundsException when an address is set.
            if (address != null && Character.isDigit(url.charAt(host))) {
                Engine.defaultServerUrls[i] = url.substring(0, host) + address + url.substring(url.indexOf(':', host));
            }
            serverUrls.addElement(Engine.defaultServerUrls[i]);
            if (Engine.defaultServerUrls[i].startsWith("http://")) {
                serverUrls.addElement(Engine.defaultServerUrls[i]);
            }
        }
        Engine.defaultServerUrls = new String[serverUrls.size()];
        for (int i = 0; i < Engine.defaultServerUrls.length; ++i) {
            Engine.defaultServerUrls[i] = (String) serverUrls.elementAt(i);
        }
        // Passing the canvas to Thread and callSerially requires it to be Runnable.
        Engine.canvas = new BrowserCanvas(this);

        // The first repaint is requested before the canvas starts running; when Engine.nokia9 is
        // set, serviceRepaints waits for it to finish.
        Engine.canvas.repaint();

        if (Engine.nokia9) {
            Engine.canvas.serviceRepaints();
        }

        // Calling run() on a Thread executes the canvas on the current thread, so startApp blocks
        // until it returns; otherwise callSerially queues it for the event thread after pending
        // repaints are serviced.
        if (Engine.synchronousStart) {
            new Thread(Engine.canvas).run();
        } else {
            display.callSerially(Engine.canvas);
        }
    }

    /**
     * Saves recentPages under record "h1" and cancels timerTask only when the canvas and its
     * browser exist, so a destroy before the first start skips them. With a hotkey, bit flagBit is
     * cleared from flags (flagBit 3 clears mask 8) before release is called.
     */
    public void destroyApp(boolean unconditional) {
        Engine.destroyed = true;
        if (Engine.canvas != null) {
            if (Engine.canvas.browser != null) {
                BrowserCanvas.writeRecord("h1", Engine.canvas.browser.recentPages);
            }
            if (Engine.canvas.timerTask != null) {
                Engine.canvas.timerTask.cancel();
            }
        }
        if (Engine.hasHotkey) {
            Engine.flags &= ~(1 << Engine.flagBit);
            BrowserCanvas.release();
        }
        // Resetting needsInit makes the next startApp run the full setup again on the shared
        // statics.
        Engine.needsInit = true;
    }
}
