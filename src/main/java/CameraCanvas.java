/*
 * Shows a camera preview and captures JPEG snapshots for a host BrowserCanvas, which the
 * constructor stores in shared static fields along with the photo item. The constructor keeps the
 * supported JPEG snapshot encodings that fit the size limit and marks the largest one. start opens
 * a capture player, then sizes and centres the preview inside the host's viewport and shows it,
 * drawn either on the host or on this canvas. takeSnapshot stores the captured bytes in snapshot,
 * and release closes the player and gives the display back to the host. Call start before
 * takeSnapshot, because takeSnapshot uses the video control that start sets up.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends Canvas {
    private Player player;
    private VideoControl videoControl;
    public byte[] snapshot;
    public int counter;
    public int pendingCount;

    public CameraCanvas(BrowserCanvas main, FormItem item) {
        BrowserCanvas.cameraHost = main;
        BrowserCanvas.photoItem = item;
        // The property lists encodings separated by spaces; each pass takes one token, and the
        // loop ends after the last token sets str to null.
        String str = System.getProperty("video.snapshot.encodings");
        Vector v = new Vector();
        int largest = 0;
        while (str != null) {
            String s;
            String base;
            int space;
            if ((space = str.indexOf(' ')) != -1) {
                base = str.substring(0, space);
                str = str.substring(space + 1);
            } else {
                base = str;
                str = null;
            }
            if (base.toLowerCase().indexOf("jpg") == -1 && base.toLowerCase().indexOf("jpeg") == -1) {
                continue;
            }
            String widthText;
            // An encoding with no width parameter is kept but can never become the preferred one,
            // because largest only changes for encodings that give a width.
            if ((widthText = BrowserCanvas.param(base, "width")) == null) {
                v.addElement(base);
                continue;
            }

            int width = Integer.parseInt(widthText);
            // A missing height becomes -1, so only the width counts in the limit check and in the
            // capability; width=640 with no height gives capability 640.
            int height = (s = BrowserCanvas.param(base, "height")) != null ? Integer.parseInt(s) : -1;
            if (height > BrowserCanvas.maxPhotoSize || width > BrowserCanvas.maxPhotoSize) {
                continue;
            }

            // Prefer the largest JPEG encoding within the size limit
            v.addElement(base);
            // The index is a position in v, so it names the same entry in photoEncodings after
            // copyInto; on a tie the earlier encoding stays preferred because the test is strict.
            int capability = Math.max(height, width);
            if (capability > largest) {
                largest = capability;
                BrowserCanvas.photoEncodingIndex = (byte) (v.size() - 1);
            }
        }
        if (v.size() > 0) {
            BrowserCanvas.photoEncodings = new String[v.size()];
            v.copyInto(BrowserCanvas.photoEncodings);
        } else {
            // With no usable encoding the array holds a single null entry, and that null is what
            // takeSnapshot passes as the encoding.
            BrowserCanvas.photoEncodings = new String[1];
        }
        if (BrowserCanvas.n) {
            this.setFullScreenMode(false);
        } else {
            this.setFullScreenMode(true);
        }
        this.setCommandListener(main);
    }

    /**
     * Hides the preview before closing the player, then clears both references so that start can
     * open a fresh player; in the f_3 == 2475 case, once a snapshot exists, the host ends with
     * full-screen mode set to !BrowserCanvas.n.
     */
    public final void release() {
        if (videoControl != null) {
            videoControl.setVisible(false);
        }
        if (player != null) {
            player.close();
        }
        videoControl = null;
        player = null;
        if (BrowserCanvas.cameraOnOwnCanvas) {
            BrowserCanvas.cameraHost.display.setCurrent(BrowserCanvas.cameraHost);
            if (BrowserCanvas.f_3 == 2475) {
                if (snapshot != null) {
                    BrowserCanvas.cameraHost.setFullScreenMode(BrowserCanvas.n);
                    BrowserCanvas.cameraHost.setFullScreenMode(!BrowserCanvas.n);
                }
            }
        }
    }

    public final void start() throws Exception {
        // Any earlier player is closed before a new one is created.
        release();
        try {
            player = Manager.createPlayer("capture://image");
        } catch (Exception e) {
            // Falls back to video capture when no image-capture player can be created.
            player = Manager.createPlayer("capture://video");
        }
        player.realize();
        if ((videoControl = (VideoControl) player.getControl("javax.microedition.media.control.VideoControl")) != null) {
            if (!BrowserCanvas.cameraOnOwnCanvas) {
                // Mode 1 is VideoControl.USE_DIRECT_VIDEO, which draws the preview straight onto
                // the given canvas.
                videoControl.initDisplayMode(1, BrowserCanvas.cameraHost);
            } else {
                videoControl.initDisplayMode(1, this);
            }
        }
        int videoW = videoControl.getDisplayWidth();
        int videoH = videoControl.getDisplayHeight();
        int screenW = BrowserCanvas.cameraHost.getWidth();
        int screenH = BrowserCanvas.cameraHost.getHeight();
        // The usable height leaves out Z_7 and, when b is set, topMargin.
        int viewportH = screenH - BrowserCanvas.cameraHost.Z_7 - (BrowserCanvas.cameraHost.b ? BrowserCanvas.cameraHost.topMargin : 0);
        if (!BrowserCanvas.keepVideoSize) {
            if (videoW == 0) {
                // Zero sizes are replaced with 640x480 so the ratio arithmetic below never divides
                // by zero.
                videoW = 640;
            }
            if (videoH == 0) {
                videoH = 480;
            }
            // Fit the preview into the viewport keeping its aspect ratio
            if (videoW > videoH && (screenW * videoH) / videoW <= viewportH) {
                // A landscape preview fills the screen width when its scaled height fits;
                // otherwise it fills the viewport height. For example, a 240-wide screen, a
                // 280-high viewport and 640x480 video give 240*480/640=180, so the size is
                // 240x180.
                videoControl.setDisplaySize(screenW, (screenW * videoH) / videoW);
            } else {
                videoControl.setDisplaySize((viewportH * videoW) / videoH, viewportH);
            }
            // The sizes are read back from the control so the centring below uses the size the
            // control actually reports.
            videoW = videoControl.getDisplayWidth();
            videoH = videoControl.getDisplayHeight();
        }
        // For the 240x180 example in a 280-high viewport with no margin, the preview sits at (0,
        // 50).
        videoControl.setDisplayLocation((screenW - videoW) >> 1, (BrowserCanvas.cameraHost.b ? BrowserCanvas.cameraHost.topMargin : 0) + ((viewportH - videoH) >> 1));
        player.start();
        videoControl.setVisible(true);
        if (BrowserCanvas.cameraOnOwnCanvas) {
            BrowserCanvas.cameraHost.display.setCurrent(this);
        }
    }

    public final void takeSnapshot() throws Exception {
        ((Canvas) BrowserCanvas.cameraHost.display.getCurrent()).repaint();
        VideoControl control = videoControl;
        String encoding = BrowserCanvas.photoEncodings[BrowserCanvas.photoEncodingIndex];
        byte[] snap = null;
        try {
            snap = control.getSnapshot(encoding);
        } catch (MediaException media) {
            // If the chosen encoding raises MediaException, the capture is retried with a null
            // encoding.
            snap = videoControl.getSnapshot(null);
        }
        snapshot = snap;
    }

    public final void paint(Graphics g) {
        // Painting and the input handlers below all forward to the host, so the host draws and
        // handles input while this canvas is current.
        BrowserCanvas.cameraHost.paint(g);
    }

    public final void keyPressed(int code) {
        BrowserCanvas.cameraHost.keyPressed(code);
    }

    public final void keyReleased(int code) {
        BrowserCanvas.cameraHost.keyReleased(code);
    }

    public final void keyRepeated(int code) {
        BrowserCanvas.cameraHost.keyRepeated(code);
    }

    public final void pointerPressed(int x, int y) {
        BrowserCanvas.cameraHost.pointerPressed(x, y);
    }

    public final void pointerDragged(int x, int y) {
        BrowserCanvas.cameraHost.pointerDragged(x, y);
    }

    public final void pointerReleased(int x, int y) {
        BrowserCanvas.cameraHost.pointerReleased(x, y);
    }

}
