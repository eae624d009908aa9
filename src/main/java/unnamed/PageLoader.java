/*
 * Builds one displayable page. An address that is an internal object key is written locally by
 * load, in the same byte-record format the server sends. Any other address is fetched as an HTTP
 * POST on a new thread through run and fetch. Both paths end in showPage, where processElements
 * sizes the tables in initLayout and passes each record to processStream, which wraps text, places
 * images and form items, and fills the line, element, anchor and image tables. finishLayout then
 * totals the line heights for the view's lookup methods, and every state change reaches the view
 * through setState.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that load can start run on its own thread for network pages. The layout fields below
 * are filled by one pass over one page's records, so each instance holds the results of a single
 * load.
 */
public final class PageLoader
    implements Runnable
{

    public int savedScrollOffset;
    public Image images[];
    public FormItem elements[];
    public int pageSize;
    public int requestNumber;
    private StringBuffer headerBuffer;
    private HttpConnection connection;
    public BrowserCanvas owner;
    public int xPos;
    public Engine view;
    public boolean cancelled;
    private byte copyBuf[];
    private InputStream responseStream;
    public boolean isSetupPage;
    private boolean fontWritten;
    private int nextFontSlot;
    /**
     * Slots used here: 0 the current address, 1 the text of a highlighted text record (the page
     * title), 2 a highlighted image's raw bytes, 3 request parameters, 4 the previously requested
     * address, 5 and 6 two Short values from the page header, 13 the data passed to the
     * constructor.
     */
    public Object pageFields[];
    public DataOutputStream out;
    public CountingInputStream pageResponse;
    /**
     * Indexed by line number from 0 to lineCount, each entry holds the tallest item placed on that
     * line plus lineSpacing, which newLine adds when it closes the line.
     */
    public int lineHeights[];
    public String referrer;
    /**
     * Stack of element indexes for link-like records still open; openIndex is its top, -1 when
     * empty, and record 69 pops one and records where that element ends.
     */
    private int openElements[];
    public int anchorLines[];
    public int contentHeight;
    /**
     * Set by finishLayout to the layout buffer's backing array, so it can be longer than the bytes
     * written; lookups check bounds against its length.
     */
    public byte pageBytes[];
    /**
     * Byte offset in the layout buffer where each line starts; processElements stores one extra
     * entry after the last line so that every line has an end offset.
     */
    public int lineOffsets[];
    public int lineIndents[];
    /**
     * Running totals of lineHeights built by finishLayout: entry n is the bottom edge of line n
     * measured from the top of the page.
     */
    public int cumulativeHeights[];
    public int lineCount;
    private long lastPaint;
    private ExposedByteStream buffer;
    public int imageCapacity;
    /**
     * Buffer offset of each image record, so getImage can find that image's length and data again
     * after layout.
     */
    private int imageOffsets[];
    public int minProgress;
    /**
     * Index into fonts of the font used for measuring and wrapping; -1 means none is chosen yet,
     * and measureChars then returns 0 for every width.
     */
    private int currentFontIndex = -1;
    /**
     * Last colour written; newLine repeats it at the start of each line so that a line carries its
     * own colour.
     */
    private int lastColor = -1;
    /**
     * Position of the 13 built-in styles inside fonts; writeRun adds it to its style number, so
     * style 0 means fonts[fontBase].
     */
    private int fontBase;
    public boolean hasSpecialCommand;
    private int rowStart;
    /**
     * Alignment applied by newLine to the line being closed: 0 left, 1 centred, 2 right, copied
     * from the current font's fontAligns entry.
     */
    private int alignMode;
    private int elementCount;
    public String names[];
    /**
     * Buffer offsets of the navigable elements, appended by addElement as the buffer grows, so
     * they are in ascending order; findElementIndex depends on that for its binary search.
     */
    public int elementOffsets[];
    public int elementEnds[];
    /**
     * Next free slot in elements; record 111 adds its option to elements[itemIndex - 1], the item
     * created last.
     */
    private int itemIndex;
    public int elementLines[];
    public boolean skipFinal;
    public boolean reloading;
    public int elementLinesEnd[];
    public boolean clearOnLoad;
    public String pageUrl;
    private String formAction;
    private int fragmentLine;
    private int formId;
    public String fragment;
    private int formCount;
    private int imageCount;
    private int imageIndex;
    /**
     * Smoothed progress value that getProgress moves toward minProgress a little on each call.
     */
    private int shownProgress;
    public boolean isInternal;
    private int lastElement;
    private int anchorCount;
    public int markerLine;
    public boolean isPaged;
    public int state;
    public boolean inlineMode;
    public int foreColor;
    public int backColor;
    public boolean smsPage;
    public Command leftCommand;
    public int lastFocus;
    public boolean fromCache;
    public boolean localMode;
    public int lineLimit;
    public int focusItem;
    public Command rightCommand;
    public boolean isImageRequest;
    public boolean isLoginRequest;
    public boolean firstLoad;
    public int maxWidth;
    public int lineSpacing;
    /**
     * An element of kind 105 waiting for the next image record to supply its width and height and
     * to close its element range.
     */
    private FormItem pendingElement;
    public boolean addToRecent;
    private int openIndex;
    public boolean hasHeader;
    public int navType;
    public int errorCode;
    public int responseCode;
    public Font fonts[];
    public int fontColors[];
    private int fontAligns[];

    // Reads a list of entries either from the named record set or from a numbered record.
    // Entries of "h1" carry a text in slot 3, "eurls" entries are plain strings.
    public static Vector loadEntries(boolean fromStore, String name, int record)
    {
        Vector entries = null;
        DataInputStream stream = null;
        boolean withText = false;
        Vector records = null;
        try
        {
            int count;
            // Two sources: the named store yields one byte array per entry, while the numbered
            // record is a single stream whose first unsigned byte is the entry count.
            if(fromStore)
            {
                records = Engine.loadRecords(name);
                count = records.size();
                // An empty store gives null rather than an empty Vector, so callers must handle
                // both.
                if(count == 0)
                    return null;
                withText = name.equals("h1");
            } else
            {
                stream = Engine.openStream(record);
                count = stream.readUnsignedByte();
            }
            entries = new Vector(count);
            for(int k = 0; k < count; k++)
            {
                if(fromStore)
                    stream = new DataInputStream(new ByteArrayInputStream((byte[])records.elementAt(k)));
                if(fromStore && name.equals("eurls"))
                {
                    entries.addElement(stream.readUTF());
                    continue;
                }
                // Stored records, other than the plain-string list, start with one byte that is
                // read and ignored.
                if(fromStore)
                    stream.read();
                // Entry size follows withText: 14 slots for the "h1" list, 4 otherwise, so only
                // slots 0 to 3 are filled here.
                Object entry[] = new Object[(withText ? 1 : 0) * 10 + 4];
                entry[0] = stream.readUTF();
                entry[1] = stream.readUTF();
                // The short read first gives the length of a block that is skipped, so slot 2 is
                // left null.
                Engine.skipFully(stream, stream.readShort());
                entry[2] = null;
                if(withText)
                    entry[3] = stream.readUTF();
                else
                    entry[3] = new Byte(stream.readByte());
                // Entries whose second string or first string matches these markers are read in
                // full but left out of the result.
                if(entry[1].equals("o:X"))
                    continue;
                if(entry[0].equals("o:u"))
                    continue;
                entries.addElement(entry);
            }
        }
        catch(IOException e)
        {
            // keeps what was read so far
        }
        finally
        {
            // The stream is closed in every case, including the early return for an empty store,
            // where it is still null.
            Engine.closeQuietly(stream);
        }
        return entries;
    }

    public PageLoader(BrowserCanvas canvas, Engine view, String url, String referrer, String params, 
            byte data[])
    {
        // copyBuf is the scratch area for UTF-8 encoding and for copying image bytes between
        // streams; 1536 bytes is three bytes for each of 512 chars, the chunk size writeRun uses.
        copyBuf = new byte[1536];
        pageFields = new Object[14];
        fragmentLine = -1;
        lastFocus = -1;
        openIndex = -1;
        openElements = new int[20];
        // Version and user-agent strings are built once here from the brand, operator and brand
        // URL settings; an empty operator or URL adds no separator space.
        Engine.version = 
        	Engine.brandName+
        	" lofi"+
        	(Engine.operatorName.length() > 0 ? " " : "") + Engine.operatorName+
        	(Engine.brandUrl.length() > 0 ? " " : "") + Engine.brandUrl+
        	" v. 3.1.9903, 20071128";
        Engine.userAgent = Engine.brandName+"/3.1.9903/lofi/" + Engine.operatorName + "/" + Engine.brandUrl;

        // Creates the 13 built-in styles at fontBase 0 so that internal pages have fonts before
        // any page header is read.
        initFonts(13);
        owner = canvas;
        this.view = view;
        this.referrer = referrer;
        firstLoad = true;
        pageFields[0] = url;
        pageFields[3] = params;
        pageFields[13] = data;
        // Usable line width. Example: availableWidth 176, margin 2, rightMargin 2 and
        // scrollbarWidth 4 give lineLimit 168.
        lineLimit = view.availableWidth - view.margin - view.rightMargin - Engine.scrollbarWidth;
    }

    /**
     * Records the new state and tells the view; when the start page reaches state 6, 8, 9 or 10,
     * the global start-page-loading flag is cleared first.
     */
    private void setState(int newState)
    {
        if(getRequestedUrl() != null && getRequestedUrl().equals(Engine.startPage) && (newState == 10 || newState == 8 || newState == 6 || newState == 9))
            Engine.startPageLoading = false;
        state = newState;
        if(view != null)
            view.onPageChanged(this);
    }

    /**
     * Ends the current line before an object that does not fit. Example: with lineLimit 168 and
     * xPos 150, a 20-pixel-wide object wraps; an object taller or wider than 38 always starts a
     * new line. The returned flag tells the caller to end the line after it too.
     */
    private boolean wrapIfNeeded(int height, int width)
        throws IOException
    {
        boolean large = height > 38 || width > 38;
        if(xPos + width > lineLimit || large)
            newLine();
        return large;
    }

    /**
     * Adds a request field from a system property; an absent or empty property adds nothing.
     */
    private void writePropertyField(int key, String property)
    {
        if(property == null)
            return;
        String value = Engine.getProperty(property);
        if(value != null && value.length() != 0)
            writeField(key, value);
    }

    /**
     * One help row: "#, " plus the key as a character, then ": " in style 3, then the text in
     * style 0; key 49 prints "#, 1: ".
     */
    private void writeKeyValueRow(int key, int textId)
        throws IOException
    {
        String text = Engine.getString(textId);
        writeRun("" + '#' + ", " + (char)key + ": ", 3);
        writeRun(text, 0);
        writeNewline();
    }

    private void writeLabeled(String label, String value)
        throws IOException
    {
        writeRun(label + ": ", 1);
        writeRun(value, 0);
        writeNewline();
    }

    /**
     * Appends key as one character, '=', the value and a NUL, so fetch can send all fields as one
     * body. Example: key 120 with "0" appends "x=0" and a NUL; a null or empty value adds nothing.
     */
    private void writeField(int key, String value)
    {
        if(value == null || value.length() == 0)
            return;
        if(headerBuffer == null)
            headerBuffer = new StringBuffer();
        headerBuffer.append((char)key).append('=').append(value).append('\0');
    }

    /**
     * Example: raw "a.org/x#top" with withFragment false gives "a.org/x", and params "p" then give
     * "a.org/x/p"; the slash is added only when neither side has one.
     */
    public final String getUrl(boolean withFragment)
    {
        String url = getRawUrl();
        if(!withFragment && url != null && url.indexOf('#') != -1)
            url = url.substring(0, url.indexOf('#'));
        if(withFragment && fragment != null && url != null && url.indexOf('#') == -1)
            url = url + "#" + fragment;
        String params = getParams();
        if(url != null && params != null)
        {
            if(!url.endsWith("/") && !params.startsWith("/"))
                url += "/";
            return url + params;
        }
        return url;
    }

    public final byte[] getPageBytes()
    {
        return (byte[])pageFields[13];
    }

    /**
     * Frees half of the image slots, starting a quarter of the array past the last requested
     * image. Example: 20 slots and imageIndex 3 clear slots 8 to 17; with imageIndex 17, the start
     * 22 is past the end, so slots 0 to 9 are cleared. Arrays of 10 or fewer slots are left alone.
     */
    public final void clearImageCacheSlots()
    {
        if(images == null || images.length <= 10)
            return;
        int start = imageIndex + (images.length >> 1 >> 1);
        int k;
        if(start < images.length)
        {
            k = start;
        } else
        {
            start = 0;
            k = 0;
        }
        for(; k < start + (images.length >> 1); k++)
            images[k % images.length] = null;

    }

    /**
     * Menu row: key + 128 marks the shortcut key. An enabled row is a link (76, address, text, 69)
     * in style 2; a disabled row is plain text in style 5 with no link. pageId 65 links to the
     * start page, and 67 gets a trailing ellipsis.
     */
    private void writeItem(int pageId, int textId, int key, boolean disabled)
        throws IOException
    {
        writeByte(key + 128);
        if(!disabled)
        {
            String url;
            if(pageId == 65)
                url = Engine.startPage;
            else
                url = Engine.objectKey(pageId);
            writeByte(76);
            writeUtf(url);
        }
        String text = Engine.getString(textId);
        if(pageId == 67)
            text += "...";
        writeRun(text, (disabled ? 1 : 0) * 3 + 2);
        if(!disabled)
            writeByte(69);
        writeNewline();
    }

    /**
     * On the start page it adds a heading linked to the bookmark list and lists only bookmarks
     * with flag 1; otherwise it lists every bookmark.
     */
    private void writeMenu(boolean startPage)
        throws IOException
    {
        if(startPage)
            writeHeading(Engine.getString(7) + "...", Engine.objectKey(97));
        writeNewline();
        int shortcut = 0;
        if(startPage)
        {
            // The current time is part of this address, so each start page builds a new feed link.
            Engine.resources[0] = "feed:start//" + System.currentTimeMillis();
            Engine.resources[1] = Engine.getString(35);
            writeEntry(Engine.resources, false, 48, false);
        }
        for(int j = 0; j < Engine.bookmarks.size(); j++)
        {
            Object entry[] = Engine.getBookmark(j);
            boolean onStart = hasFlag(entry, 1);
            if(!startPage || startPage && onStart)
            {
                // The first nine start-page bookmarks get keys '1' to '9'; all other rows get key
                // 32.
                writeEntry(entry, false, onStart && shortcut < 9 ? (char)('1' + shortcut) : 32, false);
                if(onStart)
                    shortcut++;
            }
        }

    }

    /**
     * Wraps text into records of code, short pixel width, short byte length and UTF-8 bytes. It
     * fits as many whole words as the space left allows; a word begins at a space and ends before
     * the next space or just after a hyphen. What does not fit is passed to a recursive call after
     * newLine, with selectFont false because newLine has already written the font.
     */
    private void writeWrapped(int code, char chars[], int offset, int length, boolean selectFont)
        throws IOException
    {
        // A space that would begin a row is dropped, so wrapped lines do not start indented.
        if(xPos == rowStart && chars[offset] == ' ')
        {
            offset++;
            length--;
        }
        int fitted;
        if(xPos < lineLimit)
        {
            int pos = offset;
            int remaining = length;
            fitted = length;
            while(remaining > 0)
            {
                int word = chars[pos] == ' ' ? 1 : 0;
                for(; word < remaining && chars[pos + word] != ' '; word++)
                    if(chars[pos + word] == '-')
                    {
                        word++;
                        break;
                    }

                int wordWidth = measureChars(chars, pos, word);
                xPos += wordWidth;
                if(xPos > lineLimit)
                {
                    xPos -= wordWidth;
                    if(wordWidth > lineLimit)
                    {
                        // the word alone is wider than a line: split it where it fits
                        int count = word * (lineLimit * 100 / wordWidth) / 100;
                        int width = measureChars(chars, pos, count);
                        while(xPos + width < lineLimit)
                        {
                            width += measureChars(chars, pos + count, 1);
                            count++;
                        }
                        while(xPos + width > lineLimit)
                        {
                            count--;
                            width -= measureChars(chars, pos + count, 1);
                        }
                        xPos += width;
                        fitted = length - remaining + count;
                    } else
                    {
                        // A word that fits on a fresh line is left for the next line, so only the
                        // words before it are written now.
                        fitted = length - remaining;
                    }
                    break;
                }
                remaining -= word;
                pos += word;
            }
        } else
        {
            fitted = 0;
        }

        // Nothing fitted, so the line is ended and the whole text is retried on the next line by
        // the recursive call below.
        if(fitted == 0)
            newLine();
        else
        {
            // The line takes its height and alignment from the font in use before the text record
            // is written.
            if(currentFontIndex != -1 && fonts != null && fonts[currentFontIndex] != null)
            {
                updateLineHeight(Engine.lineHeight(fonts[currentFontIndex], false));
                alignMode = fontAligns[currentFontIndex];
            }
            if(selectFont)
                writeFontSelect();
            out.write(code);
            // The UTF-8 bytes are placed after a 4-byte header in copyBuf; the header gets the
            // pixel width first, then the byte count.
            int bytes = Engine.encodeUtf8(chars, offset, fitted, copyBuf, 4, false);
            Engine.writeShort(measureChars(chars, offset, fitted), copyBuf, 0);
            Engine.writeShort(bytes, copyBuf, 2);
            out.write(copyBuf, 0, bytes + 4);
            offset += fitted;
        }
        if(fitted < length)
            writeWrapped(code, chars, offset, length - fitted, false);
    }

    /**
     * Pixel width of a run in the current font, or 0 when no font is chosen, so wrapping then
     * treats the text as having no width.
     */
    private int measureChars(char chars[], int offset, int length)
    {
        if(currentFontIndex == -1 || fonts == null || fonts[currentFontIndex] == null)
            return 0;
        else
            return fonts[currentFontIndex].charsWidth(chars, offset, length);  
    }

    /**
     * Runs only once: it sets cancelled and state 10. The streams and connection are handed to
     * notifyDone only if loading was still in state 1, 2 or 3.
     */
    public final void stopLoading()
    {
        if(cancelled)
        {
            return;
        } else
        {
            cancelled = true;
            int previous = state;
            setState(10);
            if(previous == 2 || previous == 1 || previous == 3)
                notifyDone();
            return;
        }
    }

    /**
     * Total that pairs with getProgress: 4375 while in state 3 or 5, the page size in bytes while
     * in state 6, 0 otherwise.
     */
    public final int getProgressTotal()
    {
        if(state == 3 || state == 5)
            return 4375;
        if(state == 6)
            return pageSize;
        else
            return 0;
    }

    /**
     * Linear search of the anchor names from record 65; returns that anchor's line, or -1 for an
     * empty name, no tables or no match.
     */
    public final int findAnchorLine(String name)
    {
        int i = -1;
        if(name == null || name.length() <= 0 || names == null || anchorLines == null)
            return i;
        for(int j = 0; j < names.length; j++)
            if(name.equals(names[j]))
                return anchorLines[j];
        return i;
    }

    public final String getRawUrl()
    {
        return (String)pageFields[0];
    }

    public final String getParams()
    {
        return (String)pageFields[3];
    }

    public final String getRequestedUrl()
    {
        return (String)pageFields[4];
    }

    /**
     * Starts a task of kind 20 on its own thread with the response stream, counting stream and
     * connection as they are now, any of which may be null.
     */
    public final void notifyDone()
    {
        Task task = new Task(owner, 20);
        task.arguments.addElement(responseStream);
        task.arguments.addElement(pageResponse);
        task.arguments.addElement(connection);
        runAsync(task);
    }

    /**
     * True for cache loads, internal object keys, the listed local address prefixes on either
     * address, or a page whose header Short in slot 5 is -1.
     */
    public final boolean isLocalOnly()
    {
        String s = Engine.normalizeUrl(getRawUrl());
        String requestedUrl = getRequestedUrl();
        if(s == null)
            s = "";
        if(requestedUrl == null)
            requestedUrl = "";
        return fromCache || Engine.objectIndex(pageUrl) != -1 || Engine.objectIndex(s) != -1 || s.startsWith("se:") || s.startsWith("sk:") || s.startsWith("<imgs>") || s.startsWith("eula:") || s.startsWith("pu:") || s.startsWith("feed:") || requestedUrl.startsWith("se:") || requestedUrl.startsWith("sk:") || requestedUrl.startsWith("<imgs>") || requestedUrl.startsWith("eula:") || requestedUrl.startsWith("pu:") || requestedUrl.startsWith("feed:") || pageFields != null && pageFields[5] != null && ((Short)pageFields[5]).shortValue() == -1;
    }

    /**
     * Going back needs a network page and a non-empty string in table slot 1.
     */
    public final boolean canGoBack()
    {
        return !isLocalOnly() && Engine.stringAt(1).length() != 0;
    }

    /**
     * In states 3 and 5, each call closes a fifth of the gap to minProgress and adds 4, capped at
     * 1000, and returns 250 more. Example: shown 0 and minProgress 500 give 100, then 104, and the
     * call returns 354. In state 6 it returns the bytes counted so far.
     */
    public final int getProgress()
    {
        if(state == 3 || state == 5)
        {
            if(shownProgress < minProgress)
                shownProgress += (minProgress - shownProgress) / 5;
            if(shownProgress < 1000)
                shownProgress += 4;
            return Math.min(shownProgress, 1000) + 250;
        }
        if(state == 6)
        {
            if(pageResponse != null)
                return pageResponse.bytesRead;
            else
                return 0;
        } else
        {
            return 0;
        }
    }

    /**
     * An empty address means the start page. An address that is not an object key starts run on a
     * new thread and returns at once; object keys are built here on the calling thread and shown
     * through showPage.
     */
    public final void load(boolean reload)
        throws Exception
    {
        reloading = reload;
        Engine page = null;
        String url = getRawUrl();
        if(url == null || url.length() == 0)
            url = Engine.startPage;
        int id = Engine.objectIndex(url);
        if(id == -1)
        {
            (new Thread(this)).start();
            return;
        }
        fromCache = true;
        firstLoad = false;
        try
        {
            if(id == 65)
            {
                // Start page: a search form, a raised frame, the logo, a second search form, the
                // start-page bookmarks and up to three recent pages.
                startOutput(false);
                writePageTitle(Engine.brandName);
                hasHeader = true;
                writeByte(86);
                writeByte(70);
                writeUtf("goto:///");
                writeByte(0);
                writeUtf("");
                writeByte(120);
                writeByte(3);
                writeUtf("q");
                writeUtf("");
                writeByte(102);
                writeFrame(true, 5, 3);
                int textHeight = Engine.lineHeight(Engine.boldFont, false);
                if(Engine.reservedImages[0] == null)
                {
                    Image logo = null;
                    // A stored logo that fails to load resets the logo settings and the search
                    // provider, and the built-in record 71 is used instead.
                    if(Engine.logoRecordId != -1)
                    {
                        logo = Engine.loadNamedRecordImage(Engine.logoRecordId);
                        if(logo == null)
                        {
                            Engine.logoVersion = -1;
                            Engine.logoRecordId = -1;
                            Engine.searchEngine = "yahoo-m";
                            Engine.providerReset = true;
                        }
                    }
                    if(logo == null)
                        logo = Engine.loadRecordImage(71);
                    Engine.reservedImages[0] = logo;
                }
                int width = Engine.reservedImages[0].getWidth();
                int height = Math.max(textHeight, Engine.reservedImages[0].getHeight());
                // Record 75 points at image id 32764, which getImage maps to reservedImages[0], so
                // the logo is held outside the page's own image table.
                out.write(75);
                out.writeShort(width);
                out.writeShort(height);
                out.writeShort(32764);
                out.writeByte(32);
                writeNewline();
                writeByte(118);
                writeByte(118);
                writeByte(70);
                writeUtf("search:///" + -1);
                writeByte(0);
                writeUtf("");
                writeByte(120);
                writeByte(0);
                writeUtf("q");
                writeUtf("");
                writeByte(102);
                writeByte(86);
                writeMenu(true);
                if(view != null)
                {
                    int size = view.recentPages.size();
                    int shown = Math.min(3, size);
                    if(size > 0)
                    {
                        writeByte(118);
                        writeByte(118);
                        writeByte(118);
                        writeHeading(Engine.getString(17) + "...", Engine.objectKey(87));
                        for(int k = 0; k < shown; k++)
                            writeEntry((Object[])view.recentPages.elementAt(k), false, 32, true);

                        writeNewline();
                    }
                }
                // IOExceptions from any builder end load silently through the handler below,
                // without calling showPage.
                page = finishPage();
            } else
            if(id == 66)
            {
                // Compact menu pages: initStyle sets the colours and flags, then each writeItem
                // adds one row.
                initStyle();
                writeItem(81, 42, 49, false);
                writeItem(65, 49, 52, false);
                writeItem(97, 7, 50, false);
                writeItem(67, 37, 95, false);
                writeItem(79, 10, 95, false);
                page = finishPage();
            } else
            if(id == 68)
            {
                initStyle();
                isPaged = true;
                writeItem(101, 47, 32, false);
                // Position of the focused bookmark in the bookmark list; -1 disables every row
                // that needs one, flag 2 disables two more, and the first and last positions each
                // disable one move row.
                int index = owner.browser.currentPage.findElementIndex(owner.browser.anchorItem);
                boolean fixed = index != -1 && hasFlag(Engine.getBookmark(index), 2);
                writeItem(102, 16, 32, index == -1 || fixed);
                writeItem(100, 15, 32, index == -1 || fixed);
                writeItem(98, 31, 32, index == 0 || index == -1);
                writeItem(99, 32, 32, Engine.bookmarks != null && index == Engine.bookmarks.size() - 1 || index == -1);
                page = finishPage();
            } else
            if(id == 67)
            {
                initStyle();
                if(owner.browser.hasNextItem())
                    writeItem(83, 33, 35, false);
                // These rows are shown only for a network page.
                if(owner.browser != null && owner.browser.currentPage != null && !owner.browser.currentPage.isLocalOnly())
                {
                    writeItem(77, 48, 54, owner.browser.currentPage.isLocalOnly());
                    writeItem(90, 8, 55, false);
                    writeItem(84, 5, 48, false);
                }
                writeItem(87, 17, 53, false);
                writeItem(73, 9, 56, false);
                writeItem(74, 36, 95, false);
                page = finishPage();
            } else
            {
                isInternal = true;
                if(id == 89)
                {
                    page = buildAbout();
                } else
                if(id == 74)
                {
                    rightCommand = BrowserCanvas.commands[17];
                    leftCommand = BrowserCanvas.commands[4];
                    clearOnLoad = true;
                    startOutput(false);
                    writePageTitle(Engine.getString(36));
                    writeHeading(Engine.getString(36), null);
                    writeLinkPair(Engine.objectKey(75), Engine.getString(61));
                    writeNewline();
                    writeLinkPair(Engine.objectKey(76), Engine.getString(30));
                    writeNewline();
                    if(Engine.supportUrl != null && Engine.supportUrl.length() > 0)
                    {
                        writeLinkPair(Engine.supportUrl, Engine.getString(19));
                        writeNewline();
                    }
                    if(Engine.operatorUrl != null && Engine.operatorUrl.length() > 0)
                    {
                        // last visited page that is not an internal one
                        String lastUrl = "";
                        // Walks back through history for the newest address that is not an
                        // internal object key; if none is found, an empty address is sent.
                        for(int position = view.historyIndex; position >= 0; position--)
                        {
                            if(Engine.objectIndex(view.entryAt(position)) != -1)
                                continue;
                            lastUrl = view.entryAt(position);
                            break;
                        }

                        StringBuffer report = new StringBuffer(Engine.operatorUrl);
                        // Adds screen size, memory budget, device type, URL-encoded platform, last
                        // address and device model as query parameters to the operator address.
                        report.append("?w=").append(owner.getWidth()).append("&h=").append(owner.getHeight()).append("&m=").append(Engine.memoryBudget).append("&ma=").append(Engine.deviceType).append("&pl=").append(Engine.convertUrlEncoding(Engine.platform, true, true)).append("&url=").append(Engine.convertUrlEncoding(lastUrl, true, true)).append("&mo=").append(Engine.convertUrlEncoding("device.model: " + Engine.getProperty("device.model"), true, true));
                        writeLinkPair(report.toString(), Engine.getString(79));
                        writeNewline();
                    }
                    writeLinkPair(Engine.objectKey(89), Engine.getString(2));
                    page = finishPage();
                } else
                if(id == 75)
                {
                    rightCommand = BrowserCanvas.commands[17];
                    leftCommand = BrowserCanvas.commands[4];
                    startOutput(false);
                    writePageTitle(Engine.getString(61));
                    writeHeading(Engine.getString(61), null);
                    writeInfoFooter();
                    page = finishPage();
                } else
                if(id == 76)
                {
                    localMode = false;
                    skipFinal = false;
                    startOutput(false);
                    rightCommand = BrowserCanvas.commands[17];
                    leftCommand = BrowserCanvas.commands[4];
                    writePageTitle(Engine.getString(30));
                    writeHeading(Engine.getString(30), null);
                    writeKeyValueRow(49, 42);
                    writeKeyValueRow(50, 7);
                    writeKeyValueRow(51, 60);
                    writeKeyValueRow(52, 49);
                    writeKeyValueRow(53, 17);
                    writeKeyValueRow(54, 48);
                    writeKeyValueRow(55, 8);
                    writeKeyValueRow(56, 9);
                    writeKeyValueRow(48, 5);
                    writeKeyValueRow(35, 33);
                    writeNewline();
                    writeNewline();
                    page = finishPage();
                } else
                if(id == 77)
                {
                    rightCommand = BrowserCanvas.commands[17];
                    leftCommand = BrowserCanvas.commands[4];
                    // Page information: title from slot 1, address, icon, size, and the two header
                    // Shorts as a pair.
                    PageLoader current = view.currentPage;
                    Object fields[] = view.currentPage.pageFields;
                    startOutput(false);
                    writePageTitle(Engine.getString(48));
                    writeHeading(Engine.getString(73), null);
                    writeLabeled(Engine.getString(87), (String)fields[1]);
                    writeLabeled(Engine.getString(82), Engine.normalizeUrl(current.pageUrl != null && current.pageUrl.length() > 0 ? current.pageUrl : current.getRawUrl()));
                    String iconLabel = Engine.getString(74);
                    byte icon[] = (byte[])fields[2];
                    writeRun(iconLabel + ": ", 1);
                    if(icon != null)
                    {
                        // An inline 12x12 image record with id 0, flags 0 and the stored icon
                        // bytes as data, matching the layout processStream reads for code 73.
                        out.write(73);
                        out.writeShort(12);
                        out.writeShort(12);
                        out.writeShort(icon.length);
                        out.writeShort(0);
                        out.writeByte(0);
                        out.write(icon);
                    } else
                    {
                        writeRun("-", 0);
                    }
                    writeNewline();
                    writeLabeled(Engine.getString(75), Engine.formatSize(current.pageSize));
                    writeLabeled(Engine.getString(76), fields[5] + "/" + fields[6]);
                    writeHeading(Engine.getString(77), null);
                    writeLabeled(Engine.getString(78), Engine.getString(12));
                    page = finishPage();
                } else
                if(id == 97)
                {
                    lineSpacing = 1;
                    clearOnLoad = true;
                    // Keeps the current network page's fields in view.items so that the
                    // add-bookmark page (id 101) can prefill its form from them.
                    if(view.currentPage != null && !view.currentPage.isLocalOnly())
                        view.items = view.currentPage.pageFields;
                    else
                        view.items = null;
                    rightCommand = BrowserCanvas.commands[2];
                    leftCommand = BrowserCanvas.commands[4];
                    startOutput(false);
                    writePageTitle(Engine.getString(7));
                    writeMenu(false);
                    page = finishPage();
                } else
                if(id == 90)
                {
                    page = buildEditPage(view.currentPage.pageFields, -1);
                } else
                if(id == 101)
                {
                    Object entry[] = null;
                    if(view.currentPage != null && view.items != null)
                        entry = view.items;
                    page = buildEditPage(entry, -1);
                } else
                if(id == 102)
                {
                    if(getParams() != null)
                    {
                        page = buildEditPage(null, -1);
                    } else
                    {
                        // Editing a bookmark: the focused element's position selects both the
                        // bookmark and the slot it is saved back to.
                        int index = view.currentPage.findElementIndex(view.anchorItem);
                        page = buildEditPage(Engine.getBookmark(index), index);
                    }
                } else
                if(id == 87)
                {
                    navType = 2;
                    rightCommand = BrowserCanvas.commands[9];
                    leftCommand = BrowserCanvas.commands[4];
                    clearOnLoad = true;
                    startOutput(false);
                    writePageTitle(Engine.getString(17));
                    if(view != null)
                    {
                        view.position = Engine.defaultPosition;
                        int size = view.recentPages.size();
                        for(int k = 0; k < size; k++)
                            writeEntry((Object[])view.recentPages.elementAt(k), true, 32, true);

                    }
                    page = finishPage();
                } else
                if(id == 73)
                {
                    navType = 2;
                    rightCommand = BrowserCanvas.commands[7];
                    leftCommand = BrowserCanvas.commands[11];
                    clearOnLoad = true;
                    String params = getParams();
                    // With parameters this is the settings form being submitted: values are
                    // applied and saved, and no page is built.
                    if(params != null)
                    {
                        Engine.loadImages = Engine.hasParam(params, "I");
                        boolean fontChanged = false;
                        String sizeValue = Engine.param(params, "F");
                        if(sizeValue != null)
                        {
                            int parsed = Integer.parseInt(sizeValue);
                            int size = Font.SIZE_SMALL;
                            // Only the three MIDP size constants are accepted; any other number
                            // falls back to Font.SIZE_SMALL.
                            if(parsed == Font.SIZE_MEDIUM || parsed == Font.SIZE_SMALL || parsed == Font.SIZE_LARGE)
                                size = parsed;
                            if(Engine.fontSize != size)
                            {
                                fontChanged = true;
                                Engine.fontSize = size;
                            }
                            Engine.defaultFontSize = false;
                        }
                        Engine.highQuality = Engine.hasParam(params, "H");
                        Engine.alternateMode = Engine.hasParam(params, "A");
                        Engine.saveSettings();
                        // A font change clears caches, history positions and the cached logo,
                        // resets fonts, lays out again and opens the start page; otherwise the
                        // view just goes back.
                        if(fontChanged)
                        {
                            owner.releaseCaches();
                            view.historyIndex = 0;
                            view.lastIndex = 0;
                            Engine.reservedImages[0] = null;
                            owner.resetFonts();
                            owner.relayout();
                            owner.openLink(Engine.startPage);
                            page = null;
                        } else
                        {
                            view.navigateBack(false);
                            page = null;
                        }
                    } else
                    {
                        startOutput(false);
                        writePageTitle(Engine.getString(9));
                        writeHeading(Engine.getString(115), null);
                        writeByte(70);
                        writeUtf(Engine.objectKey(73));
                        writeByte(0);
                        writeUtf("");
                        writeCheckboxRow("I", 14, Engine.loadImages);
                        writeByte(86);
                        writeCheckboxRow("H", 83, Engine.highQuality);
                        writeRun(Engine.getString(84), 4);
                        writeByte(86);
                        writeCheckboxRow("A", 112, Engine.alternateMode);
                        // one selectable font size per byte, 0xff marks a skipped choice
                        int sizes = 0x100008ff;
                        // When medium and small fonts are equally tall, OR-ing gives 0xffff08ff,
                        // which equals the test below, so no size selector is written.
                        if(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() == Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight())
                            sizes = 0x100008ff | 0xffff0000;
                        if(sizes != 0xffff08ff)
                        {
                            writeByte(86);
                            writeRun(Engine.getString(117) + ": ", 0);
                            writeByte(62);
                            writeByte(115);
                            writeUtf("F");
                            writeByte(0);
                            writeShortValue(3);
                            // Bytes are read lowest first: 0x100008ff gives 0xff (skipped), then
                            // 8, 0 and 16, so three options are written with labels 109 to 111,
                            // and the one equal to the current font size is marked.
                            for(int k = 0; k < 4; k++)
                            {
                                int size = sizes & 0xff;
                                sizes >>= 8;
                                if(size == 255)
                                    continue;
                                writeByte(111);
                                writeUtf(Engine.getString(108 + k));
                                writeUtf(String.valueOf(size));
                                writeByte(Engine.fontSize == size ? 1 : 0);
                            }

                            writeNewline();
                        }
                        writeByte(86);
                        writeHeading(Engine.getString(52), null);
                        writeByte(86);
                        writeLinkPair(Engine.objectKey(80), Engine.getString(67) + "...");
                        writeByte(102);
                        writeNewline();
                        page = finishPage();
                    }
                } else
                if(id == 78)
                {
                    // Record 78 parses the page the owner saved earlier; when there is none, page
                    // stays null and showPage stops loading.
                    if(owner.savedPage != null)
                        page = new Engine(new ByteArrayInputStream(owner.savedPage.getBuffer(), 0, owner.savedPage.getBuffer().length));
                    else
                        page = null;
                } else
                if(id == 106)
                {
                    isLoginRequest = true;
                    page = buildFormPage();
                } else
                if(id == 103)
                {
                    isImageRequest = true;
                    page = buildFormPage();
                } else
                if(id == 105)
                {
                    smsPage = true;
                    rightCommand = BrowserCanvas.commands[5];
                    leftCommand = BrowserCanvas.commands[6];
                    startOutput(false);
                    writePageTitle("SMS");
                    writeHeading("SMS", null);
                    writeRun(owner.smsText, 0);
                    writeNewline();
                    page = finishPage();
                } else
                if(id == 72)
                {
                    navType = 2;
                    isPaged = true;
                    isSetupPage = true;
                    rightCommand = BrowserCanvas.commands[10];
                    leftCommand = Engine.serverSwitch ? BrowserCanvas.commands[11] : BrowserCanvas.commands[13];
                    startOutput(false);
                    writePageTitle(Engine.getString(67));
                    if(Engine.serverMode == 3)
                    {
                        writeRun(Engine.getString(136), 1);
                        writeByte(86);
                    }
                    writeRun(Engine.getString(139), 0);
                    writeByte(86);
                    writeByte(86);
                    writeRun(Engine.getString(140), 12);
                    page = finishPage();
                } else
                if(id == 118)
                {
                    FormItem select = view.cachedItem;
                    String heading = Engine.getString(44);
                    navType = 2;
                    // A multiple select gets checkboxes; a single select gets one link per option
                    // that names the item and option index.
                    if(select.multiple)
                        rightCommand = BrowserCanvas.commands[10];
                    else
                        rightCommand = BrowserCanvas.commands[1];
                    leftCommand = BrowserCanvas.commands[4];
                    focusItem = 0;
                    // Focus starts on the first checked option, or on option 0 when none is
                    // checked.
                    for(int k = 0; k < select.valueCount; k++)
                        if(select.checked[k])
                        {
                            focusItem = (byte)k;
                            break;
                        }

                    clearOnLoad = true;
                    inlineMode = true;
                    foreColor = 0xcccccc;
                    backColor = 0;
                    lineSpacing = 4;
                    startOutput(false);
                    writePageTitle(heading);
                    // At most 371 options are written (k up to 370); an empty label is shown as
                    // "-" but its stored label is kept.
                    for(int k = 0; k < select.valueCount && k <= 370; k++)
                    {
                        String label = select.optionLabels[k];
                        if(label == null || label.length() == 0)
                            label = "-";
                        if(select.multiple)
                        {
                            writeByte(99);
                            writeShortValue((short)k);
                            writeUtf(select.optionLabels[k]);
                            writeUtf(select.optionValues[k]);
                            writeByte(select.checked[k] ? 1 : 0);
                            writeRun(label, 0);
                            writeNewline();
                        } else
                        {
                            writeByte(76);
                            writeUtf("fcb://" + select.itemIndex + "/" + k);
                            writeRun(label, 0);
                            writeByte(69);
                            writeNewline();
                        }
                    }

                    page = finishPage();
                } else
                if(id == 108)
                {
                    // Clears both byte counters and saves them before the about page shows the new
                    // values.
                    Engine.sessionBytes = 0L;
                    Engine.totalBytes = 0L;
                    Engine.saveSettings();
                    page = buildAbout();
                } else
                if(id == 80)
                {
                    navType = 2;
                    isPaged = true;
                    isSetupPage = true;
                    // The server setup page: mode 1 shows the current server as index/count, mode
                    // 2 uses the last server whose status is 1, and with no such server falls back
                    // to the first default address and switches to mode 3.
                    rightCommand = BrowserCanvas.commands[Engine.serverMode != 1 ? 10 : 17];
                    leftCommand = BrowserCanvas.commands[17];
                    startOutput(false);
                    writePageTitle(Engine.getString(67));
                    int found = -1;
                    if(Engine.serverMode == 1)
                    {
                        writeByte(86);
                        writeRun(Engine.getString(129), 0);
                        writeNewline();
                        writeRun(Engine.getString(130), 0);
                        writeNewline();
                        writeByte(86);
                        writeNewline();
                        writeByte(86);
                        writeByte(86);
                        writeRun(Engine.format(131, (Engine.serverIndex + 1) + "/" + Engine.defaultServerUrls.length), 12);
                    } else
                    if(Engine.serverMode == 2)
                    {
                        for(int k = 0; k < Engine.serverStatus.length; k++)
                            if(Engine.serverStatus[k] == 1)
                                found = k;

                        if(found > -1)
                        {
                            Engine.serverUrl = Engine.defaultServerUrls[found];
                            writeByte(86);
                            writeRun(Engine.getString(132), 1);
                            writeNewline();
                            writeByte(86);
                            writeRun(Engine.getString(133), 0);
                            writeByte(86);
                            writeHeading(Engine.getString(61), null);
                            writeInfoFooter();
                        } else
                        {
                            rightCommand = BrowserCanvas.commands[17];
                            leftCommand = Engine.serverSwitch ? BrowserCanvas.commands[10] : BrowserCanvas.commands[13];
                            if(Engine.serverUrl == null || Engine.serverUrl.length() == 0)
                                Engine.serverUrl = Engine.defaultServerUrls[0];
                            writeByte(86);
                            writeRun(Engine.getString(134), 1);
                            writeNewline();
                            writeByte(86);
                            writeRun(Engine.format(135, Engine.supportUrl), 0);
                            Engine.serverMode = 3;
                        }
                        Engine.saveSettings();
                    }
                    page = finishPage();
                }
            }
        }
        catch(IOException e)
        {
            return;
        }
        try
        {
            showPage(page, fromCache);
        }
        catch(OutOfMemoryError e)
        {
            // Running out of memory while laying out an internal page sets state 9, drops caches
            // and buffers, and stops.
            setState(9);
            owner.releaseCaches();
            releaseBuffers();
            stopLoading();
            System.gc();
        }
    }

    /**
     * Network load on the thread started by load. The retry count is 0 to 2: one for a "socket"
     * server address and one more when Engine.retry is set.
     */
    public final void run()
    {
        if(cancelled)
        {
            setState(10);
            return;
        }
        try
        {
            String url = getRawUrl();
            // An empty session string sets navType 2, so processStream's record 42 can adopt the
            // address the server reports.
            if(Engine.stringAt(1).length() == 0)
                navType = 2;
            Engine.skipSession = false;
            String server = Engine.serverUrl;
            int retries = 0;
            if(Engine.serverUrl.startsWith("socket"))
                retries++;
            if(Engine.retry)
                retries++;
            showPage(fetch(url, retries, retries, true, server), false);
        }
        catch(Exception exception)
        {
            if(!cancelled)
            {
                String details = "(error: " + errorCode + "." + responseCode + "." + Engine.serverUrl.indexOf(":") + ")";
                switch(errorCode)
                {
                // Codes 0 and 8 show no message, but stopLoading below still runs.
                case 0:
                case 8:
                    break;

                case 1:
                    owner.showMessage(Engine.getString(39));
                    break;

                case 2:
                    owner.showMessage(Engine.getString(64) + " " + details);
                    break;

                // A 502 reply (code 18) resets keys and starts a task of kind 9 instead of showing
                // a message.
                case 18:
                    Engine.resetKeys();
                    runAsync(new Task(owner, 9));
                    break;

                case 19:
                    owner.showMessage(Engine.getString(34) + " " + Engine.errorMessage);
                    break;

                default:
                    owner.showMessage(Engine.format(100, Engine.getString(37) + " > " + Engine.getString(9)) + " " + details);
                    break;
                }
                stopLoading();
            }
        }
        catch(Throwable throwable)
        {
            // Any other throwable stops loading; running out of memory also sets state 9 and asks
            // the owner to reduce memory at level 1.
            stopLoading();
            if(throwable instanceof OutOfMemoryError)
            {
                setState(9);
                owner.reduceMemory(1);
            }
            owner.repaint();
        }
        finally
        {
            // However run ends, a cancelled load finishes in state 10.
            if(cancelled)
                setState(10);
        }
    }

    /**
     * A null page means nothing to show and loading stops. Otherwise the records are laid out, and
     * the view is told to navigate unless the load was cancelled. notifyDone runs once on both
     * paths.
     */
    private void showPage(Engine page, boolean cached)
    {
        fromCache = cached;
        try
        {
            if(page == null)
            {
                stopLoading();
            } else
            {
                processElements(page);
                if(!cancelled)
                    view.handleNavigation(false);
            }
        }
        catch(Throwable throwable)
        {
            try
            {
                // Out of memory is re-thrown after a collection, and the finally block still calls
                // notifyDone first.
                if(throwable instanceof OutOfMemoryError)
                {
                    System.gc();
                    throw (OutOfMemoryError)throwable;
                }
                // An IOException whose message contains one specific platform marker shows the
                // error and runs the whole network load again on this thread; any other error
                // shows it and stops.
                if(throwable instanceof IOException && throwable.getMessage() != null && throwable.getMessage().indexOf("SymbianOS") != -1)
                {
                    owner.showMessage(Engine.getString(63));
                    run();
                } else
                {
                    owner.showMessage(Engine.getString(63));
                    stopLoading();
                }
            }
            finally
            {
                notifyDone();
            }
            return;
        }
        notifyDone();
    }

    /**
     * Lays out one record from the parser into out and updates the tables. Records not handled by
     * a case are copied as their code byte alone; after the switch, form items are created, and
     * lastTag records the code for the next call.
     */
    private void processStream(Engine parser)
        throws IOException
    {
        // Below 15000 free bytes: a cache load collects garbage once per address, anything else
        // frees caches until enough is free.
        if(!Engine.ignoreMemory && Runtime.getRuntime().freeMemory() < 15000 && view != null)
        {
            String url = getRawUrl();
            if(url == null)
                url = "";
            if(fromCache && !url.equals(Engine.lastGcUrl))
            {
                Engine.lastGcUrl = url;
                System.gc();
            } else
            {
                freeMemory(15000);
            }
        }
        if(buffer == null || out == null || parser == null)
            return;
        // Byte 43 marks the following record as highlighted in the layout, the same marker
        // writePageTitle puts before a title.
        if(parser.isHighlighted)
            out.write(43);
        int kind = 0;
        boolean createElement = false;
        switch(parser.lastIndex)
        {
        case 36:
            markerLine = lineCount;
            break;

        case 37:
        case 99:
        case 104:
        case 105:
        case 114:
        case 115:
        case 117:
            createElement = true;
            break;

        // Skips one byte and six UTF strings so the parser stays aligned; none of this record is
        // kept.
        case 38:
            parser.dataIn.readByte();
            parser.dataIn.readUTF();
            parser.dataIn.readUTF();
            parser.dataIn.readUTF();
            parser.dataIn.readUTF();
            parser.dataIn.readUTF();
            parser.dataIn.readUTF();
            break;

        case 42:
            // The first server-reported address on a navType 2 load replaces the requested address
            // and clears the parameters; navType 0 stops this from happening again on the same
            // load.
            if(!fromCache && navType == 2)
            {
                navType = 0;
                pageFields[4] = pageUrl;
                pageFields[0] = pageUrl;
                pageFields[3] = null;
                view.repaintViewport(false);
            }
            break;

        case 64:
        {
            Command command;
            switch(parser.focusIndex2)
            {
            case 1:
                command = BrowserCanvas.commands[7];
                break;

            case 2:
                command = BrowserCanvas.commands[11];
                break;

            case 3:
                command = BrowserCanvas.commands[5];
                hasSpecialCommand = true;
                break;

            case 4:
                command = BrowserCanvas.commands[6];
                break;

            default:
                command = BrowserCanvas.commands[17];
                break;
            }
            // historyIndex 1 assigns the chosen command to the left soft key, any other value to
            // the right.
            if(parser.historyIndex == 1)
                leftCommand = command;
            else
                rightCommand = command;
            break;
        }

        // Stores an anchor's line and name. When the name matches the fragment on a first load,
        // its line becomes the scroll target if the view has no position yet.
        case 65:
            if(anchorCount < 0 || anchorCount >= anchorLines.length || anchorCount >= names.length)
                break;
            anchorLines[anchorCount] = lineCount;
            names[anchorCount] = parser.contentKey;
            if(parser.contentKey != null && view != null && parser.contentKey.equals(fragment) && !reloading)
            {
                fragmentLine = lineCount;
                if(view.position == 0)
                    view.position = Engine.scrollToAnchor;
            }
            anchorCount = (short)(anchorCount + 1);
            break;

        case 66:
            out.write(66);
            newLine();
            break;

        case 68:
            out.write(68);
            out.writeInt(parser.historyIndex);
            // Remembered so that newLine writes the same colour again at the start of the next
            // line.
            lastColor = parser.historyIndex;
            break;

        case 69:
            out.write(69);
            if(openIndex >= 0 && openIndex < openElements.length)
            {
                // Closes the element on top of the stack; if the line has just been ended (xPos
                // 0), the element ends on the previous line.
                elementLinesEnd[openElements[openIndex]] = lineCount;
                if(xPos == 0)
                    elementLinesEnd[openElements[openIndex]]--;
                elementEnds[openElements[openIndex]] = buffer.size();
                openIndex--;
            }
            break;

        case 70:
            formAction = parser.label;
            formId = parser.historyIndex;
            formCount++;
            writeFormMarker(true);
            break;

        case 73:
        case 74:
        {
            int height = parser.focusIndex2;
            int width = parser.historyIndex;
            try
            {
                // Images (73) and placeholders (74) share wrapping. An item is first when it sits
                // at the start of a row with no open link, and then it does not add the view
                // margin to xPos.
                boolean wrap = wrapIfNeeded(height, width);
                boolean first = xPos == 0 && openIndex < 0;
                // A pending kind-105 element takes this image's size, and its element range ends
                // here.
                if(pendingElement != null)
                {
                    pendingElement.fixedWidth = parser.historyIndex;
                    pendingElement.minHeight = parser.focusIndex2;
                    elementLinesEnd[pendingElement.elementIndex] = lineCount;
                    elementEnds[pendingElement.elementIndex] = buffer.size();
                    pendingElement = null;
                }
                if(parser.lastIndex == 73)
                {
                    byte flags = 0;
                    // The extra flags byte is present only in internal pages, whose address is an
                    // object key.
                    if(Engine.objectIndex(getRawUrl()) != -1)
                        flags = parser.dataIn.readByte();
                    // Image tables grow by 10 slots when full; images and imageOffsets are grown
                    // together so the same index stays valid in both.
                    if(imageCount >= images.length || imageCount >= imageOffsets.length)
                    {
                        imageCapacity += 10;
                        Image grown[] = new Image[imageCapacity];
                        System.arraycopy(images, 0, grown, 0, images.length);
                        images = grown;
                        imageOffsets = Engine.grow(imageOffsets, imageCapacity);
                    }
                    // Layout of an image record: code, short width, short height, short id, flag
                    // byte, int length, data. getImage reads the length 8 bytes after this offset
                    // and the data 12 bytes after it.
                    imageOffsets[imageCount] = buffer.size();
                    out.write(73);
                    out.writeShort(parser.historyIndex);
                    out.writeShort(parser.focusIndex2);
                    out.writeShort(imageCount);
                    out.write((wrap ? 1 : 0) | (first ? 2 : 0) | flags);
                    out.writeInt(parser.anchorItem);
                    // A highlighted image is copied in full and kept in slot 2 as the page icon;
                    // other images are streamed through copyBuf in chunks of up to 1536 bytes.
                    if(parser.isHighlighted)
                    {
                        byte data[] = new byte[parser.anchorItem];
                        parser.dataIn.readFully(data);
                        out.write(data);
                        pageFields[2] = data;
                    } else
                    {
                        int read;
                        for(int remaining = parser.anchorItem; remaining > 0; remaining -= read)
                        {
                            read = parser.dataIn.read(copyBuf, 0, Math.min(remaining, copyBuf.length));
                            out.write(copyBuf, 0, read);
                        }

                    }
                    imageCount++;
                } else
                {
                    out.write(74);
                    out.writeShort(parser.historyIndex);
                    out.writeShort(parser.focusIndex2);
                }
                updateLineHeight(parser.focusIndex2);
                xPos += parser.historyIndex - (first ? view.margin : 0);
                if(wrap)
                    newLine();
            }
            catch(Throwable throwable)
            {
                // Out of memory frees one cache level, and the image is dropped; other throwables
                // also end this record without further action.
                if(throwable instanceof OutOfMemoryError)
                    owner.freeCache(1);
            }
            break;
        }

        case 75:
        {
            byte flags = 0;
            if(Engine.objectIndex(getRawUrl()) != -1)
                flags = parser.dataIn.readByte();
            boolean wrap = wrapIfNeeded(parser.focusIndex2, parser.historyIndex);
            out.write(75);
            out.writeShort(parser.historyIndex);
            out.writeShort(parser.focusIndex2);
            out.writeShort(parser.anchorItem);
            boolean first = xPos == 0 && openIndex < 0;
            updateLineHeight(parser.focusIndex2);
            // Reserved images leave a 4-pixel gap after them except at the start of a row.
            // Example: width 16 adds 20 to xPos, or 16 when first.
            xPos += parser.historyIndex + 4 + (first ? -4 : 0);
            out.write((wrap ? 1 : 0) | (first ? 2 : 0) | flags);
            if(wrap)
                newLine();
            break;
        }

        case 76:
        case 80:
        case 87:
        case 90:
        case 94:
        case 109:
        {
            // Link-like records push their element index; only 76 and 109 become navigable
            // elements. The text is written as code, short byte length and UTF-8 bytes, the layout
            // getTextAt reads back.
            openIndex++;
            if(openIndex >= 0 && openIndex < openElements.length)
                openElements[openIndex] = elementCount;
            if(parser.lastIndex == 76 || parser.lastIndex == 109)
                addElement(buffer.size());
            out.write(parser.lastIndex);
            int length = Engine.encodeUtf8(parser.chars, 0, parser.pageStep, copyBuf, 2, false);
            Engine.writeShort(length, copyBuf, 0);
            out.write(copyBuf, 0, length + 2);
            break;
        }

        case 77:
            owner.storeValue(parser.label, parser.contentKey);
            break;

        case 81:
            out.write(81);
            break;

        // A rule on its own line: the line before is ended, xPos is raised to 1 so newLine does
        // not return early, and the rule line gets height 3.
        case 82:
            newLine();
            out.write(82);
            out.writeInt(parser.historyIndex);
            xPos++;
            updateLineHeight(3);
            newLine();
            break;

        case 83:
            // Defines a page font in the next free slot and makes it current; fontWritten false
            // makes the next text write its font select.
            initFont(parser.bottomLine, parser.glyphWidth, nextFontSlot);
            currentFontIndex = nextFontSlot;
            fontWritten = false;
            nextFontSlot++;
            break;

        case 84:
            writeWrapped(parser.lastIndex, parser.chars, 0, parser.pageStep, true);
            if(parser.isHighlighted)
                newLine();
            break;

        // A blank line of height 5; the increment to xPos is what makes the second newLine close a
        // line even when it is empty.
        case 86:
            newLine();
            xPos++;
            updateLineHeight(5);
            newLine();
            break;

        // Skips anchorItem bytes of data that are not kept, reading at most 1536 at a time into
        // copyBuf.
        case 88:
        {
            int chunk;
            for(int remaining = parser.anchorItem; remaining > 0; remaining -= chunk)
            {
                chunk = Math.min(remaining, copyBuf.length);
                parser.dataIn.readFully(copyBuf, 0, chunk);
            }
            break;
        }

        case 89:
        case 121:
            // Switches to an existing font slot; an index outside fonts is ignored.
            if(parser.anchorItem >= 0 && parser.anchorItem < fonts.length)
            {
                currentFontIndex = parser.anchorItem;
                fontWritten = false;
            }
            break;

        case 102:
            writeFormMarker(false);
            break;

        // Updates one global string only when it changes; slots 0 and 1 are saved to settings at
        // once.
        case 107:
        {
            int slot = parser.historyIndex;
            String value = parser.label;
            if(slot < 0 || slot >= Engine.stringTable.length)
                break;
            if(Engine.stringTable[slot] != null && Engine.stringTable[slot].equals(value))
                break;
            Engine.stringTable[slot] = value;
            if(slot < 2)
                Engine.saveSettings();
            break;
        }

        // Adds an option to the item created just before; its imageIndex is reset to 0 unless this
        // page is the one last collected by processStream's low-memory check.
        case 111:
        {
            FormItem select = elements[itemIndex - 1];
            select.addValue(parser.label, parser.contentKey, parser.boldFlag);
            if(Engine.lastGcUrl == null || !Engine.lastGcUrl.equals(getRawUrl()))
                select.imageIndex = 0;
            break;
        }

        case 112:
            kind = 65536;
            createElement = true;
            break;

        // A 1-pixel spacer line, built the same way as record 86.
        case 118:
            xPos++;
            updateLineHeight(1);
            newLine();
            break;

        case 120:
            // Input types 0 to 3 become kinds 0, 2, 3 and 4; any other value keeps kind 0.
            switch(parser.historyIndex)
            {
            case 0:
                kind = 0;
                break;

            case 1:
                kind = 2;
                break;

            case 2:
                kind = 3;
                break;

            case 3:
                kind = 4;
                break;

            default:
                break;
            }
            createElement = true;
            break;

        case 122:
            xPos += parser.historyIndex;
            writeByte(122);
            out.writeShort(parser.historyIndex);
            break;

        default:
            out.write(parser.lastIndex);
            break;
        }
        if(createElement)
        {
            // Records 120 and 115 start on a new line unless the previous record was 62 or 60; 120
            // and 117 also reserve room for their label in the label font, wrapping when it does
            // not fit.
            if((parser.lastIndex == 120 || parser.lastIndex == 115) && Engine.lastTag != 62 && Engine.lastTag != 60)
                newLine();
            if((parser.lastIndex == 120 || parser.lastIndex == 117) && Engine.lastTag != 62)
            {
                Font font = Engine.labelFont;
                int labelWidth = font != null && parser.contentKey != null ? font.stringWidth(parser.contentKey) : 0;
                if(xPos + labelWidth <= lineLimit)
                    xPos += labelWidth;
                else
                    newLine();
            }
            int remaining = lineLimit - xPos;
            // After record 62 the item may use the rest of the line if more than half is left.
            // Example: lineLimit 200 and xPos 60 give 140; xPos 120 leaves 80, so the full 200 is
            // used.
            int available = Engine.lastTag == 62 && remaining > lineLimit >> 1 ? remaining : lineLimit;
            FormItem element;
            if(parser.lastIndex != 99 && parser.lastIndex != 114)
            {
                if(parser.lastIndex == 115)
                    element = new FormItem(parser.lastIndex, parser.label, parser.contentKey, formAction, formCount, available, parser.boldFlag, parser.historyIndex);
                else
                    element = new FormItem(parser.lastIndex, parser.label, parser.contentKey, formAction, formCount, available, kind);
            } else
            {
                element = new FormItem(parser.lastIndex, parser.label, parser.contentKey, formAction, parser.boldFlag, formCount, available, (short)parser.historyIndex);
            }
            element.selectable = parser.focusHit;
            // An item that does not fit moves to a new line unless it already starts one.
            if(xPos + element.preferredWidth(false) > lineLimit && xPos > 0)
                newLine();
            if(parser.lastIndex == 105)
                pendingElement = element;
            // Kind 104 items are not registered as navigable elements and have no element range.
            if(element.kind != 104)
            {
                element.elementIndex = elementCount;
                addElement(buffer.size());
            }
            // The item table grows by 10 slots when full; the record stores the item's index so
            // drawing can find the FormItem.
            if(itemIndex >= elements.length)
            {
                FormItem grown[] = new FormItem[elements.length + 10];
                System.arraycopy(elements, 0, grown, 0, elements.length);
                elements = grown;
            }
            elements[itemIndex] = element;
            element.itemIndex = itemIndex;
            out.write(parser.lastIndex);
            out.writeShort(itemIndex);
            itemIndex++;
            updateLineHeight(element.preferredHeight());
            xPos += element.preferredWidth(false);
            // On pages without a header block, a text field takes a whole line.
            if(parser.lastIndex == 120 && !hasHeader)
                newLine();
            if(element.kind != 104)
            {
                elementLinesEnd[lastElement] = lineCount;
                elementEnds[lastElement] = buffer.size();
            }
        }
        Engine.lastTag = parser.lastIndex;
    }

    /**
     * Opening writes code 70, the action and the form id; closing writes 102 only if a form is
     * open, and clears the action so a second close writes nothing.
     */
    private void writeFormMarker(boolean open)
        throws IOException
    {
        if(open && formAction != null)
        {
            out.write(70);
            out.writeUTF(formAction);
            out.write(formId);
            return;
        }
        if(!open && formAction != null)
        {
            out.write(102);
            formAction = null;
        }
    }

    /**
     * Starts a new buffer for an internal page. processElements skips records until code 50 or 51,
     * so the 51 here lets the built page reach readHeader, and the sizes written after it are the
     * counts read in the header. compact is used by menus.
     */
    private void startOutput(boolean compact)
        throws IOException
    {
        buffer = new ExposedByteStream(Engine.identity(6000));
        out = new DataOutputStream(buffer);
        out.write(29);
        out.write(51);
        out.writeInt(10000);
        out.writeInt(3000);
        if(compact)
        {
            out.writeShort(30);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(20);
            out.writeShort(3000);
            out.writeInt(15000);
            out.writeShort(20);
        } else
        {
            int entries = 30;
            int rows = 20;
            // The bookmark page sizes its entry counts to the number of bookmarks, and the
            // settings page asks for 25 rows instead of 20.
            if(Engine.objectIndex(getRawUrl()) == 97 && Engine.bookmarks != null)
                entries = Engine.bookmarks.size();
            if(Engine.objectIndex(getRawUrl()) == 73)
                rows = 25;
            out.writeShort(entries);
            out.writeShort(5);
            out.writeShort(rows);
            out.writeShort(entries);
            out.writeShort(3000);
            out.writeInt(15000);
            out.writeShort(400);
        }
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.write(focusItem);
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(0);
    }

    /**
     * Shared setup for the compact menu pages: no final blank line, local mode, menu palette
     * colours, line spacing 4 and a light text colour.
     */
    private void initStyle()
        throws IOException
    {
        startOutput(true);
        navType = 2;
        inlineMode = true;
        skipFinal = true;
        foreColor = Engine.palette[7];
        backColor = Engine.palette[9];
        lineSpacing = 4;
        localMode = true;
        clearOnLoad = true;
        writeColor(0xe6e6e6);
    }

    /**
     * Closes the current line and starts the next. With xPos 0 it does nothing, so callers raise
     * xPos first to force an empty line. Example: lineLimit 200 and xPos 120 give indent 40 when
     * centred, 80 when right-aligned.
     */
    private void newLine()
        throws IOException
    {
        if(xPos == 0)
            return;
        if(xPos > maxWidth)
            maxWidth = xPos;
        fontWritten = false;
        lineHeights[lineCount] += lineSpacing;
        switch(alignMode)
        {
        case 0:
            lineIndents[lineCount] = 0;
            break;

        case 1:
            lineIndents[lineCount] = (short)(lineLimit - xPos >> 1);
            break;

        case 2:
            lineIndents[lineCount] = (short)(lineLimit - xPos);
            break;

        default:
            break;
        }
        rowStart = 0;
        xPos = rowStart;
        lineCount++;
        // Line starts are taken after the line is closed; the font select and colour written next
        // belong to the new line, so each line can be drawn from its own start.
        lineOffsets[lineCount] = buffer.size();
        writeFontSelect();
        if(out != null)
        {
            out.write(68);
            out.writeInt(lastColor);
        }
    }

    /**
     * Writes the current font at most once per line: code 89 with one byte for slots up to 255,
     * otherwise code 121 with a short.
     */
    private void writeFontSelect()
        throws IOException
    {
        if(currentFontIndex != -1 && !fontWritten)
        {
	        if(currentFontIndex <= 255) {
	            out.write(89);
	            out.writeByte(currentFontIndex);
	        } else {
	            out.write(121);
	            out.writeShort(currentFontIndex);
	        }
	        fontWritten = true;
        }
    }

    /**
     * Writes text unwrapped, as processStream will wrap it when the built page is parsed. Strings
     * longer than 512 chars are split: 1300 chars give runs of 512, 512 and 276, each at most 1536
     * bytes in modified UTF-8. Each run selects style font + fontBase, then writes code 84.
     */
    private void writeRun(String s, int font)
        throws IOException
    {
        if(s == null)
            s = "";
        for(; s.length() > 512; s = s.substring(512))
            writeRun(s.substring(0, 512), font);

        out.write(89);
        out.write(font + fontBase);
        out.write(84);
        out.writeUTF(s);
    }

    private void writeColor(int color)
        throws IOException
    {
        out.write(68);
        out.writeInt(color);
    }

    private void writeByte(int i)
        throws IOException
    {
        out.write(i);
    }

    private void writeUtf(String s)
        throws IOException
    {
        out.writeUTF(s);
    }

    private void writeShortValue(int i)
        throws IOException
    {
        out.writeShort(i);
    }

    /**
     * Draws a three-line frame, each line a 1-pixel spacer in its own colour; raised and sunken
     * frames order the grey shades differently. The colour then goes back to white, and the before
     * and after counts add spacers around it.
     */
    private void writeFrame(boolean raised, int before, int after)
        throws IOException
    {
        for(int k = 0; k < before; k++)
            writeByte(118);

        if(raised)
        {
            writeNewline();
            writeColor(0xdedede);
            writeByte(118);
            writeNewline();
            writeColor(0x949494);
            writeByte(118);
            writeNewline();
            writeColor(0xeeeeee);
            writeByte(118);
        } else
        {
            writeNewline();
            writeColor(0xb4b4b4);
            writeByte(118);
            writeNewline();
            writeColor(0xdedede);
            writeByte(118);
            writeNewline();
            writeColor(0xeeeeee);
            writeByte(118);
        }
        writeColor(0xffffff);
        for(int k = 0; k < after; k++)
            writeByte(118);

    }

    private void writeNewline()
        throws IOException
    {
        writeByte(66);
    }

    /**
     * A heading with a blank line before it: linked headings use style 8 and a key byte of 160,
     * plain ones style 1; a sunken frame and two spacers follow.
     */
    private void writeHeading(String s, String url)
        throws IOException
    {
        writeByte(86);
        writeNewline();
        if(url != null)
        {
            writeByte(160);
            writeByte(76);
            writeUtf(url);
            writeRun(s, 8);
            writeByte(69);
        } else
        {
            writeRun(s, 1);
        }
        writeFrame(false, 0, 2);
    }

    /**
     * The 43 byte makes this text record highlighted, so processElements stores its text in slot 1
     * as the title.
     */
    private void writePageTitle(String s)
        throws IOException
    {
        writeByte(43);
        out.write(84);
        out.writeUTF(s);
    }

    private void writeInfoFooter()
        throws IOException
    {
        writeRun(Engine.getString(68) + " " + Engine.getString(70), 0);
        writeByte(86);
        writeRun(Engine.getString(55), 0);
        writeByte(86);
        writeRun(Engine.format(66, Engine.supportUrl), 0);
    }

    /**
     * A link in style 7: code 76 with the address, the text, then 69, which closes the element.
     */
    private void writeLinkPair(String url, String text)
        throws IOException
    {
        writeByte(76);
        writeUtf(url);
        writeRun(text, 7);
        writeByte(69);
    }

    private void writeEntry(Object entry[], boolean markVisited, int key, boolean withPages)
        throws IOException
    {
        String url = (String)entry[0];
        String label = (String)entry[1];
        if(url == null || label == null)
            return;
        if(withPages && entry[5] != null && ((Short)entry[5]).shortValue() > 1)
            label = label + " (" + entry[5] + "/" + entry[6] + ")";
        writeRun("\u00bb ", 0);
        int slot = 7;
        if(markVisited && owner.findOpenPage(url, url) != null)
            slot = 8;
        writeByte(key + 128 + 64);
        writeByte(76);
        writeUtf(url);
        Font font = fonts[slot + fontBase];
        String shown = label.length() != 0 ? label : url;
        if(shown.startsWith("http://"))
            shown = shown.substring(7);
        else
        if(shown.startsWith("https://"))
            shown = shown.substring(8);
        if(shown.startsWith("www."))
            shown = shown.substring(4);
        writeRun(Engine.truncate(font, shown, lineLimit - Engine.textWidth(fonts[slot + fontBase], "MM  ", false), false, null), slot);
        writeByte(69);
        writeNewline();
    }

    /**
     * Ends the page with code 81 and returns a parser over the bytes written so far.
     */
    private Engine finishPage()
        throws IOException
    {
        writeByte(81);
        return new Engine(new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.size()));
    }

    private Engine buildFormPage()
        throws IOException
    {
        navType = 2;
        rightCommand = BrowserCanvas.commands[5];
        leftCommand = BrowserCanvas.commands[6];
        startOutput(false);
        if(isImageRequest)
        {
            writePageTitle(Engine.getString(56));
            writeHeading(Engine.getString(57), null);
        } else
        if(isLoginRequest)
        {
            writePageTitle(Engine.getString(27));
            writeHeading(Engine.getString(28), null);
        }
        writeNewline();
        return finishPage();
    }

    private Engine buildEditPage(Object entry[], int index)
        throws IOException
    {
        navType = 2;
        isPaged = true;
        rightCommand = BrowserCanvas.commands[7];
        leftCommand = BrowserCanvas.commands[11];
        String params = getParams();
        if(params != null)
        {
            String position = Engine.param(params, "i");
            String titleValue = Engine.param(params, "t");
            String urlValue = Engine.param(params, "u");
            boolean onStart = Engine.hasParam(params, "f");
            if(urlValue != null)
            {
                String label;
                if(titleValue == null || titleValue.length() == 0)
                    label = Engine.getString(107);
                else
                    label = Engine.convertUrlEncoding(titleValue, true, false);
                String address = Engine.convertUrlEncoding(urlValue, true, false);
                Object bookmark[] = new Object[4];
                bookmark[0] = address;
                bookmark[1] = label;
                bookmark[3] = new Byte((byte)(onStart ? 1 : 0));
                Engine.customImageData = null;
                if(position != null)
                {
                    // A saved position replaces that slot. Example: 3 bookmarks and slot 5 grow
                    // the list to 6, leaving slots 3 and 4 null.
                    int slot = Integer.parseInt(position);
                    if(Engine.bookmarks != null)
                    {
                        if(slot + 1 > Engine.bookmarks.size())
                            Engine.bookmarks.setSize(slot + 1);
                        Engine.bookmarks.setElementAt(bookmark, slot);
                        Engine.saveBookmarks();
                    }
                } else
                if(Engine.bookmarks != null && bookmark != null && Engine.findEntryIndex((String)bookmark[0], Engine.bookmarks, 1) == -1)
                {
                    Engine.bookmarks.addElement(bookmark);
                    Engine.saveBookmarks();
                }
            }
            view.navigateBack(false);
            return null;
        }
        startOutput(false);
        writePageTitle(Engine.getString(86));
        String label = entry != null && entry[1] != null ? (String)entry[1] : "";
        String address = entry != null && entry[0] != null ? Engine.normalizeUrl((String)entry[0]) : "www.";
        byte icon[] = entry != null && entry[2] != null ? (byte[])entry[2] : null;
        boolean onStart = entry != null && entry[3] != null && index != -1 ? hasFlag(entry, 1) : false;
        writeHeading(Engine.getString(87), null);
        writeByte(70);
        writeUtf(Engine.objectKey(101));
        writeByte(0);
        writeUtf("");
        // When editing, the position goes in record 104 field "i", so the submission replaces the
        // same slot.
        if(index != -1)
        {
            writeByte(104);
            writeUtf("i");
            writeUtf(String.valueOf(index));
        }
        writeByte(120);
        writeByte(0);
        writeUtf("t");
        writeUtf(label);
        // An internal address is written with record 104 rather than as an editable field 120.
        if(Engine.objectIndex(address) == -1)
        {
            writeHeading(Engine.getString(82), null);
            writeByte(120);
            writeByte(0);
        } else
        {
            writeByte(104);
        }
        writeUtf("u");
        writeUtf(address);
        writeNewline();
        writeByte(86);
        writeRun(Engine.getString(89) + ": ", 1);
        writeByte(99);
        writeShortValue(0);
        writeUtf("f");
        writeUtf("1");
        writeByte(onStart ? 1 : 0);
        writeByte(102);
        writeNewline();
        if(!owner.hasPointerEvents())
        {
            writeByte(86);
            writeRun(Engine.getString(25), 4);
            writeNewline();
        }
        writeByte(86);
        // The bookmark's icon is handed over for the built page through Engine.customImageData.
        Engine.customImageData = icon;
        return finishPage();
    }

    private void writeCheckboxRow(String name, int textId, boolean checked)
        throws IOException
    {
        writeByte(99);
        writeShortValue(0);
        writeUtf(name);
        writeUtf("1");
        writeByte(checked ? 1 : 0);
        writeRun(Engine.getString(textId), 0);
        writeNewline();
    }

    private Engine buildAbout()
        throws IOException
    {
        navType = 2;
        rightCommand = BrowserCanvas.commands[17];
        leftCommand = BrowserCanvas.commands[4];
        startOutput(false);
        writePageTitle(Engine.getString(2));
        writeHeading(Engine.getString(2), null);
        writeNewline();
        // On colour displays, a 16x16 icon record is written with its 432 data bytes copied one at
        // a time from the resource.
        if(owner.display.numColors() > 2)
        {
            InputStream icon = getResource("/icon1616.png");
            if(icon != null)
            {
                out.write(73);
                out.writeShort(16);
                out.writeShort(16);
                out.writeShort(432);
                out.writeShort(0);
                out.writeByte(0);
                for(int k = 0; k < 432; k++)
                    out.write(icon.read());
                icon.close();

            }
        }
        writeNewline();
        writeByte(86);
        writeRun(Engine.version, 0);
        writeNewline();
        writeByte(86);
        writeRun("Copyright (c) 2005-2007 ", 0);
        writeLinkPair("http://www.vendor.example/", "Example Vendor ");
        writeRun(". All rights reserved.", 0);
        writeNewline();
        writeByte(86);
        writeLinkPair("server:license", Engine.getString(121));
        writeByte(86);
        writeRun(Engine.getString(98) + " ", 1);
        writeRun(Engine.formatSize(Engine.totalBytes), 0);
        writeNewline();
        writeRun(Engine.getString(99) + " ", 1);
        writeRun(Engine.formatSize(Engine.sessionBytes), 0);
        writeNewline();
        writeLinkPair(Engine.objectKey(108), "[" + Engine.getString(20) + "]");
        writeNewline();
        if(Engine.debug)
            writeLabeled("P", Engine.serverUrl);
        return finishPage();
    }

    /**
     * Sends one request and returns a parser over the reply, or null when cancelled, when opening
     * the reply is interrupted, or when retries is negative. Failures set errorCode before being
     * thrown; run turns that code into a message.
     */
    public final Engine fetch(String url, int retries, int attempts, boolean report, String server)
        throws IOException
    {
        String suffix = "";
        // When the server has not been reached yet, starts a task of kind 25 twice and waits up to
        // 35 seconds after each start.
        if(Engine.waitForServer && !Engine.serverConnected && retries >= 0)
        {
            Task task = new Task(owner, 25);
            runAsync(task);
            Engine.waitOn(Engine.lock, 30000);
            Engine.waitOn(Engine.lock, 5000);
            runAsync(task);
            Engine.waitOn(Engine.lock, 30000);
            Engine.waitOn(Engine.lock, 5000);
        }
        // A task of kind 11 is scheduled to fire after 240000 ms (4 minutes) unless the finally
        // block cancels it first.
        Task timeout = new Task(owner, 11);
        if(!Engine.skipSession)
        {
            timeout.loader = this;
            owner.timer.schedule(timeout, 240000L);
        }
        try
        {
            if(report)
                setState(1);
            String address = server;
            try
            {
                if(Engine.urlInPath)
                {
                    // append a cleaned, shortened copy of the page address to the server address
                    String params = getParams();
                    String stripped = Engine.normalizeUrl(url);
                    int secure = stripped.indexOf("https://");
                    int pathStart = stripped.indexOf('/', secure + 8);
                    StringBuffer path = new StringBuffer(stripped);
                    if(params != null && params.length() > 0 && secure == -1)
                        path.append('?').append(params);
                    if(secure != -1 && pathStart != -1)
                        path.delete(pathStart, path.length());
                    boolean inValue = false;
                    boolean hasDot = false;
                    // Scanning from the end lets deleteCharAt run without shifting the indexes
                    // still to be read. Characters outside '!' to '~' are removed everywhere; past
                    // the original address, a character is also removed once an '=' and a '.' have
                    // both been passed since the last '&'.
                    for(int k = path.length() - 1; k > -1; k--)
                    {
                        char ch = path.charAt(k);
                        if(ch >= '!' && ch <= '~')
                        {
                            if(ch == '=')
                                inValue = true;
                            else
                            if(ch == '&')
                            {
                                hasDot = false;
                                inValue = false;
                            }
                            if(ch == '.')
                                hasDot = true;
                            if(k > stripped.length() && inValue && hasDot)
                                path.deleteCharAt(k);
                        } else
                        {
                            path.deleteCharAt(k);
                        }
                    }

                    // setLength cuts the text to 127 chars or pads it with NUL chars, which trim
                    // then removes.
                    path.setLength(127);
                    suffix = path.toString().trim();
                    address = address + suffix;
                }
                connection = (HttpConnection)Connector.open(address, Connector.READ_WRITE, !Engine.noTimeouts);
                Engine.notifyOn(Engine.lock);
            }
            catch(SecurityException e)
            {
                errorCode = 1;
                throw e;
            }
            catch(ConnectionNotFoundException e)
            {
                errorCode = 2;
                throw e;
            }
            catch(InterruptedIOException e)
            {
                errorCode = 16;
                throw e;
            }
            catch(IOException e)
            {
                errorCode = 3;
                throw e;
            }
            catch(IllegalArgumentException e)
            {
                errorCode = 4;
                throw e;
            }
            catch(Throwable throwable)
            {
                errorCode = 5;
                throw new IOException();
            }
            // The request fields start empty; writeField creates the buffer on the first field.
            headerBuffer = null;
            try
            {
                connection.setRequestMethod("POST");
            }
            catch(IOException e)
            {
                errorCode = 6;
                throw e;
            }
            try
            {
                if(Engine.jpegOnly)
                    writeField(107, "image/jpeg");
                connection.setRequestProperty("Content-Type", "application/xml");
                if(Engine.urlInPath)
                {
                    connection.setRequestProperty("X-OperaMini-URL", suffix);
                    writeField(86, "1");
                }
                if(reloading)
                    writeField(120, "1");
                else
                    writeField(120, "0");
                // The request body is a list of fields keyed by one character each: protocol
                // number, address path, locale, user agent, install id, settings version, search
                // provider, device properties, screen and option summary, session strings,
                // referrer, parameters and connection states.
                writeField(111, String.valueOf(29));
                writeField(117, Engine.convertUrlEncoding("/obml/" + url, false, true));
                writeField(113, Engine.locale);
                writeField(118, Engine.userAgent);
                writeField(105, Engine.installId);
                writeField(115, String.valueOf(Engine.settingsVersion));
                writeField(71, Engine.searchEngine);
                if(Engine.providerReset)
                    writeField(72, "1");
                if(Engine.debug)
                    writeField(109, "1");
                writePropertyField(65, "microedition.configuration");
                writePropertyField(66, "microedition.profiles");
                writePropertyField(67, "microedition.platform");
                writePropertyField(68, "microedition.locale");
                writePropertyField(69, "microedition.encoding");
                if(Engine.compression != 0)
                    writeField(122, String.valueOf(Engine.compression));
                writeField(100, "w:" + owner.getWidth() + ";h:" + owner.getHeight() + ";c:" + owner.display.numColors() + ";m:" + Engine.memoryBudget + ";i:" + (Engine.loadImages ? 1 : 2) + ";q:" + (Engine.highQuality ? 1 : 0) + ";f:" + (Engine.defaultFontSize ? 1 : 0));
                // The session string is sent only for normal requests, not when skipSession is set
                // or retries is negative.
                if(!Engine.skipSession && retries >= 0)
                    writeField(99, Engine.stringAt(1));
                writeField(104, Engine.stringAt(0));
                writeField(97, Engine.stringAt(2));
                writeField(102, referrer);
                writeField(106, getParams());
                writeField(103, "1");
                writeField(98, Engine.operatorName);
                writeField(121, Engine.brandUrl);
                writeField(116, String.valueOf(Engine.deviceType));
                StringBuffer states = new StringBuffer();
                states.append(Engine.responded ? "1" : "0").append(";");
                writeField(119, states.append(Engine.serverConnected ? "1" : "0").toString());
                // The registration flag is sent once and cleared.
                if(Engine.registerOnce)
                {
                    writeField(114, "1");
                    Engine.registerOnce = false;
                }
            }
            catch(IOException e)
            {
                errorCode = 7;
                throw e;
            }
            if(cancelled)
                return null;
            // The body is the text of all fields, encoded with the platform's default charset.
            byte body[] = headerBuffer.toString().getBytes();
            headerBuffer = null;
            try
            {
                DataOutputStream output = connection.openDataOutputStream();
                output.write(body);
                output.close();
            }
            catch(Exception exception)
            {
                // A failure while sending is recorded as code 3 but does not stop the request;
                // opening the reply decides the outcome.
                errorCode = 3;
            }
            InputStream stream;
            try
            {
                stream = connection.openInputStream();
            }
            catch(InterruptedIOException e)
            {
                // An interrupted open gives code 8, which run shows no message for; returning null
                // makes showPage stop loading.
                errorCode = 8;
                notifyDone();
                return null;
            }
            catch(IOException e)
            {
                errorCode = 3;
                if(retries > 0)
                {
                    // Each retry first hands the current streams to notifyDone, then calls fetch
                    // again with one retry fewer.
                    notifyDone();
                    return fetch(url, retries - 1, attempts, report, server);
                }
                throw e;
            }
            responseStream = stream;
            // A negative retry count sends the request and returns null once the reply stream is
            // open, without reading it.
            if(retries < 0)
            {
                notifyDone();
                return null;
            }
            int status;
            try
            {
                status = connection.getResponseCode();
            }
            catch(IOException e)
            {
                errorCode = 9;
                throw e;
            }
            responseCode = status;
            // A 502 reply gives code 18, and run then resets keys; a 403 reply gives code 19 with
            // up to 127 bytes of the body as the message.
            if(responseCode == HttpConnection.HTTP_BAD_GATEWAY)
            {
                errorCode = 18;
                throw new IOException();
            }
            if(responseCode == HttpConnection.HTTP_FORBIDDEN)
            {
                errorCode = 19;
                int length = (int)connection.getLength();
                if(responseStream != null && length > 0)
                {
                    byte message[] = new byte[127];
                    new DataInputStream(responseStream).readFully(message, 0, Math.min(length, 127));
                    Engine.errorMessage = (new String(message)).trim();
                }
                throw new IOException();
            }
            if(cancelled)
                return null;
            if(report)
                setState(2);
            Engine page;
            try
            {
                // The counting stream supplies the bytes-read figure that getProgress reports
                // during state 6.
                pageResponse = new CountingInputStream(responseStream);
                page = new Engine(pageResponse);
            }
            catch(IOException e)
            {
                errorCode = 3;
                if(retries > 0)
                {
                    notifyDone();
                    return fetch(url, retries - 1, attempts, report, server);
                }
                throw e;
            }
            Engine.serverConnected = true;
            Engine.responded = true;
            if(cancelled)
                return null;
            if(report)
                setState(3);
            return page;
        }
        finally
        {
            timeout.cancel();
            timeout.loader = null;
        }
    }

    public final int getLineOf(int i)
    {
        if(i < elementCount && i >= 0)
            return elementLines[i];
        else
            return -1;
    }

    public final int getElementLinesEnd(int i)
    {
        if(i < elementCount && i >= 0)
            return elementLinesEnd[i];
        else
            return -1;
    }

    /**
     * A line is as tall as its tallest item; the height is cast to short before the comparison.
     */
    private void updateLineHeight(int height)
    {
        lineHeights[lineCount] = Math.max(lineHeights[lineCount], (short)height);
    }

    /**
     * Turns line heights into running totals. Example: 10, 12 and 5 give 10, 22 and 27, so
     * contentHeight is 27. The view's scroll target is then set to the marker line or the
     * fragment's line.
     */
    private void finishLayout()
    {
        int total = 0;
        for(int j = 0; j <= lineCount; j++)
        {
            total += lineHeights[j];
            cumulativeHeights[j] = total;
        }

        contentHeight = cumulativeHeights[lineCount];
        pageBytes = buffer.getBuffer();
        if(view != null && view.position == Engine.scrollToMarker)
            view.maxFlick = markerLine;
        else
        if(view != null && view.position == Engine.scrollToAnchor)
            view.maxFlick = fragmentLine;
        owner.repaint();
        lastPaint = System.currentTimeMillis();
    }

    /**
     * Skips records until code 50 or 51, reads the header, allocates the tables, then lays out
     * each record until the parser's flag clears, the load is cancelled or reading fails.
     */
    private void processElements(Engine parser)
        throws IOException
    {
        boolean started = false;
        while(!started)
        {
            parser.readRecord();
            switch(parser.lastIndex)
            {
            case 48:
                // The value is multiplied by 10 to set the progress target; 50 gives 500.
                minProgress = parser.historyIndex * 10;
                break;

            case 50:
            case 51:
                started = true;
                break;

            default:
                break;
            }
            if(cancelled)
                return;
        }
        parser.readHeader();
        pageUrl = parser.docTitle;
        if(pageUrl != null && pageUrl.length() > 0)
        {
            // A reported address replaces the current one, and the previous one is kept in slot 4.
            pageFields[4] = pageFields[0];
            pageFields[0] = pageUrl;
            pageFields[3] = null;
        }
        setState(5);
        if(parser.boundsHeight == 0)
            firstLoad = false;
        if(pageUrl != null)
        {
            int j = pageUrl.indexOf('#');
            if(j != -1 && pageUrl.length() > j + 1)
                fragment = pageUrl.substring(j + 1);
        }
        pageSize = parser.barOffset;
        // Frees memory up to four times barHeight before a network layout; initLayout sizes its
        // buffer from that same value.
        if(!fromCache)
            freeMemory(parser.barHeight << 2);
        if(!fromCache)
            setState(6);
        boolean ready = false;
        // Up to four attempts; after each failure, buffers are released and the owner reduces
        // memory at levels 0 to 3. Still failing raises OutOfMemoryError.
        for(int attempt = 0; attempt <= 3 && !(ready = initLayout(parser)); attempt++)
        {
            releaseBuffers();
            owner.reduceMemory(attempt);
        }

        if(!ready)
            throw new OutOfMemoryError();
        owner.repaint();
        lastPaint = System.currentTimeMillis();
        while(parser.eofReached)
        {
            try
            {
                parser.readRecord();
            }
            catch(IOException ioexception)
            {
                // A cut-off reply and other read errors show different messages, and the layout
                // keeps what was read.
                if(!cancelled)
                {
                    if(ioexception instanceof EOFException)
                        owner.showMessage(Engine.getString(40));
                    else
                        owner.showMessage(Engine.getString(41));
                }
                break;
            }
            catch(OutOfMemoryError outofmemoryerror)
            {
                // Running out of memory while reading sets state 9 and the loop keeps reading.
                setState(9);
                continue;
            }
            if(cancelled)
                return;
            if(parser.isHighlighted && parser.lastIndex == 84)
                pageFields[1] = new String(parser.chars, 0, parser.pageStep);
            if(parser.lastIndex == 110)
                continue;
            if(parser.lastIndex == 119)
            {
                Engine.readSearchProvider(parser.dataIn);
                continue;
            }
            // Code 126 marks the owner as redirected and goes back without adding a history entry.
            if(parser.lastIndex == 126)
            {
                owner.redirected = true;
                view.skipHistoryUpdate = true;
                view.navigateBack(false);
                continue;
            }
            if(parser.lastIndex != 0)
            {
                try
                {
                	processStream(parser);
                }
                catch(OutOfMemoryError outofmemoryerror)
                {
                    owner.reduceMemory(0);
                    setState(9);
                    break;
                }
                // Network pages are laid out again at most every 500 ms so the view can show the
                // part loaded so far.
                if(System.currentTimeMillis() - lastPaint > 500L && !fromCache)
                {
                    finishLayout();
                    lastPaint = System.currentTimeMillis();
                }
            }
        }
        // Unless the page style turns it off, a synthetic code 86 closes the last line and adds a
        // blank line.
        if(!skipFinal)
        {
            parser.lastIndex = 86;
            parser.isHighlighted = false;
            processStream(parser);
        }
        finishLayout();
        // End sentinel: lineOffsets[lineCount + 1] marks where the last line ends.
        lineOffsets[lineCount + 1] = buffer.size();
        setState(8);
        if(!fromCache)
            Engine.saveSettings();
    }

    /**
     * Registers a navigable element at the given offset, starting and ending on the current line;
     * all four tables grow by 10 together. The count is kept within short range.
     */
    private void addElement(int offset)
    {
        if(elementCount >= elementOffsets.length)
        {
            elementOffsets = Engine.grow(elementOffsets, elementOffsets.length + 10);
            elementLines = Engine.grow(elementLines, elementLines.length + 10);
            elementLinesEnd = Engine.grow(elementLinesEnd, elementLinesEnd.length + 10);
            elementEnds = Engine.grow(elementEnds, elementEnds.length + 10);
        }
        elementOffsets[elementCount] = offset;
        elementLines[elementCount] = lineCount;
        elementLinesEnd[elementCount] = lineCount;
        lastElement = elementCount;
        elementCount = (short)(elementCount + 1);
    }

    /**
     * Reads back the text of a link-like record at offset i: a short byte length at i + 1, then
     * UTF-8 from i + 3. The shared char buffer is locked while it is decoded.
     */
    public final String getTextAt(int i)
    {
        if(pageBytes != null && i >= 0 && i < pageBytes.length && (pageBytes[i] == 76 || pageBytes[i] == 87 || pageBytes[i] == 94 || pageBytes[i] == 80 || pageBytes[i] == 109 || pageBytes[i] == 90))
        {
            int length = Engine.readShort(pageBytes, i + 1);
            String text;
            synchronized(Engine.charBuffer)
            {
                int count = Engine.decodeUtf8(pageBytes, i + 3, length, Engine.charBuffer);
                text = new String(Engine.charBuffer, 0, count);
            }
            return text;
        } else
        {
            return null;
        }
    }

    /**
     * Bit 2 gives bold unless bold is turned off, bit 0x10 centres and bit 0x20 right-aligns.
     * Example: flags 18 (0x12) give a bold, centred font.
     */
    private void initFont(int flags, int color, int slot)
    {
        fontColors[slot] = color;
        int style = Font.STYLE_PLAIN;
        if((flags & 2) != 0 && !Engine.noBold)
            style = Font.STYLE_BOLD;
        fontAligns[slot] = 0;
        if((flags & 0x10) != 0)
            fontAligns[slot] = 1;
        else
        if((flags & 0x20) != 0)
            fontAligns[slot] = 2;
        fonts[slot] = Font.getFont(Font.FACE_PROPORTIONAL, style, Engine.fontSize);
    }

    public final int byteAt(int i)
    {
        if(pageBytes != null && i >= 0 && i < pageBytes.length)
            return pageBytes[i];
        else
            return -1;
    }

    /**
     * Allocates every table from counts in the parsed header; running out of memory returns false
     * so processElements can free memory and try again.
     */
    private boolean initLayout(Engine parser)
    {
        boolean ready = false;
        if(parser != null)
        {
            try
            {
                buffer = new ExposedByteStream(Engine.identity(parser.barHeight));
                out = new DataOutputStream(buffer);
                int count = parser.maxFlick + parser.byteCount;
                elementOffsets = new int[count];
                elementEnds = new int[count];
                elementLines = new int[count];
                elementLinesEnd = new int[count];
                focusItem = parser.visibleHeight;
                elements = new FormItem[parser.byteCount];
                imageCapacity = parser.anchorLine;
                images = new Image[imageCapacity];
                imageOffsets = new int[imageCapacity];
                names = new String[parser.position];
                anchorLines = new int[parser.position];
                Math.min(parser.margin, 1000);
                lineOffsets = new int[parser.margin];
                lineHeights = new int[parser.margin];
                lineIndents = new int[parser.margin];
                cumulativeHeights = new int[parser.margin];
                pageFields[5] = new Short((short)parser.availableWidth);
                pageFields[6] = new Short((short)parser.docHeight);
                // Page fonts and built-in styles share fonts. With rightMargin 4, the 17 slots
                // hold page fonts in 0 to 3 and built-ins in 4 to 16; with 0, page fonts start
                // after the 13 built-ins.
                fontBase = parser.rightMargin;
                initFonts(parser.rightMargin + 13);
                if(parser.rightMargin > 0)
                    nextFontSlot = 0;
                else
                    nextFontSlot = 13;
                lineOffsets[0] = buffer.size();
            }
            catch(OutOfMemoryError outofmemoryerror)
            {
                return false;
            }
            lastColor = 0xffffff;
            ready = true;
        }
        return ready;
    }

    /**
     * Drops the layout buffer and most tables for collection; pageBytes, elementOffsets and
     * lineIndents are kept.
     */
    public final void releaseBuffers()
    {
        buffer = null;
        out = null;
        elementEnds = null;
        elementLines = null;
        elementLinesEnd = null;
        names = null;
        anchorLines = null;
        elements = null;
        images = null;
        imageOffsets = null;
        lineOffsets = null;
        lineHeights = null;
        cumulativeHeights = null;
        System.gc();
    }

    /**
     * Creates the 13 built-in styles at fontBase to fontBase + 12; writeRun's style numbers are
     * offsets into this range.
     */
    private void initFonts(int count)
    {
        fontColors = new int[count];
        fontAligns = new int[count];
        fonts = new Font[count];
        initFont(0, 0, fontBase);
        initFont(2, 0, 1 + fontBase);
        initFont(0, 0, 2 + fontBase);
        initFont(2, 0, 3 + fontBase);
        initFont(0, 0x808080, 4 + fontBase);
        initFont(0, 0x999999, 5 + fontBase);
        initFont(2, 0xffffff, 6 + fontBase);
        initFont(0, 0x49aa, 7 + fontBase);
        initFont(2, 0x49aa, 8 + fontBase);
        initFont(0, 0xffffff, 9 + fontBase);
        initFont(2, 0xff0000, 10 + fontBase);
        initFont(2, 0x00dd00, 11 + fontBase);
        initFont(18, 0, 12 + fontBase);
    }

    /**
     * Collects garbage, then frees one cache level at a time until needed bytes are free or the
     * owner reports nothing left to free.
     */
    public final void freeMemory(int needed)
    {
        System.gc();
        long free = Runtime.getRuntime().freeMemory();
        for(boolean more = true; more && free < needed; free = Runtime.getRuntime().freeMemory())
            more = owner.freeCache(1);
    }

    /**
     * Binary search for an element that starts exactly at offset. Example: offsets 10, 40 and 90
     * give 1 for 40 and -1 for 50.
     */
    public final int findElementIndex(int offset)
    {
        if(pageBytes == null || offset < 0 || offset > pageBytes.length)
            return -1;
        int high = elementCount;
        int low = -1;
        while(high - low > 1)
        {
            int mid = high + low >>> 1;
            if(elementOffsets[mid] > offset)
                high = mid;
            else
                low = mid;
        }

        if(low != -1 && elementOffsets[low] == offset)
            return low;
        else
            return -1;
    }

    public final int findLineIndex(int offset)
    {
        int low = 0;
        int high;
        for(high = lineCount; high - low > 1;)
        {
            int mid = high + low >>> 1;
            if(lineOffsets[mid] < offset)
                low = mid;
            else
                high = mid;
        }

        if(lineOffsets[high] < offset)
            return high;
        else
            return low;
    }

    /**
     * Decodes images lazily from the layout bytes and caches them. The id is remembered for
     * clearImageCacheSlots, and ids of 32764 or more map to the reserved images.
     */
    public final Image getImage(int id)
    {
        imageIndex = id;
        if(id >= 32764)
            return Engine.reservedImages[id - 32764];
        if(id < 0 || id >= imageCapacity)
            return null;
        if(images == null)
            images = new Image[imageCapacity];
        if(images[id] != null)
            return images[id];
        try
        {
	        int length = Engine.readInt(pageBytes, imageOffsets[id] + 1 + 7);
	        int start = imageOffsets[id] + 1 + 7 + 4;
	        if(start < 0 || length < 1 || start + length >= pageBytes.length)
	            return null;
	        images[id] = Engine.createImage(pageBytes, start, length);
	        // A failed or empty decode is retried after purging the owner's images and clearing
	        // this table, and once more after all caches are released.
	        if(images[id] == null || images[id].getHeight() == 0)
	        {
	            owner.purgeImages(null, true);
	            images = new Image[imageCapacity];
	            System.gc();
	            images[id] = Engine.createImage(pageBytes, start, length);
	            if(images[id] == null || images[id].getHeight() == 0)
	            {
	                owner.releaseCaches();
	                images[id] = Engine.createImage(pageBytes, start, length);
	            }
	        }
        } catch(Throwable e) {	
	        // Out of memory clears half the image slots and frees owner caches; any failure
	        // returns null, so callers must allow for a missing image.
	        if(e instanceof OutOfMemoryError)
	        {
	            clearImageCacheSlots();
	            owner.purgeImages(this, true);
	            owner.freeCache(5);
	        }
	        return null;
        }
        return images[id];
    }

    public final int findLineAt(int y)
    {
        int top = 0;
        y = Math.abs(y);
        for(int k = 0; k <= lineCount; k++)
        {
            int bottom = cumulativeHeights[k];
            if(y >= top && y <= bottom)
                return k;
            top = bottom;
        }

        return -1;
    }

    /**
     * The first element starting after offset; with wrap set, the search restarts from offset 0
     * once.
     */
    public final int findNextOffset(int offset, boolean wrap)
    {
        if(elementEnds == null)
            return -1;
        for(int j = 0; j < elementCount; j++)
        {
            int k = elementOffsets[j];
            if(k > offset)
                return k;
        }

        if(wrap)
            return findNextOffset(0, false);
        else
            return -1;
    }

    /**
     * The last element starting before offset; with wrap set, the search restarts from the end of
     * the page bytes once.
     */
    public final int findPrevOffset(int offset, boolean wrap)
    {
        for(int j = elementCount - 1; j >= 0; j--)
        {
            int k = elementOffsets[j];
            if(k < offset)
                return k;
        }

        if(wrap && pageBytes != null)
            return findPrevOffset(pageBytes.length, false);
        else
            return -1;
    }

    /**
     * Tests bits of the Byte in slot 3 of a bookmark entry; this code uses bit 1 for the start
     * page and bit 2 for rows that cannot be edited or removed.
     */
    public static boolean hasFlag(Object entry[], int flag)
    {
        if((((Byte)entry[3]).byteValue() & flag) != 0)
            return true;
        else
            return false;
    }

    public static InputStream getResource(String name)
    {
        return PageLoader.class.getResourceAsStream(name);
    }

    /**
     * Runs the given task on a new thread each time; nothing here waits for it to finish.
     */
    public static void runAsync(Runnable runnable)
    {
        (new Thread(runnable)).start();
    }


    // Sections that fold: this build's pages have none, so every line is shown.
    public int itemCount;
    public boolean visible[];
    public boolean seen[];
    public int startLine[];
    public int endLine[];
    public int itemIds[];
    public boolean locked;

    public final boolean isExpanded(int line)
    {
        return true;
    }

    public final void setExpanded(int line, boolean expanded)
    {
    }

    // Decodes every image of the page once.
    public final void decodeAllImages()
    {
        // getImage updates imageIndex too, so afterwards clearImageCacheSlots works from the last
        // image decoded.
        for(int k = 0; k < imageCount; k++)
            getImage(k);
    }
}
