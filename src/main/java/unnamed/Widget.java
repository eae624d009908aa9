/*
 * Holds one form control's data and draws it; the numeric type chooses how it is sized, painted
 * and encoded. The option constructor allocates four parallel arrays of the given capacity,
 * addItem fills them up to count, and toQueryString and paint read them. paint sizes itself from
 * preferredWidth and preferredHeight and caches the fitted text in cachedText on first paint.
 * Nothing in this class clears cachedText, so a changed value or selection keeps showing the old
 * text until it is set back to null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Form control whose kind is the numeric type. preferredHeight is built from the font height and
 * preferredWidth from the text width.
 */
public final class Widget {

    public int type;
    public String name;
    public String value;
    public String action;
    public String cachedText;
    public int tag;

    public boolean multiValued;
    public boolean crossed;
    public int maxLength;
    private int maxWidth;

    private int capacity;
    public String[] labels;
    public String[] values;
    public boolean[] checked;
    public boolean[] originalChecked;

    public int constraints;
    public int offsetY;
    public int count;
    public int byteSize;

    public int itemIndex;
    public int elementIndex = -1;

    public int lowMemoryWarnings;

    public Image image;
    public int fixedWidth;
    public int fixedHeight;

    public int charWidth = 13;
    private String placeholder;

    public String text;

    public boolean selectable;

    /**
     * Falls back to string 43 of MiniCanvas's table when no text was set.
     */
    public final String getText() {
        if (text != null) {
            return text;
        } else {
            return MiniCanvas.stringAt(43);
        }
    }

    public Widget(int type, String name, String value, String action, int tag, int maxWidth, int constraints) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.action = action;
        this.tag = tag;
        this.maxWidth = maxWidth;
        this.constraints = constraints;

        if (action != null) {
            if (action.equals("goto:///")) {
                placeholder = "www.";
            } else if (action.startsWith("search:///") && type == 120) {
                placeholder = MiniCanvas.stringAt(90);
                text = MiniCanvas.stringAt(50);
            } else if (action.equals(MiniCanvas.labelAt(101)) && name.equals("t")) {
                if (MiniCanvas.imageData != null && MiniCanvas.imageData.length > 0) {
                    image = Image.createImage(MiniCanvas.imageData, 0, MiniCanvas.imageData.length);
                }
            }
        }
    }

    /**
     * Sets up a multi-option control: constraints is 0, and labels, values, checked and
     * originalChecked all have length capacity.
     */
    public Widget(int type, String name, String value, String action, int tag, int maxWidth, boolean multiValued, int capacity) {
        this(type, name, value, action, tag, maxWidth, 0);

        this.multiValued = multiValued;
        this.capacity = capacity;
        this.labels = new String[capacity];
        this.values = new String[capacity];
        this.checked = new boolean[capacity];
        this.originalChecked = new boolean[capacity];
    }

    public Widget(int type, String name, String value, String action, boolean crossed, int tag, int maxWidth, int maxLength) {
        this(type, name, value, action, tag, maxWidth, 0);

        this.crossed = crossed;
        this.maxLength = maxLength;
    }

    /**
     * Types 104 and 105 bypass font sizing and types 99 and 114 get the bare font height; every
     * other type gets at least the font height plus 8 pixels of padding.
     */
    public final int preferredHeight() {
        if (type == 104) {
            return 0;
        }
        if (type == 105) {
            return fixedHeight;
        }
        if (type == 99 || type == 114) {
            return MiniCanvas.fontHeight(PlatformInfo.fontId);
        }

        int height = MiniCanvas.fontHeight(PlatformInfo.fontId);

        if (type == 120 && image != null) {
            // Takes the largest of image height, image width and font height, cut to a short. With
            // font 14 and a 20x16 image, height is 20 and the result is 28.
            height = (short) Math.max((short) Math.max(image.getHeight(), height), image.getWidth());
        }

        // Type 37 is at least 12 before padding, so at least 20 overall.
        if (type == 37) {
            height = (short) Math.max(12, height);
        }

        return (short) (height + 8);
    }

    public final int preferredWidth() {
        if (type == 104) {
            return 0;
        }
        if (type == 105) {
            return fixedWidth;
        }
        // Type 37 is square, its width equal to its height.
        if (type == 37) {
            return preferredHeight();
        }
        // These types always fill maxWidth whatever their content.
        if (type == 120 || type == 112 || type == 97) {
            return maxWidth;
        }
        if (type == 99 || type == 114) {
            return MiniCanvas.fontHeight(PlatformInfo.fontId);
        }

        // For type 115 the size is the width of "x" times charWidth (13), independent of content.
        // If "x" is 6 pixels wide: 78 + 9 = 87, then capped by maxWidth.
        int width = MiniCanvas.stringWidth(PlatformInfo.fontId, type == 115 ? "x": value);
        
        if (type == 115) {
            width *= charWidth;
        }

        // Adds 9 pixels of padding and never exceeds maxWidth.
        return Math.min(width + 9, maxWidth);
    }

    /**
     * For type 115, joins one name=value pair for each checked option among the first count, with
     * both sides URL-encoded and pairs separated by '&'. Example: name "c" with "a" and "b"
     * checked gives "c=a&c=b"; with none checked the result is empty.
     */
    public final String toQueryString() {
        if (type == 115) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < count; ++i) {
                String value = values[i];
                if (checked[i]) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(PlatformInfo.urlEncode(name, true, true)).append('=').append(PlatformInfo.urlEncode(value, true, true));
                }
            }
            return sb.toString();
        } else if (name != null && value != null && type != 111) {
            return PlatformInfo.urlEncode(name, true, true) + "=" + PlatformInfo.urlEncode(value, true, true);
        } else {
            return "";
        }
    }

    public final void paint(Graphics g, int left, int top, int rowHeight) {
        if (type == 104 || type == 105) {
            return;
        }

        // Both sizes are inset one pixel per side.
        int width = preferredWidth() - 1;
        int height = preferredHeight() - 1;

        left += 1;
        top += 1;

        // Together with the -1 above, the drawn box is 3 pixels smaller than the preferred size: a
        // preferred width of 87 draws 84 wide from left + 1.
        width -= 2;
        height -= 2;

        int fg = 0x000000;
        int bg = 0xF8F8F8;

        int textColor = 0x222222;

        if (type == 98 || type == 117 || type == 101) {
            bg = 0xFFFFFF;
        }

        if (type == 115 || type == 37) {
            fg = 0x555555;
        }

        // Type 99 is centred vertically in the row and its offset is kept in offsetY; when
        // crossed, an X is drawn 2 pixels inside the button.
        if (type == 99) {
            offsetY = (rowHeight - preferredHeight()) >> 1;

            top += offsetY;

            PlatformInfo.drawButton(g, bg, left, top, width, height, image);

            if (crossed) {
                left += 2;
                top += 2;
                width -= 4;
                height -= 4;
                g.setColor(0x222222);
                g.drawLine(left, top, left + width, top + height);
                g.drawLine(left + width, top, left, top + height);
            }

            return;
        }

        if (type == 114) {
            int radius = 4;
            // Centres an 8-pixel circle using width for both axes. For example, width 20 gives
            // offset = 6.
            int offset = (width - (radius << 1)) >> 1;
            g.setColor(bg);
            g.fillArc(left + offset, top + offset, radius << 1, radius << 1, 0, 360);
            g.setColor(fg);
            g.drawArc(left + offset, top + offset, radius << 1, radius << 1, 0, 360);
            if (crossed) {
                g.setColor(0x222222);
                g.fillArc(left + offset + 1, top + offset + 1, (radius << 1) - 2, (radius << 1) - 2, 0, 360);
            }
            return;
        }

        String text = value;
        
        // An empty value shows the placeholder in grey; a non-empty one is drawn black instead of
        // the default dark grey.
        if (placeholder != null) {
            if (text == null || text.length() == 0) {
               text = placeholder;
               textColor = 0x888888;
            } else {
               textColor = 0;
            }
        }
        
        // Type 112 masks the value with one '*' per character; value must be non-null here.
        if (type == 112) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < value.length(); ++i) {
                sb.append('*');
            }
            text = sb.toString();
        }

        // Framed types are inset a further 3 pixels per side before text is drawn; type 37 gets
        // the inset without a button.
        if (type == 120 || type == 112 || type == 97 || type == 115 || type == 37) {
            if (type != 37) {
                PlatformInfo.drawButton(g, bg, left, top, width, height, image);
            }
            left += 3;
            top += 3;
            width -= 6;
            height -= 6;
        }

        if (type == 98 || type == 117 || type == 101) {
            PlatformInfo.drawBorder(g, left, top, width + 1, height);
            left += 3;
            top += 3;
            width -= 6;
            height -= 6;
        }

        g.setColor(textColor);

        // The caller's clip is saved so that the clipRect to the inner box can be undone at the
        // end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.clipRect(left, top, width + 1, height + 1);

        // Type 115 shows the label of its single checked option, or "..." once a second checked
        // option with a label is found.
        if (type == 115 && checked != null && labels != null) {
            boolean checkedAlready = false;
            for (int i = 0; i < checked.length; ++i) {
                if (checked[i] && labels[i] != null) {
                    if (checkedAlready) {
                        text = "...";
                        break;
                    }
                    checkedAlready = true;
                    text = labels[i];
                }
            }
        }

        if (text != null) {
            // Fitted once to the inner width; later paints reuse it even if the text or width
            // changed.
            if (cachedText == null) {
                cachedText = MiniCanvas.fitText(PlatformInfo.fontId, text, width, null);
            }
            // Text starts 3 pixels right of the image when one is set.
            PlatformInfo.drawString(g, PlatformInfo.fontId, cachedText, image != null ? left + image.getWidth() + 3: left, top);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void addItem(String label, String optionValue, boolean check) {
        // After three low-memory warnings every further call is ignored. Each call made while free
        // memory is under 1000 bytes calls onLowMemory(0) and counts a warning, even when the item
        // is then added.
        if (lowMemoryWarnings == 3) {
            return;
        }
        if (Runtime.getRuntime().freeMemory() < 1000) {
            PlatformInfo.canvas.onLowMemory(0);
            lowMemoryWarnings++;
        }
        if (label == null || optionValue == null) {
            return;
        }
        // Only a type 115 control built by the option constructor stores items; once count reaches
        // capacity, extra items are dropped. byteSize adds two bytes per label character, so a
        // 5-character label adds 10.
        if (type == 115 && labels != null && values != null && checked != null) {
            if (count < capacity) {
                labels[count] = label;
                values[count] = optionValue;
                checked[count] = check;
                originalChecked[count] = check;
                byteSize += label.length() << 1;
                count++;

                charWidth = 13;
            }
        }
    }

    /**
     * Clears every slot in checked, not just the first count, and leaves originalChecked as it
     * was.
     */
    public final void clearChecked() {
        if (checked != null) {
            for (int i = 0; i < checked.length; ++i) {
                checked[i] = false;
            }
        }
    }
}
