/*
 * Holds the state of one form control, works out its size, draws it and turns it into name=value
 * text for a query string. The seven-argument constructor sets the common fields and picks a hint,
 * label or icon from the url; the other two constructors chain to it and add either a marked state
 * with an image index or option arrays sized by count, which addValue then fills. preferredWidth
 * and preferredHeight branch on kind and feed paint, which derives its drawing box from them and
 * caches the truncated display string in text on first draw. buildQuery reads key, value and the
 * checked flags to build URL-encoded output.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormItem {
    public int kind;
    public String key;
    public String[] optionValues;
    public boolean[] checked;
    public boolean[] originalChecked;
    /**
     * Capacity for options; set only by the option constructor, so items built any other way keep
     * 0 and addValue accepts nothing for them.
     */
    private int count;
    /**
     * Upper bound that preferredWidth applies to text-like kinds; for kind 120 with a search url
     * the constructor shrinks it by one row height plus one pixel.
     */
    private int maxWidth;
    public int textLength;
    /**
     * Multiplier for kind 115 widths: preferredWidth measures "x" and multiplies it by this before
     * adding a row height.
     */
    public int charSpacing = 13;
    public int itemId;
    public int elementIndex = -1;
    public int valueCount;
    public String[] optionLabels;
    public byte[] data;
    public String value;
    public String label;
    private String hint;
    public int imageIndex;
    public boolean marked;
    public boolean multiple;
    public boolean selectable;
    public String url;
    public int fixedWidth;
    public boolean unavailable;
    public Image icon;
    public int itemIndex;
    public int constraints;
    public int boxOffsetY;
    /**
     * Truncated display string cached by paint; it is computed only while null, so later changes
     * to value or checked options are not redrawn until this is set back to null.
     */
    public String text;
    public int minHeight;

    /**
     * Constructor for controls with a marked state and image index. constraints is always 0 here.
     */
    public FormItem(int kind, String key, String value, String url, boolean marked, int itemId, int maxWidth, int imageIndex) {
        this(kind, key, value, url, itemId, maxWidth, 0);
        this.marked = marked;
        this.imageIndex = imageIndex;
    }

    /**
     * Builds an option-holding item: all four option arrays get length count, and addValue fills
     * them in order up to that count.
     */
    public FormItem(int kind, String key, String value, String url, int itemId, int maxWidth, boolean multiple, int count) {
        this(kind, key, value, url, itemId, maxWidth, 0);
        this.multiple = multiple;
        this.count = count;
        this.optionLabels = new String[count];
        this.optionValues = new String[count];
        this.checked = new boolean[count];
        this.originalChecked = new boolean[count];
    }

    public FormItem(int kind, String key, String value, String url, int itemId, int maxWidth, int constraints) {
        this.kind = kind;
        this.key = key;
        this.value = value;
        this.url = url;
        this.itemId = itemId;
        this.maxWidth = maxWidth;
        this.constraints = constraints;
        if (url != null) {
            if (url.equals("goto:///")) {
                this.icon = Engine.loadImageCached(url, null);
                this.hint = "www.";
            } else if (url.startsWith("search:///") && kind == 120) {
                // parseSearchIndex gives -1, -2 or an index; -1 takes hint and label from the
                // string table, -2 marks the item unavailable so paint uses the alternate
                // background, and any other value reads label and icon bytes from the cache under
                // that index.
                int engine = Engine.parseSearchIndex(url);
                if (engine == -1) {
                    this.hint = Engine.getString(90);
                    this.label = Engine.getString(50);
                } else if (engine == -2) {
                    this.unavailable = true;
                    // The icon is still null here, so preferredHeight falls back to line height
                    // plus 8 and that much plus one is reserved.
                    this.maxWidth -= preferredHeight() + 1;
                } else {
                    this.label = (String) Engine.getCachedValue(engine, 1);
                    this.hint = this.label;
                    byte[] iconData = (byte[]) Engine.getCachedValue(engine, 2);
                    if (iconData != null) {
                        this.icon = Engine.loadImageCached(new StringBuffer().append("setsrh:///").append(engine).toString(), iconData);
                    }
                    // Runs after the icon is loaded, so the reserved width already reflects the
                    // icon's size through preferredHeight.
                    this.maxWidth -= preferredHeight() + 1;
                }
            } else if (url.equals(Engine.objectKey(101)) && key.equals("t") && Engine.customImageData != null && Engine.customImageData.length > 0) {
                this.icon = Image.createImage(Engine.customImageData, 0, Engine.customImageData.length);
            }
        }
        // Applied after the url checks, so for kind 85 this hint replaces any hint set above.
        if (kind == 85) {
            this.hint = Engine.getString(123);
        }
    }

    /**
     * Falls back to string table entry 43 when no label was set.
     */
    public final String getLabel() {
        return this.label != null ? this.label : Engine.getString(43);
    }

    /**
     * Only kinds 99 and 114 have a bitmap, chosen by marked; a null result, or a null array entry,
     * makes callers draw the control with shapes instead.
     */
    private Image getImage() {
        if (this.kind == 99) {
            return !this.marked ? Engine.controlImages[0] : Engine.controlImages[1];
        }
        if (this.kind == 114) {
            return !this.marked ? Engine.controlImages[2] : Engine.controlImages[3];
        }
        return null;
    }

    public final int preferredWidth(boolean compact) {
        int width;
        if (this.kind == 104) {
            return 0;
        }
        if (this.kind == 105) {
            return this.fixedWidth;
        }
        if (this.kind == 37) {
            return preferredHeight();
        }
        if (this.kind == 120 || this.kind == 112) {
            return this.maxWidth;
        }
        if (this.kind == 97) {
            return this.maxWidth;
        }
        if (this.kind != 99 && this.kind != 114) {
            if (this.kind == 85) {
                // Measures a fixed sample ending in ", XXX KB" rather than the real size, so the
                // width does not change when data arrives; a row height is added for the square
                // panel.
                width = Engine.textWidth(Engine.labelFont, new StringBuffer().append(Engine.getString(124)).append(", XXX KB").toString(), false) + preferredHeight();
            } else {
                width = Engine.textWidth(Engine.labelFont, this.kind == 115 ? "x" : this.value, false);
            }
            if (this.kind == 115) {
                // Example: if "x" is 6 px wide and the row height is 20, the width is 6 * 13 + 20
                // = 98, then 107 after the padding below, capped at maxWidth.
                width = width * this.charSpacing + preferredHeight();
            }
            width += 9;
            return Math.min(width, this.maxWidth);
        }
        Image image = getImage();
        if (image != null) {
            width = image.getWidth();
            // A compact layout keeps only one pixel of gap after the bitmap instead of five.
            if (compact) {
                width++;
            } else {
                width += 5;
            }
        } else {
            width = Engine.lineHeight(Engine.labelFont, false);
        }
        return width;
    }

    /**
     * Ignores null text or value and any kind but 115, and drops options silently once valueCount
     * reaches count; textLength grows by twice the label length.
     */
    public final void addValue(String text, String optionValue, boolean selected) {
        if (text == null || optionValue == null) {
            return;
        }
        if (this.kind == 115 && this.optionLabels != null && this.optionValues != null && this.checked != null && this.valueCount < this.count) {
            this.optionLabels[this.valueCount] = text;
            this.optionValues[this.valueCount] = optionValue;
            this.checked[this.valueCount] = selected;
            this.originalChecked[this.valueCount] = selected;
            this.textLength += text.length() << 1;
            this.valueCount++;
            this.charSpacing = 13;
        }
    }

    /**
     * Resets only the current selection; originalChecked keeps the values given to addValue.
     */
    public final void clearChecked() {
        if (this.checked != null) {
            for (int i = 0; i < this.checked.length; i++) {
                this.checked[i] = false;
            }
        }
    }

    public final int preferredHeight() {
        if (this.kind == 104) {
            return 0;
        }
        if (this.kind == 105) {
            return this.minHeight;
        }
        if (this.kind == 99 || this.kind == 114) {
            Image image = getImage();
            if (image != null) {
                return image.getHeight() + 2;
            }
            return Engine.lineHeight(Engine.labelFont, false);
        }
        int height = Engine.lineHeight(Engine.labelFont, false);
        if (this.kind == 120 && this.icon != null) {
            // The height is at least the icon's width as well as its height, e.g. a 16x12 icon
            // with a 14 px line gives 16, then 24 after padding.
            height = (short) Math.max((short) Math.max(this.icon.getHeight(), height), this.icon.getWidth());
        }
        if (this.kind == 37) {
            height = (short) Math.max(12, height);
        }
        return (short) (height + 8);
    }

    /**
     * rowHeight is used only by kind 99, to centre its box vertically in the row.
     */
    public final void paint(Graphics graphics, int x, int y, int rowHeight) {
        if (this.kind == 104 || this.kind == 105) {
            return;
        }
        // The box is inset by one pixel on every side of the preferred size minus one, so a 60x24
        // preference draws a 57x21 box at x+1, y+1.
        int width = preferredWidth(false) - 1;
        int height = preferredHeight() - 1;
        x++;
        y++;
        width -= 2;
        height -= 2;
        int background = 16316664;
        int textColor = 2236962;
        if (this.kind == 98 || this.kind == 117 || this.kind == 101) {
            background = 16777215;
        }
        int border = 0;
        if (this.kind == 115 || this.kind == 37 || this.kind == 85) {
            border = 5592405;
        }
        if (this.kind == 99) {
            // Subtraction binds tighter than the shift, so this is half the spare row height, e.g.
            // row 30 and item 20 give 5; the offset is kept in boxOffsetY.
            this.boxOffsetY = rowHeight - preferredHeight() >> 1;
            int boxY = y + this.boxOffsetY;
            Image image = getImage();
            if (image != null) {
                graphics.drawImage(image, x, boxY, Graphics.TOP | Graphics.LEFT);
                return;
            }
            Engine.drawButton(graphics, background, x, boxY, width, height, this.icon);
            if (this.marked) {
                int crossX = x + 2;
                int crossY = boxY + 2;
                int crossWidth = width - 4;
                int crossHeight = height - 4;
                graphics.setColor(2236962);
                graphics.drawLine(crossX, crossY, crossX + crossWidth, crossY + crossHeight);
                graphics.drawLine(crossX + crossWidth, crossY, crossX, crossY + crossHeight);
                return;
            }
            return;
        }
        if (this.kind == 114) {
            Image image = getImage();
            if (image != null) {
                graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // The circle has a diameter of 8 and the same offset is used on both axes, e.g. width
            // 14 gives offset 3.
            int offset = (width - (4 << 1)) >> 1;
            graphics.setColor(background);
            graphics.fillArc(x + offset, y + offset, 4 << 1, 4 << 1, 0, 360);
            graphics.setColor(border);
            graphics.drawArc(x + offset, y + offset, 4 << 1, 4 << 1, 0, 360);
            if (this.marked) {
                graphics.setColor(2236962);
                graphics.fillArc(x + offset + 1, y + offset + 1, (4 << 1) - 2, (4 << 1) - 2, 0, 360);
                return;
            }
            return;
        }
        // With a hint, an empty value shows the hint in the grey colour, while a non-empty value
        // switches to colour 0; without a hint the default text colour stays.
        String shown = this.value;
        if (this.hint != null) {
            textColor = 8947848;
            if (shown == null || shown.length() == 0) {
                shown = this.hint;
            } else {
                textColor = 0;
            }
        }
        if (this.kind == 112) {
            // password fields show one asterisk per character
            StringBuffer masked = new StringBuffer();
            for (int i = 0; this.value != null && i < this.value.length(); i++) {
                masked.append('*');
            }
            shown = masked.toString();
        }
        if (this.kind == 120 || this.kind == 112 || this.kind == 97 || this.kind == 115 || this.kind == 37 || this.kind == 85) {
            if (this.kind != 37) {
                Engine.drawButton(graphics, !this.unavailable ? background : 13421772, x, y, width, height, this.icon);
            }
            // These kinds get a square panel as tall as the box at its right edge, and the width
            // then shrinks by the height so text stops before the panel.
            if (this.kind == 115 || this.kind == 37 || this.kind == 85) {
                if (this.kind == 115) {
                    Engine.drawPanel(graphics, (x + width) - height + 1, y, height, height);
                } else {
                    Engine.drawPanel(graphics, (x + width) - height, y, height + 1, height);
                }
                graphics.setColor(0);
                if (this.kind == 85) {
                    if (this.value != null && this.data != null) {
                        shown = new StringBuffer().append(shown).append(", ").append(Engine.formatSize(this.data.length)).toString();
                    }
                    // The glyph is sized by eighths and quarters of the height, e.g. height 16
                    // gives outerWidth 13, outerHeight 9 and innerSize 5.
                    int outerWidth = height + 1 - (height >> 3 << 1);
                    int outerHeight = height + 1 - (height >> 2 << 1);
                    int innerSize = height + 1 - ((height >> 3) + (height >> 2) << 1);
                    Engine.fillBox(graphics, ((x + width) - height) + (height >> 3), y + (height >> 2), outerWidth, outerHeight, 0);
                    Engine.fillBox(graphics, (((x + width) - height) + (height >> 3)) + (height >> 2), y + (height >> 3), innerSize, height >> 2, 0);
                    graphics.setColor(-1);
                    graphics.fillRoundRect((((x + width) - height) + (height >> 3)) + (height >> 2), (y + (height >> 2)) + (height >> 3), innerSize, innerSize, innerSize, innerSize);
                } else {
                    // small drop-down arrow
                    int arrowX = ((x + width) - (height >> 1)) - 3;
                    int arrowY = (y + (height >> 1)) - 1;
                    // Four lines of length 6, 4, 2 and 0, each one pixel lower and further right,
                    // form a downward-pointing triangle.
                    for (int length = 6; length >= 0; length -= 2) {
                        graphics.drawLine(arrowX, arrowY, arrowX + length, arrowY);
                        arrowX++;
                        arrowY++;
                    }
                }
                width -= height;
            }
            // Text sits 3 px inside the frame on every side.
            x += 3;
            y += 3;
            width -= 6;
            height -= 6;
        }
        if (this.kind == 98 || this.kind == 117 || this.kind == 101) {
            Engine.drawPanel(graphics, x, y, width + 1, height);
            x += 3;
            y += 3;
            width -= 6;
            height -= 6;
        }
        graphics.setColor(textColor);
        // The caller's clip is saved so the narrowing to this item's box can be undone at the end
        // of the method.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, width + 1, height + 1);
        // Shows the label of the first checked option, or "..." as soon as a second checked option
        // is found.
        if (this.kind == 115 && this.checked != null && this.optionLabels != null) {
            boolean found = false;
            for (int i = 0; i < this.checked.length; i++) {
                if (this.checked[i] && this.optionLabels[i] != null) {
                    if (found) {
                        shown = "...";
                        break;
                    } else {
                        found = true;
                        shown = this.optionLabels[i];
                    }
                }
            }
        }
        if (shown != null) {
            if (this.text == null) {
                this.text = Engine.truncate(Engine.labelFont, shown, width, false, null);
            }
            // With an icon the text starts 3 px to the right of it.
            Engine.drawText(graphics, Engine.labelFont, this.text, this.icon != null ? x + this.icon.getWidth() + 3 : x, y, Graphics.TOP | Graphics.LEFT, background, false, false);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Kind 115 emits one pair per checked option among the first valueCount, joined by '&', e.g.
     * key "c" with values "a" and "b" checked gives "c=a&c=b", and an empty string when none is
     * checked.
     */
    public final String buildQuery() {
        if (this.kind == 115) {
            StringBuffer query = new StringBuffer();
            for (int i = 0; i < this.valueCount; i++) {
                String optionValue = this.optionValues[i];
                if (this.checked[i]) {
                    if (query.length() > 0) {
                        query.append('&');
                    }
                    query.append(Engine.convertUrlEncoding(this.key, true, true)).append('=').append(Engine.convertUrlEncoding(optionValue, true, true));
                }
            }
            return query.toString();
        }
        // Kinds 111 and 85, and items with no key or value, add nothing to the query.
        return (this.key == null || this.value == null || this.kind == 111 || this.kind == 85) ? "" : new StringBuffer().append(Engine.convertUrlEncoding(this.key, true, true)).append("=").append(Engine.convertUrlEncoding(this.value, true, true)).toString();
    }
}
