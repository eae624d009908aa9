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

    public CameraCanvas(h main, e rs) {
        h.I_9 = main;
        h.Z_3 = rs;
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
            String rt;
            if ((rt = h.Code(base, "width")) == null) {
                v.addElement(base);
                continue;
            }

            int _wight = Integer.parseInt(rt);
            int _height = (s = h.Code(base, "height")) != null ? Integer.parseInt(s) : -1;
            if (_height > h.e_3 || _wight > h.e_3) {
                continue;
            }

            // Prefer the largest JPEG encoding within the size limit
            v.addElement(base);
            int capability = Math.max(_height, _wight);
            if (capability > largest) {
                largest = capability;
                h.g_3 = (byte) (v.size() - 1);
            }
        }
        if (v.size() > 0) {
            h.Code_22 = new String[v.size()];
            v.copyInto(h.Code_22);
        } else {
            h.Code_22 = new String[1];
        }
        if (h.n) {
            this.setFullScreenMode(false);
        } else {
            this.setFullScreenMode(true);
        }
        this.setCommandListener(main);
    }

    public final void release() {
        if (videoControl != null) {
            videoControl.setVisible(false);
        }
        if (player != null) {
            player.close();
        }
        videoControl = null;
        player = null;
        if (h.o) {
            h.I_9.Code_10.setCurrent(h.I_9);
            if (h.f_3 == 2475) {
                if (snapshot != null) {
                    h.I_9.setFullScreenMode(h.n);
                    h.I_9.setFullScreenMode(!h.n);
                }
            }
        }
    }

    public final void start() throws Exception {
        release();
        try {
            player = Manager.createPlayer("capture://image");
        } catch (Exception e) {
            player = Manager.createPlayer("capture://video");
        }
        player.realize();
        if ((videoControl = (VideoControl) player.getControl("javax.microedition.media.control.VideoControl")) != null) {
            if (!h.o) {
                videoControl.initDisplayMode(1, h.I_9);
            } else {
                videoControl.initDisplayMode(1, this);
            }
        }
        int videoW = videoControl.getDisplayWidth();
        int videoH = videoControl.getDisplayHeight();
        int screenW = h.I_9.getWidth();
        int screenH = h.I_9.getHeight();
        int viewportH = screenH - h.I_9.Z_7 - (h.I_9.b ? h.I_9.J_4 : 0);
        if (!h.l) {
            if (videoW == 0) {
                videoW = 640;
            }
            if (videoH == 0) {
                videoH = 480;
            }
            // Fit the preview into the viewport keeping its aspect ratio
            if (videoW > videoH && (screenW * videoH) / videoW <= viewportH) {
                videoControl.setDisplaySize(screenW, (screenW * videoH) / videoW);
            } else {
                videoControl.setDisplaySize((viewportH * videoW) / videoH, viewportH);
            }
            videoW = videoControl.getDisplayWidth();
            videoH = videoControl.getDisplayHeight();
        }
        videoControl.setDisplayLocation((screenW - videoW) >> 1, (h.I_9.b ? h.I_9.J_4 : 0) + ((viewportH - videoH) >> 1));
        player.start();
        videoControl.setVisible(true);
        if (h.o) {
            h.I_9.Code_10.setCurrent(this);
        }
    }

    public final void takeSnapshot() throws Exception {
        ((Canvas) h.I_9.Code_10.getCurrent()).repaint();
        VideoControl control = videoControl;
        String encoding = h.Code_22[h.g_3];
        byte[] snap = null;
        try {
            snap = control.getSnapshot(encoding);
        } catch (MediaException media) {
            snap = videoControl.getSnapshot(null);
        }
        snapshot = snap;
    }

    public final void paint(Graphics g) {
        h.I_9.paint(g);
    }

    public final void keyPressed(int code) {
        h.I_9.keyPressed(code);
    }

    public final void keyReleased(int code) {
        h.I_9.keyReleased(code);
    }

    public final void keyRepeated(int code) {
        h.I_9.keyRepeated(code);
    }

    public final void pointerPressed(int x, int y) {
        h.I_9.pointerPressed(x, y);
    }

    public final void pointerDragged(int x, int y) {
        h.I_9.pointerDragged(x, y);
    }

    public final void pointerReleased(int x, int y) {
        h.I_9.pointerReleased(x, y);
    }

}
