package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import veltania.microedition.lcdui.Cursor;

/**
 * MIDlet entry point. The first startApp probes the device into PlatformInfo statics, then builds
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

        // A resume after pauseApp only refreshes display and skips all setup.
        if (paused) {
            paused = false;
            return;
        }

        // run through the init code only once

        if (!PlatformInfo.needsInit) {
            return;
        }
        // Cleared before setup and set again by destroyApp, so setup runs once per start of the
        // MIDlet.
        PlatformInfo.needsInit = false;

        PlatformInfo.loadSettings();

        PlatformInfo.bootInfo = PlatformInfo.readBootInfo();

        MIDlet xprefs = this;

        // platform identification

        PlatformInfo.platform = PlatformInfo.getProperty("microedition.platform");
        // Lowercased once so the prefix and substring tests below ignore case. A null becomes ""
        // so those tests never throw.
        PlatformInfo.platform = (PlatformInfo.platform == null ? "" : PlatformInfo.platform.toLowerCase());
        PlatformInfo.operetteUa = xprefs.getAppProperty("Operette-UA");
        PlatformInfo.deviceType = -1;

        // This test sits outside the chain below, so any branch there that matches replaces 8.
        if (PlatformInfo.platform.startsWith("vs")) {
            PlatformInfo.deviceType = 8;
        }

        // The first matching branch wins. Class probes are reached only when the platform string
        // gave no answer, and deviceType stays -1 when nothing matches.
        if (PlatformInfo.platform.startsWith("rim wireless")) {
            PlatformInfo.deviceType = 7;
        } else if (PlatformInfo.platform.indexOf("nokia") != -1 || PlatformInfo.platform.equals("siemens_sx1")
                || PlatformInfo.platform.equals("sendo x") || PlatformInfo.platform.equals("panasonic x700")) {
            PlatformInfo.deviceType = 0;
        } else if (PlatformInfo.platform.indexOf("palm") != -1) {
            PlatformInfo.deviceType = 6;
        } else if (PlatformInfo.hasClass("com.siemens.mp.lcdui.Image")) {
            PlatformInfo.deviceType = 2;
        } else if (PlatformInfo.hasClass("com.motorola.phonebook.PhoneBookRecord")
                || PlatformInfo.hasClass("com.motorola.Dialer") || PlatformInfo.hasClass("com.motorola.phone.Dialer")
                || PlatformInfo.hasClass("com.motorola.graphics.j3d.Light") || PlatformInfo.hasClass("com.motorola.lwt.ComponentScreen")
                || PlatformInfo.hasClass("com.motorola.game.GameScreen") || PlatformInfo.hasClass("com.motorola.funlight.FunLight")
                || PlatformInfo.hasClass("com.motorola.multimedia.Lighting") || PlatformInfo.hasClass("com.motorola.io.ConnectorEvent")
                || PlatformInfo.hasClass("com.motorola.extensions.ScalableJPGImage") || PlatformInfo.getProperty("batterylevel") != null
                || PlatformInfo.getProperty("BatteryLevel") != null) {
            PlatformInfo.deviceType = 1;
        } else if (PlatformInfo.platform.indexOf("sonyericsson") != -1 || PlatformInfo.platform.equals("symbian os")
                || PlatformInfo.getProperty("com.sonyericsson.IMEI") != null || PlatformInfo.getProperty("com.sonyericsson.imei") != null) {
            PlatformInfo.deviceType = 3;
        } else if (PlatformInfo.hasClass("com.samsung.util.AudioClip") || PlatformInfo.hasClass("com.samsung.util.LCDLight")
                || PlatformInfo.hasClass("com.samsung.util.SM") || PlatformInfo.hasClass("com.samsung.util.SMS")
                || PlatformInfo.hasClass("com.samsung.util.Vibration")) {
            PlatformInfo.deviceType = 4;
        }

        if (PlatformInfo.deviceType == 1) {
            PlatformInfo.memLimit = 1024;
            PlatformInfo.screenHeight = 290;
            if (PlatformInfo.hasClass("com.mot.iden.multimedia.Lighting")) {
                PlatformInfo.hasLighting = true;
                PlatformInfo.lightingMode = true;
            }
        }

        if ((PlatformInfo.deviceType == 1) || ((PlatformInfo.deviceType == 8) && PlatformInfo.platform.startsWith("vs"))) {
            PlatformInfo.compactMode = true;
        }

        if (PlatformInfo.deviceType == 3) {
            if (PlatformInfo.platform.indexOf("p990") != -1 || PlatformInfo.platform.indexOf("m600") != -1
                    || PlatformInfo.platform.indexOf("w950") != -1) {
                PlatformInfo.wideScreen = true;
            }
            if (PlatformInfo.platform.indexOf("p910") != -1) {
                PlatformInfo.p910 = true;
                PlatformInfo.symbian = true;
            }
            if (PlatformInfo.platform.indexOf("symbian") != -1) {
                PlatformInfo.symbian = true;
            }
            // memLimit is raised only when the first class exists and the second does not.
            if (PlatformInfo.hasClass("javax.wireless.messaging.MultipartMessage")
                    && !PlatformInfo.hasClass("javax.microedition.amms.GlobalManager")) {
                PlatformInfo.memLimit = 2475;
            }
        }

        String profiles = PlatformInfo.getProperty("microedition.profiles");
        if (PlatformInfo.hasClass("com.sprintpcs.util.System") ||
                (profiles != null && profiles.indexOf("SPRINTPCS-1.0") != -1)) {
            PlatformInfo.sprintPcs = true;
            PlatformInfo.sprintMode = true;
        }

        if (PlatformInfo.deviceType == 6) {
            PlatformInfo.palmDevice = true;
            PlatformInfo.slowRepaint = true;
            PlatformInfo.shortDelay = 1000;
            PlatformInfo.longDelay = 2000;
        }

        if (PlatformInfo.platform.startsWith("windows ce")) {
            PlatformInfo.slowRepaint = true;
        }

        // This prefix also covers the one tested next, so that platform gets both sets of flags.
        if (PlatformInfo.platform.startsWith("sonyericsson t") || PlatformInfo.platform.startsWith("sonyericsson z600")) {
            PlatformInfo.fontMode = 0;
            PlatformInfo.sonyFix = true;
            PlatformInfo.sonyRepaint = true;
        }

        if (PlatformInfo.platform.startsWith("sonyericsson t610 series")) {
            PlatformInfo.synchronousStart = true;
        }

        if (PlatformInfo.platform.startsWith("nokia6600/")) {
            PlatformInfo.nokia6600 = true;     // n6600
        }

        if (PlatformInfo.platform.startsWith("nokia6630/") || PlatformInfo.platform.startsWith("nokia6280/")) {
            PlatformInfo.nokiaPatch = true;     // n6630, n6280
        }

        if (PlatformInfo.platform.startsWith("nokia9")) {
            PlatformInfo.nokia9 = true;
        }

        // Applies only when profiles is reported and lacks MIDP-2.0. A null profiles string leaves
        // midp1 false.
        if (PlatformInfo.deviceType == 2 && profiles != null && profiles.indexOf("MIDP-2.0") == -1) {
            PlatformInfo.networkTimeout = 20000;
            PlatformInfo.midp1 = true;
        }

        if (PlatformInfo.deviceType == 2 && (PlatformInfo.platform.indexOf("el71") != -1 || PlatformInfo.platform.indexOf("e71") != -1)) {
            PlatformInfo.nokiaE71 = true;
        }

        if (PlatformInfo.deviceType == 2 && PlatformInfo.platform.indexOf("s68") != -1) {
            PlatformInfo.siemensS68 = true;
        }

        if (PlatformInfo.deviceType == 7) {
            PlatformInfo.rimWireless = true;
        }

        PlatformInfo.applyDefaults();

        Vector v0 = new Vector();

        for (int i = 0; i < PlatformInfo.startUrls.length; ++i) {
            v0.addElement(PlatformInfo.startUrls[i]);
            if (PlatformInfo.startUrls[i].startsWith("http://")) {
                v0.addElement(PlatformInfo.startUrls[i]);
            }
        }
        PlatformInfo.startUrls = new String[v0.size()];
        for (int i = 0; i < PlatformInfo.startUrls.length; ++i) {
            PlatformInfo.startUrls[i] = (String) v0.elementAt(i);
        }

        // The casts below require MiniCanvas to be a Cursor. Passing it to Thread and callSerially
        // requires it to be Runnable.
        PlatformInfo.canvas = new MiniCanvas(this);

        ((Cursor) PlatformInfo.canvas).repaint();

        // Forces the pending repaint to finish before the canvas starts running.
        if (PlatformInfo.nokia9) {
            ((Cursor) PlatformInfo.canvas).serviceRepaints();
        }

        if (PlatformInfo.synchronousStart) {
            // run() is called directly, so startApp blocks until the canvas returns. The other
            // path queues it on the event thread.
            new Thread(PlatformInfo.canvas).run();
        } else {
            display.callSerially(PlatformInfo.canvas);
        }
    }

    /**
     * Saves the store key, cancels the timer task, releases the hotkey bit and re-arms needsInit
     * so a later startApp sets everything up again.
     */
    public void destroyApp(boolean unconditional) {
        PlatformInfo.destroyed = true;
        if (PlatformInfo.canvas != null) {
            if (PlatformInfo.canvas.store != null) {
                MiniCanvas.writeRecord("h1", PlatformInfo.canvas.store.storeKey);
            }
            if (PlatformInfo.canvas.timeoutTask != null) {
                PlatformInfo.canvas.timeoutTask.cancel();
            }
        }
        if (PlatformInfo.hasHotkey) {
            // Clears only the bit at flagBit and leaves the rest of flags as they are.
            PlatformInfo.flags &= ~(1 << PlatformInfo.flagBit);
            MiniCanvas.release();
        }
        PlatformInfo.needsInit = true;
    }
}
