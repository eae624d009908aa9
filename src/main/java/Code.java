/*
 * Builds browser pages and lays them out for display. Remote pages are requested by fetch, which
 * assembles a key=value field block, sends it over HTTP or through a RelayStream and returns an
 * Engine parser over the reply. Local pages, such as the start page, menus, bookmarks, history,
 * search, settings and info screens, are written as the same kind of record stream into pageBuffer
 * and wrapped in a parser by finishPage. Either parser then goes through showPage and
 * processElements: initLayout sizes the tables, and processStream, newLine and writeWrapped copy
 * each record into a laid-out buffer while tracking rows, links, anchors, sections, images and
 * form items. The viewer queries the result through findLineAt, findNextOffset, findElementIndex,
 * getTextAt and getImage, and setState keeps view informed throughout. Static helpers save and
 * load entry lists and write outgoing data as framed records.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Code implements Runnable {
    /**
     * Set from the parser's barOffset in processElements. The page info screen shows it through
     * Engine.formatSize, and getProgressTotal() returns it in state 6.
     */
    public int pageSize;
    /**
     * Decoded page images indexed by image id. Slots are filled lazily by getImage(int), and
     * clearImageCacheSlots() or an out-of-memory path can empty them again, so a slot may need
     * decoding more than once.
     */
    public Image[] images;
    /**
     * 12x12 icon built on first request by getPageIcon() from iconData. It stays null until a
     * build succeeds.
     */
    public Image pageIcon;
    public int Code_4;
    /**
     * Form items in arrival order. An item's itemIndex is its slot here, and record 111 adds
     * options to the newest one.
     */
    public FormItem[] elements;
    public BrowserCanvas owner;
    /**
     * Total height of all expanded rows, equal to the last entry of cumulativeHeights.
     * finishLayout() and setExpanded(int, boolean) keep the two in step.
     */
    public int contentHeight;
    /**
     * Writes into pageBuffer. Local page builders emit their records through it, and layout reuses
     * it for the laid-out copy once initLayout has replaced both objects.
     */
    private DataOutputStream out;
    /**
     * Inflating wrapper over the HTTP response. getProgress() reads its pending count in state 6,
     * and notifyDone() hands it off with the other resources.
     */
    public InflatingInputStream pageResponse;
    public static ExposedByteStream outBuffer = new ExposedByteStream();
    /**
     * For each row, the summed height of all expanded rows up to and including it. findLineAt(int)
     * searches it to map a vertical offset to a row.
     */
    public int[] cumulativeHeights;
    /**
     * Raw bytes from record 88, four per pixel, blended into pageIcon by getPageIcon().
     */
    private byte[] iconData;
    /**
     * Anchor names from record 65, stored in the same slots as anchorLines.
     */
    public String[] names;
    public Engine view;
    public boolean cancelled;
    /**
     * A record 105 item waiting for the next record 73 or 74, whose size and end position it takes
     * over.
     */
    private FormItem pendingElement;
    private HttpConnection httpConnection;
    /**
     * For each section, whether its rows are shown. isExpanded(int) reads it and setExpanded(int,
     * boolean) flips it.
     */
    public boolean[] visible;
    public boolean[] seen;
    /**
     * For each link or form item, the buffer offset just past its content, set when it closes.
     */
    public int[] elementEnds;
    /**
     * For each image id, the buffer offset of its record 73. getImage(int) finds the byte count
     * and the image data from there.
     */
    private int[] imageOffsets;
    /**
     * Read from record 38. Above 0, the page info screen shows pageFields[7] and pageFields[8].
     */
    public int securityLevel;
    /**
     * The laid-out buffer as used by drawing and lookups. finishLayout() sets it from pageBuffer,
     * including during partial layouts of a page that is still loading.
     */
    public byte[] pageBytes;
    /**
     * Raw response: the HTTP input stream, or a RelayStream for socket and ssl targets.
     */
    public InputStream responseStream;
    /**
     * Buffer offset where each row's records begin. Entry lineCount + 1 closes the last row, so
     * row r spans lineOffsets[r] to lineOffsets[r + 1].
     */
    public int[] lineOffsets;
    /**
     * Indexes of open links, innermost at linkDepth, so that record 69 closes the right one.
     */
    private int[] linkStack;
    /**
     * Row on which each link starts.
     */
    public int[] elementLines;
    /**
     * Buffer offset of each link record. The values ascend, which lets findElementIndex(int)
     * search them by bisection.
     */
    public int[] elementOffsets;
    /**
     * Row on which each link ends. It starts equal to the start row and is moved when the link
     * closes.
     */
    public int[] elementLinesEnd;
    /**
     * Sent as request field 102. writeField drops it when null or empty.
     */
    public String referrer;
    /**
     * x offset of each row, from section indentation and the row's alignment, set in newLine().
     */
    public int[] lineIndents;
    /**
     * Height of each row: the tallest content on it, plus lineSpacing when the row ends.
     */
    public int[] lineHeights;
    /**
     * Target of the open form, or null when no form is open. writeForm(boolean) uses it to pair
     * records 70 and 102.
     */
    private String formUrl;
    /**
     * Set while an open section started by record 123 counts its content rows for the " [n]" label
     * written by record 41.
     */
    public boolean countingSection;
    /**
     * Set when the first row of a counting section runs out of space. Further text on that row is
     * dropped until newLine() clears it.
     */
    public boolean rowFull;
    /**
     * First row of each section.
     */
    public int[] startLine;
    private boolean fontWritten;
    /**
     * Marks the current row as holding text or a form item, so newLine() counts it in contentRows.
     */
    public boolean rowHasContent;
    /**
     * Set by load(boolean). It is sent as field 120 and stops an anchor matching fragment from
     * becoming the scroll target.
     */
    public boolean reloading;
    /**
     * Time of the last repaint, used to space partial layouts at least 500 ms apart.
     */
    private long lastRepaint;
    /**
     * Width used on the current row. 0 means the row is empty, and newLine() then leaves it open
     * instead of ending it.
     */
    public int xPos;
    /**
     * Last row of each section. It is Integer.MAX_VALUE while the section is still open.
     */
    public int[] endLine;
    /**
     * True between a section start (record 40 or 123) and record 41.
     */
    public boolean sectionOpen;
    public boolean smsPage;
    /**
     * Load state last passed to setState(int).
     */
    public int state;
    /**
     * Set by the message page so processElements adds no blank row before its content.
     */
    public boolean skipLeadingRow;
    public boolean isLoginRequest;
    /**
     * Row of the last record 36. finishLayout() uses it as the scroll target when view.position is
     * Engine.scrollToMarker.
     */
    public int markerLine;
    /**
     * Suppresses both synthetic blank rows in processElements, the leading and the trailing one.
     */
    public boolean skipFinal;
    /**
     * Section capacity from the page header. It sizes visible, seen, startLine and endLine.
     */
    public int itemCount;
    public boolean n;
    /**
     * Index of the row being filled.
     */
    public int lineCount;
    /**
     * Starting xPos of the current row: 6 inside a section's body, 0 otherwise.
     */
    public int rowStart;
    /**
     * Index of the newest section, -1 before any section has started.
     */
    public int lastSection = -1;
    /**
     * Target for getProgress(), ten times the value of record 48.
     */
    public int minProgress;
    /**
     * Rows with content since the last record 40. A counting section shows it in its " [n]" label.
     */
    public int contentRows;
    /**
     * Row of each anchor, in the same slots as names.
     */
    public int[] anchorLines;
    /**
     * Index of the innermost open link in linkStack, -1 when none is open.
     */
    private int linkDepth;
    /**
     * Backing byte stream: first a locally built record stream, then, after initLayout, the
     * laid-out page.
     */
    private ExposedByteStream pageBuffer;
    /**
     * Passed to Engine.lineHeight and Engine.charsWidthOf with every measurement.
     */
    public boolean systemFonts;
    /**
     * Number of image slots. It starts at the header's anchorLine and grows by 10 whenever record
     * 73 outruns it.
     */
    public int imageCapacity;
    /**
     * Slot of the first of the 13 fixed fonts. Page fonts from record 83 occupy the slots below
     * it.
     */
    private int fontBase;
    /**
     * Slot that the next record 83 fills.
     */
    private int nextFont;
    /**
     * Font slot used for measuring and for the next font record. -1 means none is chosen yet, and
     * measureChars then returns 0.
     */
    private int currentFont = -1;
    /**
     * Colour most recently set by record 68. newLine() repeats it at the start of every row.
     */
    private int currentColor = -1;
    /**
     * Alignment of the last font used for text: 0 left, 1 centre, 2 right. newLine() turns it into
     * the row indent.
     */
    private int alignment;
    /**
     * Number of entries used in the four link tables.
     */
    private int linkCount;
    /**
     * Number of form items stored in elements.
     */
    private int elementCount;
    /**
     * Reused work buffer for encoding link and text records and for copying image bytes.
     */
    private byte[] scratch = new byte[1536];
    public String fragment;
    /**
     * Besides the slots named in the constructor: 1 title, 2 title image bytes, 4 previous or
     * requested URL, 5 page number and 6 page count as Short, and 7 and 8 security texts from
     * record 38.
     */
    public Object[] pageFields = new Object[14];
    public int j_2;
    /**
     * Form id written with the form start. out.write keeps only its low 8 bits.
     */
    private int formId;
    /**
     * Number of forms seen so far, passed to each form item to tie it to its form.
     */
    private int formCount;
    /**
     * Next image id to assign.
     */
    private int imageCount;
    /**
     * Last id passed to getImage(int). clearImageCacheSlots() clears slots relative to it.
     */
    private int lastImage;
    /**
     * Eased progress value advanced by getProgress().
     */
    private int progress;
    /**
     * Index of the most recently added link. A form item closes this entry after writing its
     * record.
     */
    private int lastLink;
    /**
     * Number of anchors stored.
     */
    private int anchorCount;
    /**
     * Row of the anchor that matches fragment, or -1.
     */
    private int anchorRow = -1;
    public boolean inlineMode;
    public boolean clearOnLoad;
    public int foreColor;
    public boolean isImageRequest;
    public boolean isInternal;
    public int backColor;
    public int k_2 = -1;
    /**
     * Written into the page header by startOutput. initLayout overwrites it with the header's
     * visibleHeight.
     */
    public int focusItem;
    /**
     * Set by the start page so that a record 120 field does not end its row.
     */
    public boolean hasHeader;
    /**
     * URL reported by the response header (parser.docTitle). When non-empty it replaces the
     * current URL.
     */
    public String pageUrl;
    /**
     * Softkeys for this page, chosen by the builders or by record 64.
     */
    public Command rightCommand;
    public Command leftCommand;
    public boolean fromCache;
    public boolean localMode;
    public boolean hasSpecialCommand;
    public boolean firstLoad;
    /**
     * Right edge for filling rows. Content that would take xPos past it moves to the next row.
     */
    public int lineLimit;
    /**
     * Widest row seen, updated in newLine().
     */
    public int maxWidth;
    /**
     * Extra height added to every row when it ends.
     */
    public int lineSpacing;
    public boolean isPaged;
    /**
     * Set to 2 by most builders, and by run() while Engine.O is clear. Record 42 acts on a remote
     * page only when it is 2, and may reset it to 0.
     */
    public int navType;
    /**
     * Failure category for run(); 0 when fetch set none.
     */
    public int errorCode;
    /**
     * Last HTTP status read.
     */
    public int responseCode;
    /**
     * Number of icon names handed out in Engine.iconNames, at most 100.
     */
    public int iconNameCount;
    /**
     * Set while load() builds pages only to fill the icon cache. The builders then leave softkeys
     * and view state untouched.
     */
    private boolean preloading;
    /**
     * Field block being built for the request. It is null between requests.
     */
    private StringBuffer requestFields;
    /**
     * Entries from records 103, collected until record 35 makes them the search list.
     */
    private Vector searchEngines;
    /**
     * Font, colour and alignment (0 left, 1 centre, 2 right) for each slot, filled by initFont.
     */
    public Font[] fonts;
    public int[] fontColors;
    private int[] fontAlign;

    /**
     * Requests url through server and returns a parser for the reply. It returns null when
     * cancelled, when opening fails in a way that has no category, when interrupted while opening
     * the response, or when retries is negative. retries counts repeat attempts after IO failures;
     * attempts is the retry budget for the one follow-up request made when
     * pageResponse.readRecord() returns true. With report set, progress states go to
     * setState(int). Most failures set errorCode before the exception leaves, and run() picks its
     * message from that value.
     */
    public final Engine fetch(String url, int retries, int attempts, boolean report, String server) throws IOException {
        try {
            // Holds the cleaned URL when Engine.urlInPath is set; it is then appended to the
            // server address and sent as a request header. Otherwise it stays empty.
            String s2 = "";
            // With Engine.skipSession set, this step, the watchdog, field 99 and the readRecord()
            // follow-up are all skipped, and the body is sent raw.
            if (!Engine.skipSession) {
                if (report) {
                    // State 12 marks the step before any connection is made.
                    setState(12);
                }
                Engine.d();
                // Returning here needs no cleanup, because the watchdog below has not been
                // scheduled yet.
                if (cancelled) {
                    return null;
                }
            }
            // Runs only for non-negative retries and before Engine.serverConnected is set. Engine.serverConnected becomes true once a page
            // has been built (776).
            if (Engine.waitForServer && !Engine.serverConnected && retries >= 0) {
                Task task;
                // The same Task, made with code 25, is started twice, and each start is followed
                // by Engine.waitOn on Engine.lock with 30000 and then 5000. Engine.notifyOn is
                // called on the same lock once a connection opens.
                Engine.startThread(task = new Task(owner, 25));
                Engine.waitOn(Engine.lock, 30000);
                Engine.waitOn(Engine.lock, 5000);
                Engine.startThread(task);
                Engine.waitOn(Engine.lock, 30000);
                Engine.waitOn(Engine.lock, 5000);
            }
            // Watchdog that fires if the request takes too long
            Task task = new Task(owner, 11);
            // Armed only on the full request path (Engine.skipSession false) and when no upload bytes wait in
            // pageFields[13]. 240000 ms is four minutes. Every return and the final throw below
            // cancel the task and clear task.loader, so the task never keeps this object after the
            // request ends.
            if (!Engine.skipSession && getPageBytes() == null) {
                // The task gets this object, so it knows which load to act on if it fires.
                task.loader = this;
                owner.timer.schedule(task, 240000L);
            }
            Throwable e1;
            l1: {
                if (report) {
                    try {
                        setState(1);
                    } catch (Throwable e2) {
                        e1 = e2;
                        break l1;
                    }
                }
                int i2;
                l2: {
                    l3: {
                        boolean startsWith;
                        try {
                            if (server.startsWith("socket://")) {
                                break l3;
                            }
                            startsWith = server.startsWith("ssl://");
                        } catch (Throwable e2) {
                            e1 = e2;
                            break l1;
                        }
                        if (!startsWith) {
                            i2 = 0;
                            break l2;
                        }
                    }
                    i2 = 1;
                }
                int i3 = i2;
                l4: {
                    if (i2 == 0) {
                        String s3 = server;
                        SecurityException e2;
                        l5: {
                            ConnectionNotFoundException e3;
                            l6: {
                                InterruptedIOException e4;
                                l7: {
                                    IOException e5;
                                    l8: {
                                        IllegalArgumentException e6;
                                        l9: {
                                            Throwable e7;
                                            if (Engine.urlInPath) {
                                                try {
                                                    if (false) {
                                                        throw (InterruptedIOException) null;
                                                    }
                                                    // The query of this page. It is appended below only
                                                    // to targets that are not https.
                                                    String s4 = getParams();
                                                    String s5;
                                                    int indexOf = (s5 = Engine.normalizeUrl(url)).indexOf("https://");
                                                    int indexOf1 = s5.indexOf(47, indexOf + 8);
                                                    StringBuffer buffer = new StringBuffer(s5);
                                                    // The query from getParams() is appended only to non-https
                                                    // targets. For https targets, everything from the
                                                    // first '/' after the host is cut instead.
                                                    if (s4 != null && s4.length() > 0 && indexOf == -1) {
                                                        buffer.append('?').append(s4);
                                                    }
                                                    if (indexOf != -1 && indexOf1 != -1) {
                                                        buffer.delete(indexOf1, buffer.length());
                                                    }
                                                    // Scans backwards. Characters outside '!'..'~'
                                                    // (spaces, controls, non-ASCII) are dropped
                                                    // everywhere. In the appended query, i4 marks having
                                                    // passed a '=' and i5 a '.', both reset at '&', and
                                                    // while both are set characters are dropped. For
                                                    // example, base "host/p" with query "a=b.c&d=e"
                                                    // becomes "host/p?b.c&d=e": the '.' in the value
                                                    // sets i5, so the '=' and the name before it are
                                                    // removed, while '?' sits at the base length and is
                                                    // kept.
                                                    int i4 = 0;
                                                    int i5 = 0;
                                                    for (int i6 = buffer.length() - 1; i6 > -1; i6--) {
                                                        char charAt;
                                                        if ((charAt = buffer.charAt(i6)) >= '!' && charAt <= '~') {
                                                            if (charAt == '=') {
                                                                i4 = 1;
                                                            } else if (charAt == '&') {
                                                                i5 = 0;
                                                                i4 = 0;
                                                            }
                                                            if (charAt == '.') {
                                                                i5 = 1;
                                                            }
                                                            if (i6 > s5.length() && i4 != 0 && i5 != 0) {
                                                                buffer.deleteCharAt(i6);
                                                            }
                                                        } else {
                                                            buffer.deleteCharAt(i6);
                                                        }
                                                    }
                                                    // setLength(127) cuts longer results and pads
                                                    // shorter ones with '\0' characters, which trim()
                                                    // removes again, so s2 is at most 127 characters.
                                                    buffer.setLength(127);
                                                    s2 = buffer.toString().trim();
                                                    // The connection address is the server address
                                                    // followed by the cleaned URL.
                                                    s3 = new StringBuffer().append(s3).append(s2).toString();
                                                } catch (SecurityException e8) {
                                                    e2 = e8;
                                                    break l5;
                                                } catch (ConnectionNotFoundException e8) {
                                                    e3 = e8;
                                                    break l6;
                                                } catch (InterruptedIOException e8) {
                                                    e4 = e8;
                                                    break l7;
                                                } catch (IOException e8) {
                                                    e5 = e8;
                                                    break l8;
                                                } catch (IllegalArgumentException e8) {
                                                    e6 = e8;
                                                    break l9;
                                                } catch (Throwable e8) {
                                                    e7 = e8;
                                                    // An unexpected failure while building the URL gives
                                                    // up without retrying: category 5, watchdog
                                                    // cancelled, null returned. run() passes that null
                                                    // to showPage, which stops the load.
                                                    errorCode = 5;
                                                    task.cancel();
                                                    task.loader = null;
                                                    return null;
                                                }
                                            }
                                            try {
                                                // Mode 3 is Connector.READ_WRITE. The third argument
                                                // requests timeout exceptions only when BrowserCanvas.noTimeouts is
                                                // false.
                                                httpConnection = (HttpConnection) Connector.open(s3, 3, !BrowserCanvas.noTimeouts);
                                                // Signals Engine.lock, the lock the waits above use,
                                                // now that a connection exists.
                                                Engine.notifyOn(Engine.lock);
                                                break l4;
                                            } catch (SecurityException e8) {
                                                e2 = e8;
                                                break l5;
                                            } catch (ConnectionNotFoundException e8) {
                                                e3 = e8;
                                                break l6;
                                            } catch (InterruptedIOException e8) {
                                                e4 = e8;
                                                break l7;
                                            } catch (IOException e8) {
                                                e5 = e8;
                                                break l8;
                                            } catch (IllegalArgumentException e8) {
                                                e6 = e8;
                                                break l9;
                                            } catch (Throwable e8) {
                                                e7 = e8;
                                            }
                                            // Any other failure while opening ends the same way as
                                            // an unexpected failure while building the URL.
                                            errorCode = 5;
                                            task.cancel();
                                            task.loader = null;
                                            return null;
                                        }
                                        try {
                                            // Categories kept in errorCode for run(): 4 illegal argument,
                                            // 3 retryable IO, 16 interrupted, 2 connection not
                                            // found, 1 security. 5 marks any other failure while
                                            // building or opening the URL.
                                            errorCode = 4;
                                            throw e6;
                                        } catch (Throwable e7) {
                                            e1 = e7;
                                            break l1;
                                        }
                                    }
                                    Engine page;
                                    try {
                                        errorCode = 3;
                                        // An IOException while opening is retried with one retry
                                        // fewer, after notifyDone() hands the old resources off for
                                        // closing. With no retries left, it is thrown.
                                        if (retries <= 0) {
                                            throw e5;
                                        }
                                        notifyDone();
                                        // Each recursive call creates and, on the full path,
                                        // schedules its own watchdog, and this call's task is
                                        // cancelled right after it returns. attempts passes
                                        // through unchanged.
                                        page = fetch(url, retries - 1, attempts, report, server);
                                    } catch (Throwable e6) {
                                        e1 = e6;
                                        break l1;
                                    }
                                    Engine page1 = page;
                                    task.cancel();
                                    task.loader = null;
                                    return page1;
                                }
                                try {
                                    errorCode = 16;
                                    throw e4;
                                } catch (Throwable e5) {
                                    e1 = e5;
                                    break l1;
                                }
                            }
                            try {
                                errorCode = 2;
                                throw e3;
                            } catch (Throwable e4) {
                                e1 = e4;
                                break l1;
                            }
                        }
                        errorCode = 1;
                        try {
                            throw e2;
                        } catch (Throwable e3) {
                            e1 = e3;
                            break l1;
                        }
                    }
                }
                // Clears any field block left by an earlier attempt, so a retry starts with an
                // empty one.
                requestFields = null;
                l10: {
                    if (i3 == 0) {
                        HttpConnection connection = httpConnection;
                        IOException e2;
                        try {
                            try {
                                // HTTP requests are sent as POST. Failing to set the method is
                                // category 6.
                                connection.setRequestMethod("POST");
                                break l10;
                            } catch (IOException e3) {
                                e2 = e3;
                            }
                        } catch (Throwable e3) {
                            e1 = e3;
                            break l1;
                        }
                        errorCode = 6;
                        try {
                            throw e2;
                        } catch (Throwable e3) {
                            e1 = e3;
                            break l1;
                        }
                    }
                }
                boolean z1 = !Engine.F;
                IOException e2;
                l11: {
                    // Field 107 is added when Engine.x is set or Engine.F is clear. Any IOException while
                    // adding fields ends as category 7.
                    if (Engine.x || z1) {
                        try {
                            try {
                                if (false) {
                                    throw (IOException) null;
                                }
                                writeField(107, "image/jpeg");
                            } catch (IOException e3) {
                                e2 = e3;
                                break l11;
                            }
                        } catch (Throwable e3) {
                            e1 = e3;
                            break l1;
                        }
                    }
                    StringBuffer buffer;
                    try {
                        try {
                            if (i3 == 0) {
                                // Request headers exist only on the HTTP path. Socket requests
                                // carry everything in the field block.
                                httpConnection.setRequestProperty("Content-Type", "application/xml");
                                if (Engine.urlInPath) {
                                    httpConnection.setRequestProperty("X-OperaMini-URL", s2);
                                    writeField(86, "1");
                                }
                            }
                            // Field 120 tells the server whether this is a reload.
                            if (reloading) {
                                writeField(120, "1");
                            } else {
                                writeField(120, "0");
                            }
                            writeField(90, "1");
                            // Field 111 carries the fixed number 285, the same number startOutput
                            // passes to write as its first byte.
                            writeField(111, String.valueOf(285));
                            // Field 117 is the requested URL under the "/obml/" prefix.
                            writeField(117, Engine.convertUrlEncoding(new StringBuffer().append("/obml/").append(url).toString(), false, true));
                            // Fields 113, 118, 105, 115 and 71 carry locale, user agent, install
                            // id, settings version and search engine. Empty or null ones are
                            // dropped by writeField.
                            writeField(113, Engine.locale);
                            writeField(118, Engine.userAgent);
                            writeField(105, Engine.installId);
                            writeField(115, String.valueOf(Engine.settingsVersion));
                            writeField(71, Engine.searchEngine);
                            if (Engine.providerReset) {
                                writeField(72, "1");
                            }
                            if (Engine.debug) {
                                writeField(109, "1");
                            }
                            // Fields 65 to 69 carry the listed system properties, each only when
                            // present and non-empty.
                            writePropertyField(65, "microedition.configuration");
                            writePropertyField(66, "microedition.profiles");
                            writePropertyField(67, "microedition.platform");
                            writePropertyField(68, "microedition.locale");
                            writePropertyField(69, "microedition.encoding");
                            // Example value: "w:240;h:320;c:...;i:2;...". "i:" is 1 when Engine.loadImages is
                            // set and 2 otherwise, from (loadImages ? 1 : 0) * -1 + 2. The other flags are
                            // sent as 0 or 1.
                            writeField(100,
                                    new StringBuffer().append("w:").append(((Displayable) owner).getWidth())
                                    .append(";h:").append(((Displayable) owner).getHeight()).append(";c:")
                                    .append(owner.display.numColors()).append(";m:").append(Engine.memoryBudget - Engine.I)
                                    .append(";i:").append((Engine.loadImages ? 1 : 0) * -1 + 2).append(";q:").append(Engine.highQuality ? 1 : 0)
                                    .append(";f:").append(Engine.defaultFontSize ? 1 : 0).append(";l:")
                                    .append(owner.display.numAlphaLevels()).append(";F:").append(Engine.Q ? 1 : 0)
                                    .toString());
                            // Field 99 is sent only on the full path (Engine.skipSession false) and for
                            // non-negative retries.
                            if (!Engine.skipSession && retries >= 0) {
                                writeField(99, Engine.stringAt(1));
                            }
                            // Fields 104, 97, 102, 106, 103, 98, 121 and 116 follow. Null or empty
                            // values among them, such as a missing referrer or query, are omitted.
                            writeField(104, Engine.stringAt(0));
                            writeField(97, Engine.stringAt(2));
                            writeField(102, referrer);
                            writeField(106, getParams());
                            writeField(103, "1");
                            writeField(98, Engine.operatorName);
                            writeField(121, Engine.brandUrl);
                            writeField(116, String.valueOf(Engine.deviceType));
                            // Starts field 119, completed after the two flags below.
                            buffer = new StringBuffer();
                        } catch (IOException e3) {
                            e2 = e3;
                            break l11;
                        }
                    } catch (Throwable e3) {
                        e1 = e3;
                        break l1;
                    }
                    // Field 119 is "X;Y" from Engine.responded and Engine.serverConnected, for example "0;0" before any page
                    // was built and "1;1" once 776-777 have run.
                    String s3 = Engine.responded ? "1" : "0";
                    StringBuffer buffer1;
                    try {
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            buffer1 = buffer.append(s3).append(";");
                        } catch (IOException e3) {
                            e2 = e3;
                            break l11;
                        }
                    } catch (Throwable e3) {
                        e1 = e3;
                        break l1;
                    }
                    String s4 = Engine.serverConnected ? "1" : "0";
                    try {
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            writeField(119, buffer1.append(s4).toString());
                            // Field 114 is sent at most once, because Engine.registerOnce is cleared as soon as
                            // it is added.
                            if (Engine.registerOnce) {
                                writeField(114, "1");
                                Engine.registerOnce = false;
                            }
                            // Field 101 is always sent, with the fixed value "def".
                            writeField(101, "def");
                            if (Engine.photoUpload) {
                                writeField(75, "1");
                            }
                            if (!Engine.O) {
                                writeField(108, "1");
                            }
                        } catch (IOException e3) {
                            e2 = e3;
                            break l11;
                        }
                    } catch (Throwable e3) {
                        e1 = e3;
                        break l1;
                    }
                    // A cancel is checked after the fields are built and before any byte is sent.
                    if (cancelled) {
                        task.cancel();
                        task.loader = null;
                        return null;
                    }
                    // requestFields is non-null here, because field 90 is written unconditionally
                    // above.
                    StringBuffer buffer2 = requestFields;
                    byte[] bytes;
                    try {
                        // getBytes() encodes with the platform default encoding.
                        bytes = buffer2.toString().getBytes();
                        requestFields = null;
                        byte[] bs;
                        // Upload bytes from pageFields[13] move to Engine.f_5 and are left out of this
                        // request while Engine.O is clear and nothing is stashed yet; record 42 submits
                        // them later. In every other case they are appended after the field block.
                        if ((bs = getPageBytes()) != null) {
                            if (!Engine.O && Engine.f_5 == null) {
                                Engine.f_5 = bs;
                                pageFields[13] = null;
                            } else {
                                // Joins the field block and the upload bytes into one body, fields
                                // first.
                                byte[] bs1 = new byte[bytes.length + bs.length];
                                System.arraycopy(bytes, 0, bs1, 0, bytes.length);
                                System.arraycopy(bs, 0, bs1, bytes.length, bs.length);
                                bytes = bs1;
                            }
                        }
                    } catch (Throwable e3) {
                        e1 = e3;
                        break l1;
                    }
                    l12: {
                        if (i3 == 0) {
                            OutputConnection connection = httpConnection;
                            try {
                                try {
                                    DataOutputStream stream;
                                    (stream = connection.openDataOutputStream()).writeByte(0);
                                    // Body layout: a 0 byte, then either 0 and the raw body (Engine.skipSession
                                    // set), or 1 and the body through the stream returned by
                                    // Engine.openSecureStream(stream). If that stream is null, the body itself is
                                    // not written.
                                    if (Engine.skipSession) {
                                        stream.writeByte(0);
                                        stream.write(bytes);
                                    } else {
                                        stream.writeByte(1);
                                        OutputStream stream1;
                                        if ((stream1 = Engine.openSecureStream(stream)) != null) {
                                            stream1.write(bytes);
                                        }
                                        Engine.flushOutput(false);
                                    }
                                    // Closing the output stream ends the request body before the
                                    // response side is opened.
                                    stream.close();
                                    break l12;
                                } catch (Exception e3) {}
                            } catch (Throwable e3) {
                                e1 = e3;
                                break l1;
                            }
                            // Any Exception while sending becomes category 3. It is retried while
                            // retries > 0. With no retries left, execution still goes on to read a
                            // response.
                            errorCode = 3;
                            if (retries > 0) {
                                Engine page;
                                try {
                                    notifyDone();
                                    page = fetch(url, retries - 1, attempts, report, server);
                                } catch (Throwable e3) {
                                    e1 = e3;
                                    break l1;
                                }
                                Engine page1 = page;
                                task.cancel();
                                task.loader = null;
                                return page1;
                            }
                        }
                    }
                    l13: {
                        l14: {
                            IOException e3;
                            l15: {
                                InterruptedIOException e4;
                                if (i3 == 0) {
                                    InputStream stream;
                                    try {
                                        try {
                                            stream = ((InputConnection) httpConnection).openInputStream();
                                        } catch (InterruptedIOException e5) {
                                            e4 = e5;
                                            break l14;
                                        } catch (IOException e5) {
                                            e3 = e5;
                                            break l15;
                                        }
                                    } catch (Throwable e5) {
                                        e1 = e5;
                                        break l1;
                                    }
                                    // Kept so notifyDone() can hand it off together with the other
                                    // resources.
                                    responseStream = stream;
                                    break l13;
                                }
                                // Socket targets hand the whole body and server to a new RelayStream instance,
                                // which then serves as the response stream.
                                try {
                                    try {
                                        // RelayStream.write receives the whole body and the server
                                        // address, and the same object is then read as the
                                        // response.
                                        responseStream = new RelayStream();
                                        ((RelayStream) responseStream).write(bytes, server);
                                        break l13;
                                    } catch (InterruptedIOException e5) {
                                        e4 = e5;
                                        break l14;
                                    } catch (IOException e5) {
                                        e3 = e5;
                                    }
                                } catch (Throwable e5) {
                                    e1 = e5;
                                    break l1;
                                }
                            }
                            // An IOException while opening the response or relaying is retried
                            // like the other IO failures. Without retries left, it is thrown as
                            // category 3.
                            errorCode = 3;
                            if (retries > 0) {
                                Engine page;
                                try {
                                    notifyDone();
                                    page = fetch(url, retries - 1, attempts, report, server);
                                } catch (Throwable e4) {
                                    e1 = e4;
                                    break l1;
                                }
                                Engine page1 = page;
                                task.cancel();
                                task.loader = null;
                                return page1;
                            }
                            try {
                                throw e3;
                            } catch (Throwable e4) {
                                e1 = e4;
                                break l1;
                            }
                        }
                        // Interruption while opening the response is category 8: resources are
                        // handed off and null is returned instead of throwing.
                        errorCode = 8;
                        try {
                            notifyDone();
                        } catch (Throwable e3) {
                            e1 = e3;
                            break l1;
                        }
                        task.cancel();
                        task.loader = null;
                        return null;
                    }
                    l16: {
                        try {
                            // A negative retries stops after sending: resources are closed and null is
                            // returned without reading a page.
                            if (retries >= 0) {
                                break l16;
                            }
                            notifyDone();
                        } catch (Throwable e3) {
                            e1 = e3;
                            break l1;
                        }
                        task.cancel();
                        task.loader = null;
                        return null;
                    }
                    if (i3 == 0) {
                        HttpConnection connection = httpConnection;
                        int responseCode;
                        l17: {
                            IOException e3;
                            try {
                                try {
                                    // Failing to read the status is category 9.
                                    responseCode = connection.getResponseCode();
                                    break l17;
                                } catch (IOException e4) {
                                    e3 = e4;
                                }
                            } catch (Throwable e4) {
                                e1 = e4;
                                break l1;
                            }
                            errorCode = 9;
                            try {
                                throw e3;
                            } catch (Throwable e4) {
                                e1 = e4;
                                break l1;
                            }
                        }
                        // responseCode keeps the HTTP status. Socket requests leave the previous value, which
                        // still feeds the checks below and the error text in run().
                        this.responseCode = responseCode;
                    }
                    try {
                        // Status 502 is category 18. run() then calls Engine.resetKeys() and
                        // starts Task 9 instead of showing a message.
                        if (this.responseCode == 502) {
                            errorCode = 18;
                            throw new IOException();
                        }
                        if (this.responseCode == 403) {
                            errorCode = 19;
                            // For 403, up to 127 body bytes go to Engine.errorMessage, which page 70 shows once
                            // and then clears. A length of -1 from getLength() skips reading.
                            // trim() drops the unused zero bytes of the 127-byte array.
                            int i4 = (int) ((ContentConnection) httpConnection).getLength();
                            // If the body ends before the requested count, readFully throws
                            // EOFException. errorCode stays 19 and no message is stored.
                            if (responseStream != null && i4 > 0) {
                                byte[] bs = new byte[127];
                                new DataInputStream(responseStream).readFully(bs, 0, Math.min(i4, 127));
                                Engine.errorMessage = new String(bs).trim();
                            }
                            throw new IOException();
                        }
                    } catch (Throwable e3) {
                        e1 = e3;
                        break l1;
                    }
                    // Cancel check after the status is known and before the body is parsed.
                    if (cancelled) {
                        task.cancel();
                        task.loader = null;
                        return null;
                    }
                    if (report) {
                        try {
                            // State 2: body parsing begins.
                            setState(2);
                        } catch (Throwable e3) {
                            e1 = e3;
                            break l1;
                        }
                    }
                    Engine page;
                    l18: {
                        IOException e3;
                        l19: {
                            if (i3 == 0) {
                                Engine page1;
                                try {
                                    try {
                                        // HTTP replies are read through an InflatingInputStream.
                                        // Socket replies below are parsed directly.
                                        pageResponse = new InflatingInputStream(responseStream, 0);
                                        // With Engine.skipSession clear and pageResponse.readRecord() true, this response is
                                        // dropped and the page is requested again with the attempts
                                        // budget. A negative attempts throws Engine.sessionError, which run()
                                        // reports when errorCode is still 0.
                                        if (Engine.skipSession || !pageResponse.readRecord()) {
                                            page = new Engine(pageResponse);
                                            break l18;
                                        }
                                        notifyDone();
                                        if (attempts < 0) {
                                            throw Engine.sessionError;
                                        }
                                        // The follow-up passes attempts as its retries and -1 as
                                        // its attempts, so a second true from readRecord() throws
                                        // Engine.sessionError. For example, attempts 1 allows one
                                        // follow-up, which may itself retry once after an IO
                                        // failure.
                                        page1 = fetch(url, attempts, -1, report, server);
                                    } catch (IOException e4) {
                                        e3 = e4;
                                        break l19;
                                    }
                                } catch (Throwable e4) {
                                    e1 = e4;
                                    break l1;
                                }
                                Engine page2 = page1;
                                task.cancel();
                                task.loader = null;
                                return page2;
                            }
                            try {
                                try {
                                    // Socket replies skip the readRecord() check and are parsed
                                    // straight from the relay stream.
                                    page = new Engine(responseStream);
                                    break l18;
                                } catch (IOException e4) {
                                    e3 = e4;
                                }
                            } catch (Throwable e4) {
                                e1 = e4;
                                break l1;
                            }
                        }
                        // An IOException while creating the parser is retried like the other IO
                        // failures.
                        errorCode = 3;
                        if (retries > 0) {
                            Engine page1;
                            try {
                                notifyDone();
                                page1 = fetch(url, retries - 1, attempts, report, server);
                            } catch (Throwable e4) {
                                e1 = e4;
                                break l1;
                            }
                            Engine page2 = page1;
                            task.cancel();
                            task.loader = null;
                            return page2;
                        }
                        try {
                            throw e3;
                        } catch (Throwable e4) {
                            e1 = e4;
                            break l1;
                        }
                    }
                    // This class never clears these flags, so they stay set after the first
                    // successful parse.
                    Engine.serverConnected = true;
                    Engine.responded = true;
                    if (cancelled) {
                        task.cancel();
                        task.loader = null;
                        return null;
                    }
                    if (report) {
                        try {
                            // State 3: the parser is ready. getProgress() eases towards
                            // minProgress in this state.
                            setState(3);
                        } catch (Throwable e3) {
                            e1 = e3;
                            break l1;
                        }
                    }
                    Engine page1 = page;
                    task.cancel();
                    task.loader = null;
                    return page1;
                }
                errorCode = 7;
                try {
                    throw e2;
                } catch (Throwable e3) {
                    e1 = e3;
                }
            }
            // Shared failure exit: the watchdog is cancelled and released, then the failure is
            // rethrown with errorCode as set above, or 0 if no category applied.
            task.cancel();
            task.loader = null;
            throw e1;
        } catch (Throwable thrown) {
            // rethrow lets checked throwables leave without wrapping.
            throw rethrow(thrown);
        }
    }

    /**
     * Saves the list under the given name. "eurls" entries are strings stored as one UTF each. Other
     * entries are Object[] stored as index byte, URL, title (the URL when null), a short length
     * with the icon bytes, then os[3] as UTF (empty when null) or as one byte when it is a Byte.
     * Returns the last save result, or false for null input.
     */
    public static boolean writeRecord(String name, Vector entries) {
        boolean z = false;
        if (name != null && entries != null) {
            int i = 0;
            int i1 = 0;
            Vector vector1 = new Vector<>(entries.size());
            // Runs one pass, and a second only when the first failed (i set), either while
            // encoding or while saving. Only a failed save calls
            // BrowserCanvas.instance.reduceMemory(1) before the second pass.
            while (i != 0 ? i1 < 2 : i1 < 1) {
                int i2;
                int i3 = i2 = 0;
                // Cleared on each pass so a retry encodes every entry from scratch.
                vector1.removeAllElements();
                Vector vector2 = entries;
                while (true) {
                    l2: {
                        ExposedByteStream record;
                        IOException e1;
                        l3: {
                            DataOutputStream stream;
                            Object[] os;
                            try {
                                if (i3 >= vector2.size()) {
                                    // All entries are saved in one call, one byte[] per entry.
                                    if (!(z = Engine.saveRecords(name, null, vector1))) {
                                        i = 1;
                                        BrowserCanvas.instance.reduceMemory(1);
                                    }
                                    i1++;
                                    break;
                                }
                                record = new ExposedByteStream();
                                stream = new DataOutputStream(record);
                                // "eurls" lists hold plain strings, so each entry is a single UTF.
                                if (name.equals("eurls")) {
                                    stream.writeUTF((String) entries.elementAt(i2));
                                    break l3;
                                }
                                os = (Object[]) entries.elementAt(i2);
                                // write keeps only the low 8 bits of the index. loadEntries reads
                                // past this byte without using it.
                                stream.write(i2);
                                stream.writeUTF((String) os[0]);
                                stream.writeUTF((String) os[1] != null ? (String) os[1] : (String) os[0]);
                                byte[] bs;
                                if ((bs = (byte[]) os[2]) == null) {
                                    stream.writeShort(0);
                                } else {
                                    stream.writeShort(bs.length);
                                    stream.write(bs);
                                }
                            } catch (IOException e2) {
                                e1 = e2;
                                break l2;
                            }
                            if (os[3] == null) {
                                try {
                                    stream.writeUTF("");
                                } catch (IOException e2) {
                                    e1 = e2;
                                    break l2;
                                }
                            } else {
                                try {
                                    if (os[3] instanceof String) {
                                        stream.writeUTF((String) os[3]);
                                    } else {
                                        stream.writeByte(((Byte) os[3]).byteValue());
                                    }
                                } catch (IOException e2) {
                                    e1 = e2;
                                    break l2;
                                }
                            }
                        }
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            vector1.addElement(record.getBuffer());
                            i2++;
                            i3 = i2;
                            vector2 = entries;
                            continue;
                        } catch (IOException e2) {
                            e1 = e2;
                        }
                    }
                    // Reached only through an IOException while encoding. It marks failure so the
                    // outer loop makes its second pass, and z keeps its earlier value.
                    i = 1;
                    i1++;
                    break;
                }
            }
            // The result of the last saveRecords call, or false if none completed.
            return z;
        }
        return false;
    }

    /**
     * Loads a list. With fromStore, records come from Engine.loadRecords(name), one byte[] per entry, and an empty list
     * gives null. Without fromStore, a count byte and the entries are read in sequence from Engine.openStream(record),
     * without the index byte. Engine.closeQuietly(stream) receives the stream on every exit.
     */
    public static Vector loadEntries(boolean fromStore, String name, int record) {
        try {
            Vector vector = null;
            DataInputStream stream = null;
            int i1 = 0;
            Vector vector1 = null;
            l1: {
                int i2;
                IOException e1;
                Throwable e2;
                l2: {
                    if (fromStore) {
                        try {
                            try {
                                if (false) {
                                    throw (IOException) null;
                                }
                                // All stored records are read at once, and their count becomes the
                                // entry count.
                                int size = (vector1 = Engine.loadRecords(name)).size();
                                i2 = size;
                                if (size != 0) {
                                    // "h1" entries get 14 slots and a UTF os[3]. All others get 4
                                    // slots and a Byte os[3], which hasFlag requires.
                                    i1 = name.equals("h1") ? 1 : 0;
                                    break l2;
                                }
                            } catch (IOException e3) {
                                e1 = e3;
                                break l1;
                            }
                        } catch (Throwable e3) {
                            e2 = e3;
                            Engine.closeQuietly(stream);
                            throw e2;
                        }
                        Engine.closeQuietly((Object) null);
                        return null;
                    }
                    try {
                        try {
                            // The count is one unsigned byte, so this form holds at most 255
                            // entries.
                            i2 = (stream = Engine.openStream(record)).readUnsignedByte();
                        } catch (IOException e3) {
                            e1 = e3;
                            break l1;
                        }
                    } catch (Throwable e3) {
                        e2 = e3;
                        Engine.closeQuietly(stream);
                        throw e2;
                    }
                }
                int i3;
                try {
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        vector = new Vector<>(i2);
                        i3 = 0;
                    } catch (IOException e3) {
                        e1 = e3;
                        break l1;
                    }
                } catch (Throwable e3) {
                    e2 = e3;
                    Engine.closeQuietly(stream);
                    throw e2;
                }
                while (true) {
                    Object[] os;
                    l4: {
                        l5: {
                            try {
                                byte[] bs;
                                l6: {
                                    try {
                                        while (i3 < i2) {
                                            if (fromStore) {
                                                // Each stored record is decoded through its own
                                                // stream.
                                                stream = new DataInputStream(new ByteArrayInputStream((byte[]) vector1.elementAt(i3)));
                                            }
                                            if (fromStore && name.equals("eurls")) {
                                                vector.addElement(stream.readUTF());
                                                i3++;
                                                continue;
                                            }
                                            if (fromStore) {
                                                // Skips the index byte that writeRecord wrote first.
                                                stream.read();
                                            }
                                            (os = new Object[i1 * 10 + 4])[0] = stream.readUTF();
                                            os[1] = stream.readUTF();
                                            // The icon length is a signed short, matching
                                            // writeShort in writeRecord. 0 gives an empty array.
                                            bs = new byte[stream.readShort()];
                                            stream.readFully(bs);
                                            break l6;
                                        }
                                        break l5;
                                    } catch (IOException e3) {
                                        e1 = e3;
                                        break l1;
                                    }
                                }
                                os[2] = bs;
                                break l4;
                            } catch (Throwable e3) {
                                e2 = e3;
                                break;
                            }
                        }
                        // All i2 entries handled: the stream is closed and the list returned.
                        Engine.closeQuietly(stream);
                        return vector;
                    }
                    Object[] os1;
                    int i4;
                    if (i1 != 0) {
                        try {
                            String s1;
                            try {
                                s1 = stream.readUTF();
                            } catch (IOException e3) {
                                e1 = e3;
                                break l1;
                            }
                            os[3] = s1;
                            os1 = os;
                            i4 = 1;
                        } catch (Throwable e3) {
                            e2 = e3;
                            break;
                        }
                    } else {
                        try {
                            Byte b;
                            try {
                                b = new Byte(stream.readByte());
                            } catch (IOException e3) {
                                e1 = e3;
                                break l1;
                            }
                            os[3] = b;
                            os1 = os;
                            i4 = 1;
                        } catch (Throwable e3) {
                            e2 = e3;
                            break;
                        }
                    }
                    try {
                        l8: {
                            String s1;
                            l9: {
                                String s2;
                                try {
                                    if (false) {
                                        throw (IOException) null;
                                    }
                                    // Entries titled "o:X" are kept only when Engine.messagingEnabled is set,
                                    // retitled Engine.getString(102). Entries with URL "o:u" are kept only when
                                    // Engine.photoUpload is set, retitled Engine.getString(146).
                                    if (os1[i4].equals("o:X")) {
                                        if (!Engine.messagingEnabled) {
                                            // A skipped entry is left out of the list, but the
                                            // record index still advances.
                                            i3++;
                                            continue;
                                        }
                                        s1 = Engine.getString(102);
                                        break l9;
                                    }
                                    if (!os[0].equals("o:u")) {
                                        break l8;
                                    }
                                    if (!Engine.photoUpload) {
                                        i3++;
                                        continue;
                                    }
                                    s2 = Engine.getString(146);
                                } catch (IOException e3) {
                                    e1 = e3;
                                    break l1;
                                }
                                os[1] = s2;
                                break l8;
                            }
                            os[1] = s1;
                        }
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            vector.addElement(os);
                            i3++;
                        } catch (IOException e3) {
                            e1 = e3;
                            break l1;
                        }
                    } catch (Throwable e3) {
                        e2 = e3;
                        break;
                    }
                }
                // Non-IO failures close the stream and propagate.
                Engine.closeQuietly(stream);
                throw e2;
            }
            // An IOException ends reading early. The entries read so far are returned, or null if
            // it happened before the list was created.
            Engine.closeQuietly(stream);
            return vector;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The cache keeps the first image stored under a name. Missing or empty bytes fall back to
     * Engine.readResource(5).
     */
    private void writeIcon(String name, byte[] icon) throws IOException {
        // A name already cached keeps its first image, and the bytes passed in are not decoded
        // again.
        if (Engine.iconCache == null || !Engine.iconCache.containsKey(name)) {
            if (icon == null || icon.length == 0) {
                icon = Engine.readResource(5);
            }
            if (Engine.iconCache != null) {
                Engine.iconCache.put(name, Image.createImage(icon, 0, icon.length));
            }
        }
        // While the icon cache exists and fewer than 100 names are registered, the icon is written
        // as a reference instead of inline bytes. writeBuiltinImage(iconNameCount - 100, ...) stores 32764 + iconNameCount - 100 =
        // 32664 + iconNameCount, and getImage(int) maps that back to Engine.iconNames[iconNameCount]. For example, iconNameCount = 5 is written as
        // 32669. Once 100 names are taken, the bytes are embedded in the page.
        if (Engine.iconCache != null && iconNameCount < 100) {
            Engine.iconNames[iconNameCount] = name;
            writeBuiltinImage(iconNameCount - 100, 12, 12, 0);
            iconNameCount++;
            return;
        }
        writeImage(icon, 12, 12, 0);
    }

    /**
     * before spacer records, three one-row bands whose colour order depends on raised, then a colour reset
     * to 0xFFFFFF and after more spacers.
     */
    private void writeFrame(boolean raised, int before, int after) throws IOException {
        for (int i2 = 0; i2 < before; i2++) {
            // Each record 118 becomes a spacer row of height 1, plus lineSpacing, when
            // processStream lays it out.
            writeByte(118);
        }
        // Both variants end with colour 15658734. They differ only in the first two band colours.
        if (raised) {
            writeNewline();
            writeColor(14606046);
            writeByte(118);
            writeNewline();
            writeColor(9737364);
            writeByte(118);
            writeNewline();
            writeColor(15658734);
            writeByte(118);
        } else {
            writeNewline();
            writeColor(11842740);
            writeByte(118);
            writeNewline();
            writeColor(14606046);
            writeByte(118);
            writeNewline();
            writeColor(15658734);
            writeByte(118);
        }
        writeColor(16777215);
        for (int i2 = 0; i2 < after; i2++) {
            writeByte(118);
        }
    }

    /**
     * Adds request field key with the value of the named system property from Engine.getProperty.
     * A null name, a missing value or an empty value adds nothing.
     */
    private void writePropertyField(int key, String property) {
        if (property == null) {
            return;
        }
        String s1;
        if ((s1 = Engine.getProperty(property)) != null && s1.length() != 0) {
            writeField(key, s1);
        }
    }

    /**
     * Passes every page image id below imageCount through getImage(int), so all are decoded and
     * cached. lastImage ends as imageCount - 1.
     */
    public final void decodeAllImages() {
        for (int i = 0; i < imageCount; i++) {
            getImage(i);
        }
    }

    /**
     * Frees half of the decoded-image slots, starting a quarter of the array past lastImage and
     * wrapping. Arrays of 10 or fewer slots are left alone. For 40 slots and lastImage 5 it clears
     * 15..34. For lastImage 35, 35 + 10 passes the end, so it clears 0..19; ids from the reserved
     * or icon ranges are large and also give 0..19.
     */
    public final void clearImageCacheSlots() {
        if (images != null && images.length > 10) {
            int i;
            int i1;
            if ((i = lastImage + (images.length >> 1 >> 1)) < images.length) {
                i1 = i;
            } else {
                i = 0;
                i1 = 0;
            }
            for (; i1 < i + (images.length >> 1); i1++) {
                images[i1 % images.length] = null;
            }
        }
    }

    /**
     * Slot 0 holds the URL, 3 the query and 13 the upload bytes. lineLimit is the usable line width of
     * view.
     */
    public Code(BrowserCanvas host, Engine view, String url, String referrer, String params, byte[] data) {
        // No link is open yet. Links nested deeper than 20 are not tracked.
        linkDepth = -1;
        linkStack = new int[20];
        // The version text and the user agent are rebuilt from the brand and operator fields each
        // time a page object is created.
        Engine.version = new StringBuffer().append(Engine.brandName).append(" hifi").append(Engine.operatorName.length() > 0 ? " " : "").append(Engine.operatorName)
                .append(Engine.brandUrl.length() > 0 ? " " : "").append(Engine.brandUrl).append(" v. 3.1.10423, 20080229").toString();
        Engine.userAgent = new StringBuffer().append(Engine.brandName).append("/3.1.10423/hifi/").append(Engine.operatorName).append("/").append(Engine.brandUrl)
                .toString();
        // Fonts are needed before layout to measure local pages. With fontBase still 0, the 13
        // fixed fonts take slots 0..12.
        initFonts(13);
        owner = host;
        this.view = view;
        this.referrer = referrer;
        firstLoad = true;
        pageFields[0] = url;
        pageFields[3] = params;
        pageFields[13] = data;
        lineLimit = view.availableWidth - view.margin - view.rightMargin - Engine.scrollbarWidth;
    }

    /**
     * Without withFragment, any '#' fragment is cut. With withFragment, the saved fragment is added back when missing.
     * The query is then joined with a '/' when neither side has one; for example, "a.com" and
     * "x=1" give "a.com/x=1".
     */
    public final String getUrl(boolean withFragment) {
        String s = getRawUrl();
        if (!withFragment && s != null && s.indexOf(35) != -1) {
            s = s.substring(0, s.indexOf(35));
        }
        if (withFragment && fragment != null && s != null && s.indexOf(35) == -1) {
            s = new StringBuffer().append(s).append("#").append(fragment).toString();
        }
        String s1 = getParams();
        if (s != null && s1 != null) {
            if (!s.endsWith("/") && !s1.startsWith("/")) {
                s = new StringBuffer().append(s).append("/").toString();
            }
            return new StringBuffer().append(s).append(s1).toString();
        }
        return s;
    }

    /**
     * Starts loading this page. A remote URL (Engine.objectIndex gives -1) is fetched on a new
     * thread running run(). Any other id selects a local builder, and its record stream goes to
     * showPage(Engine, boolean) on the calling thread. An empty URL loads Engine.startPage. An
     * IOException while building ends the call without showing a page, and an id with no builder
     * leaves page null, which showPage treats as a cancel.
     */
    public final void load(boolean reload) throws Exception {
        reloading = reload;
        Engine page = null;
        String s;
        if ((s = getRawUrl()) == null || s.length() == 0) {
            s = Engine.startPage;
        }
        // Engine.objectIndex(s) gives -1 for URLs fetched remotely. Any other value selects a page built
        // locally below.
        int id = Engine.objectIndex(s);
        // The first time with Engine.iconCacheEnabled set, three pages are built with preloading set only to fill the
        // icon cache; their results are discarded and their softkey setup is skipped.
        if (Engine.iconCacheEnabled && Engine.iconCache == null) {
            Engine.iconCache = new Hashtable<>();
            Engine.iconNames = new String[100];
            preloading = true;
            buildBookmarkPage();
            buildHistoryPage();
            buildSearchPage();
            preloading = false;
        }
        // The cache is emptied above 100 entries, matching the 100 name slots in Engine.iconNames.
        if (Engine.iconCache != null && Engine.iconCache.size() > 100) {
            Engine.iconCache.clear();
        }
        if (id == -1) {
            // Remote pages are fetched on a background thread
            Thread thread;
            (thread = new Thread(this)).setPriority(10);
            thread.start();
            return;
        }
        // fromCache marks a locally built page: processElements(Engine) then skips the memory wait, state 6 and the timed
        // repaints.
        this.fromCache = true;
        firstLoad = false;
        IOException e1;
        l1: {
            if (id == 65) {
                Code code = this;
                int i1;
                try {
                    startOutput(false);
                    code.writePageTitle(Engine.brandName);
                    // hasHeader keeps the record 120 field below from ending its row.
                    code.hasHeader = true;
                    code.writeByte(70);
                    code.writeUtf("goto:///");
                    code.writeByte(0);
                    code.writeUtf("");
                    code.writeByte(120);
                    code.writeByte(3);
                    code.writeUtf("q");
                    code.writeUtf("");
                    code.writeByte(102);
                    code.writeFrame(true, 5, 3);
                    // The bold line height picks the logo variant and sets the minimum height of
                    // the logo row.
                    i1 = Engine.lineHeight(Engine.boldFont, code.systemFonts);
                } catch (IOException e2) {
                    e1 = e2;
                    return;
                }
                int i2 = i1;
                // The logo is loaded once and kept in Engine.reservedImages[0]. readSearchProvider
                // and a font change on the settings page clear the slot so the logo is loaded
                // again.
                if (Engine.reservedImages[0] == null) {
                    Image image = null;
                    if (Engine.logoRecord != -1) {
                        int logo = Engine.logoRecord;
                        // Line heights above 16 use the second logo id and built-in image 70. If
                        // the stored logo cannot be loaded, both ids reset to -1 and Engine.providerReset makes the
                        // next request send field 72.
                        if (i2 > 16) {
                            logo = Engine.largeLogoRecord;
                        }
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            if ((image = Engine.loadNamedRecordImage(logo)) == null) {
                                Engine.largeLogoRecord = -1;
                                Engine.logoRecord = -1;
                                Engine.searchEngine = Engine.defaultSearchEngine();
                                Engine.providerReset = true;
                            }
                        } catch (IOException e2) {
                            e1 = e2;
                            return;
                        }
                    }
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        // Without a stored logo, built-in image 71 is used, or 70 for line heights
                        // above 16.
                        if (image == null) {
                            int i3 = 71;
                            if (i2 > 16) {
                                i3 = 70;
                            }
                            image = Engine.loadRecordImage(i3);
                        }
                    } catch (IOException e2) {
                        e1 = e2;
                        return;
                    }
                    Engine.reservedImages[0] = image;
                }
                Image[] images = Engine.reservedImages;
                try {
                    // Written as built-in image 0 with flag 32. Its row is at least as tall as the
                    // bold line height.
                    code.writeBuiltinImage(0, images[0].getWidth(), Math.max(i2, Engine.reservedImages[0].getHeight()), 32);
                    code.writeNewline();
                    code.writeByte(118);
                    code.writeByte(118);
                    // One search form without an engine id, then, after a frame, one for the
                    // chosen engine with a record 62 in front.
                    code.writeSearchForm(-1, false);
                    code.writeFrame(true, 5, 4);
                    code.writeSearchForm(Engine.searchEngineIndex, true);
                    code.writeByte(118);
                    code.writeByte(86);
                    code.writeMenu(true);
                    if (code.view != null) {
                        int size = code.view.recentPages.size();
                        // At most three recent pages, taken from the front of view.recentPages.
                        int min = Math.min(3, size);
                        if (size > 0) {
                            code.writeByte(118);
                            code.writeByte(118);
                            code.writeByte(118);
                            code.writeHeading(new StringBuffer().append(Engine.getString(17)).append("...").toString(), Engine.objectKey(87));
                            for (int i3 = 0; i3 < min; i3++) {
                                code.writeEntry((Object[]) code.view.recentPages.elementAt(i3), false, 32, true);
                            }
                            code.writeNewline();
                        }
                    }
                    page = code.finishPage();
                } catch (IOException e2) {
                    e1 = e2;
                    return;
                }
            } else {
                Code code;
                l2: {
                    l3: {
                        try {
                            if (id == 114) {
                                page = buildSearchPage();
                                break l1;
                            }
                            // Main menu: five items, each linking to a page id and showing a text
                            // id and a key.
                            if (id == 66) {
                                Code code1 = this;
                                initStyle();
                                code1.writeItem(81, 42, 49, false);
                                code1.writeItem(65, 49, 52, false);
                                code1.writeItem(97, 7, 50, false);
                                code1.writeItem(67, 37, 95, false);
                                code1.writeItem(79, 10, 95, false);
                                page = code1.finishPage();
                                break l1;
                            }
                            if (id == 68) {
                                Code code1 = this;
                                initStyle();
                                // Bookmark actions. i1 is the link under view.anchorItem; on page
                                // 97 writeMenu(false) writes one link per listed bookmark in list
                                // order, so it serves as the bookmark index. i2 is 1 when that
                                // bookmark has flag 2. Items 102 and 100 are disabled with no
                                // selection or flag 2, item 98 at the first or no selection, and
                                // item 99 at the last or no selection.
                                code1.isPaged = true;
                                code1.writeItem(101, 47, 32, false);
                                int i1;
                                int i2 = (i1 = code1.owner.browser.currentPage.findElementIndex(code1.owner.browser.anchorItem)) != -1
                                        && hasFlag(Engine.getBookmark(i1), 2) ? 1 : 0;
                                code1.writeItem(102, 16, 32, i1 == -1 || i2 != 0);
                                code1.writeItem(100, 15, 32, i1 == -1 || i2 != 0);
                                code1.writeItem(98, 31, 32, i1 == 0 || i1 == -1);
                                code1.writeItem(99, 32, 32, Engine.bookmarks != null && i1 == Engine.bookmarks.size() - 1 || i1 == -1);
                                page = code1.finishPage();
                                break l1;
                            }
                            if (id == 67) {
                                Code code1 = this;
                                initStyle();
                                // Item 83 appears only when the browser reports a next item.
                                if (code1.owner.browser.hasNextItem()) {
                                    code1.writeItem(83, 33, 35, false);
                                }
                                // Items 77, 90 and 84 appear only for a remote current page, so
                                // the disabled argument of item 77 is always false here.
                                if (code1.owner.browser != null && code1.owner.browser.currentPage != null
                                        && !code1.owner.browser.currentPage.isLocalOnly()) {
                                    code1.writeItem(77, 48, 54, code1.owner.browser.currentPage.isLocalOnly());
                                    code1.writeItem(90, 8, 55, false);
                                    code1.writeItem(84, 5, 48, false);
                                }
                                code1.writeItem(87, 17, 53, false);
                                code1.writeItem(73, 9, 56, false);
                                code1.writeItem(74, 36, 95, false);
                                page = code1.finishPage();
                                break l1;
                            }
                            if (id == 70) {
                                // Message page: title from owner.messageTitle, then owner.message
                                // written as one run per line, where a run of CR and LF characters
                                // counts as one break.
                                startOutput(false);
                                skipLeadingRow = true;
                                writeColor(Engine.palette[7]);
                                writeRun(owner.messageTitle, 6);
                                writeNewline();
                                writeColor(15132390);
                                // Trimming removes trailing CR and LF, so the skip loop below
                                // always stops on a character inside the string.
                                owner.message = owner.message.trim();
                                int i1 = 0;
                                for (int i2 = 0; i2 < owner.message.length(); i2++) {
                                    if (owner.message.charAt(i2) == '\n' || owner.message.charAt(i2) == '\r') {
                                        writeRun(owner.message.substring(i1, i2), 3);
                                        writeNewline();
                                        for (; owner.message.charAt(i2) == '\n' || owner.message.charAt(i2) == '\r'; i2++) {}
                                        i1 = i2;
                                    }
                                }
                                writeRun(owner.message.substring(i1), 3);
                                // A stored server error is shown once, as a record 94 link whose
                                // target is the message text, and then cleared.
                                if (Engine.errorMessage != null && Engine.errorMessage.length() > 0) {
                                    writeNewline();
                                    writeByte(94);
                                    writeUtf(Engine.errorMessage);
                                    writeRun(Engine.errorMessage, 7);
                                    writeByte(69);
                                    Engine.errorMessage = null;
                                }
                                writeNewline();
                                page = finishPage();
                                break l1;
                            }
                            // Pages from here on are marked internal.
                            isInternal = true;
                            if (id == 89) {
                                page = buildAbout();
                                break l1;
                            }
                            if (id == 88) {
                                Code code1 = this;
                                rightCommand = BrowserCanvas.commands[8];
                                code1.leftCommand = BrowserCanvas.commands[4];
                                String s1;
                                // With a tno parameter this page acts and goes back instead of
                                // rendering. Numbers longer than 2 characters start an SmsSender;
                                // page stays null, so showPage stops the load.
                                if ((s1 = BrowserCanvas.param(code1.getParams(), "tno")) != null) {
                                    if (s1.length() > 2) {
                                        new SmsSender(code1.owner, Engine.convertUrlEncoding(s1, true, false), Engine.getString(103), false).start();
                                    }
                                    code1.view.navigateBack(false);
                                    page = null;
                                    break l1;
                                }
                                // Without the parameter it shows a form that posts back to this
                                // page with a text field named tno.
                                code1.startOutput(false);
                                code1.writePageTitle(Engine.getString(102));
                                code1.writeRun(Engine.getString(104), 0);
                                code1.writeByte(70);
                                code1.writeUtf(Engine.objectKey(88));
                                code1.writeByte(0);
                                code1.writeUtf("");
                                code1.writeNewline();
                                code1.writeRun(new StringBuffer().append(Engine.getString(105)).append(": ").toString(), 2);
                                code1.writeByte(120);
                                code1.writeByte(2);
                                code1.writeUtf("tno");
                                code1.writeUtf("");
                                code1.writeByte(102);
                                code1.writeNewline();
                                page = code1.finishPage();
                                break l1;
                            }
                            // Help page: links to the info and key pages, an optional support
                            // link, an optional feedback link, and the about link.
                            if (id == 74) {
                                code = this;
                                rightCommand = BrowserCanvas.commands[17];
                                code.leftCommand = BrowserCanvas.commands[4];
                                code.clearOnLoad = true;
                                code.startOutput(false);
                                code.writePageTitle(Engine.getString(36));
                                code.writeLinkPair(Engine.objectKey(75), Engine.getString(61));
                                code.writeNewline();
                                code.writeLinkPair(Engine.objectKey(76), Engine.getString(30));
                                code.writeNewline();
                                if (Engine.supportUrl != null && Engine.supportUrl.length() > 0) {
                                    code.writeLinkPair(Engine.supportUrl, Engine.getString(19));
                                    code.writeNewline();
                                }
                                if (Engine.operatorUrl != null && Engine.operatorUrl.length() > 0) {
                                    // With an operator URL, control continues to the feedback
                                    // link, which carries screen size, free memory, device type,
                                    // platform, last remote URL and device model as query values.
                                    break l3;
                                }
                                break l2;
                            }
                            if (id == 75) {
                                Code code1 = this;
                                rightCommand = BrowserCanvas.commands[17];
                                code1.leftCommand = BrowserCanvas.commands[4];
                                code1.startOutput(false);
                                code1.writePageTitle(Engine.getString(61));
                                code1.writeInfoFooter();
                                page = code1.finishPage();
                                break l1;
                            }
                            if (id == 76) {
                                // z1 selects the compact layout used when view is owner.popup.
                                // Each key group is then shown only if owner.e or owner.f is
                                // set.
                                boolean z1 = view == owner.popup;
                                Code code1 = this;
                                localMode = z1;
                                skipFinal = z1;
                                systemFonts = z1;
                                code1.startOutput(false);
                                if (!z1) {
                                    code1.rightCommand = BrowserCanvas.commands[17];
                                    code1.leftCommand = BrowserCanvas.commands[4];
                                    code1.writePageTitle(Engine.getString(30));
                                }
                                if (!z1 || code1.owner.e) {
                                    code1.writeKeyValueRow(35, 49, 42, null, z1);
                                    code1.writeKeyValueRow(35, 50, 7, null, z1);
                                    code1.writeKeyValueRow(35, 51, 60, null, z1);
                                    code1.writeKeyValueRow(35, 52, 49, null, z1);
                                    code1.writeKeyValueRow(35, 53, 17, null, z1);
                                    code1.writeKeyValueRow(35, 54, 48, null, z1);
                                    code1.writeKeyValueRow(35, 55, 8, null, z1);
                                    code1.writeKeyValueRow(35, 56, 9, null, z1);
                                    code1.writeKeyValueRow(35, 48, 5, null, z1);
                                    code1.writeKeyValueRow(35, 35, 33, null, z1);
                                }
                                code1.writeNewline();
                                if (!z1 || code1.owner.f) {
                                    code1.writeKeyValueRow(42, 48, 35, null, z1);
                                    char c = '\0';
                                    // The n-th flagged bookmark gets key character 48 + n, so the
                                    // first shows '1'. A missing or empty title falls back to the
                                    // URL, shortened by Engine.shortenUrl.
                                    for (int i1 = 0; i1 < Engine.bookmarks.size(); i1++) {
                                        Object[] os;
                                        if (hasFlag(os = Engine.getBookmark(i1), 1)) {
                                            String s1 = (String) os[1];
                                            String s2 = (String) os[0];
                                            String s3 = Engine.shortenUrl(s1 != null && s1.length() != 0 ? s1 : s2);
                                            code1.writeKeyValueRow(42, (char) (48 + ++c), 0, s3, z1);
                                        }
                                    }
                                    code1.writeKeyValueRow(42, 42, 59, null, z1);
                                }
                                code1.writeNewline();
                                page = code1.finishPage();
                                break l1;
                            }
                            if (id == 77) {
                                Code code1 = this;
                                rightCommand = BrowserCanvas.commands[17];
                                code1.leftCommand = BrowserCanvas.commands[4];
                                // Info page about view.currentPage, whose fields are read through
                                // os.
                                Code code2 = code1.view.currentPage;
                                Object[] os = code1.view.currentPage.pageFields;
                                code1.startOutput(false);
                                code1.writePageTitle(Engine.getString(48));
                                code1.writeHeading(Engine.getString(119), null);
                                code1.writeLinkPair(new StringBuffer().append("<imgs>").append(code2.getDisplayUrl()).toString(), Engine.getString(118));
                                code1.writeHeading(Engine.getString(73), null);
                                code1.writeLabeled(Engine.getString(87), (String) os[1]);
                                code1.writeLabeled(Engine.getString(82), code2.getDisplayUrl());
                                String s1 = Engine.getString(74);
                                byte[] bs = (byte[]) os[2];
                                String s2 = s1;
                                Code code3 = code1;
                                code1.writeRun(new StringBuffer().append(s2).append(": ").toString(), 1);
                                if (bs != null) {
                                    code3.writeImage(bs, 12, 12, 0);
                                } else {
                                    code3.writeRun("-", 0);
                                }
                                code3.writeNewline();
                                code1.writeLabeled(Engine.getString(75), Engine.formatSize((long) code2.pageSize));
                                // Shown as page number / page count from slots 5 and 6.
                                code1.writeLabeled(Engine.getString(76), new StringBuffer().append(os[5]).append("/").append(os[6]).toString());
                                code1.writeHeading(Engine.getString(77), null);
                                // Security details come from record 38 of that page: slot 7 as a
                                // labelled value, and slot 8 as plain text when non-empty.
                                if (code2.securityLevel > 0) {
                                    code1.writeLabeledFlag(Engine.getString(78), true);
                                    code1.writeLabeled(Engine.getString(53), (String) os[7]);
                                    String s3;
                                    if ((s3 = (String) os[8]).length() != 0) {
                                        code1.writeRun(s3, 0);
                                        code1.writeNewline();
                                    }
                                } else {
                                    code1.writeLabeledFlag(Engine.getString(78), false);
                                }
                                page = code1.finishPage();
                                break l1;
                            }
                            if (id == 97) {
                                page = buildBookmarkPage();
                                break l1;
                            }
                            // Page 90 edits the current page, 101 the page remembered in
                            // view.items by buildBookmarkPage, and 102 the bookmark under the
                            // cursor, or saves the entry when a query is present.
                            if (id == 90) {
                                page = buildEditPage(view.currentPage.pageFields, -1);
                                break l1;
                            }
                            if (id == 101) {
                                Object[] os = null;
                                if (view.currentPage != null && view.items != null) {
                                    os = view.items;
                                }
                                page = buildEditPage(os, -1);
                                break l1;
                            }
                            if (id == 102) {
                                if (getParams() != null) {
                                    page = buildEditPage((Object[]) null, -1);
                                    break l1;
                                }
                                int i1;
                                page = buildEditPage(Engine.getBookmark(i1 = view.currentPage.findElementIndex(view.anchorItem)), i1);
                                break l1;
                            }
                            if (id == 87) {
                                page = buildHistoryPage();
                                break l1;
                            }
                            if (id == 73) {
                                page = buildSettingsPage();
                                break l1;
                            }
                            if (id == 78) {
                                Code code1 = this;
                                // Rebuilds a parser over the saved page bytes. With nothing saved,
                                // page null stops the load.
                                if (owner.savedPage != null) {
                                    page = new Engine(new ByteArrayInputStream(code1.owner.savedPage.getBuffer(), 0,
                                            code1.owner.savedPage.getBuffer().length));
                                    break l1;
                                }
                                page = null;
                                break l1;
                            }
                            // Pages 106 and 103 share one builder and differ only in the flag set
                            // first.
                            if (id == 106) {
                                isLoginRequest = true;
                                page = buildFormPage();
                                break l1;
                            }
                            if (id == 103) {
                                isImageRequest = true;
                                page = buildFormPage();
                                break l1;
                            }
                            if (id == 104) {
                                Code code1 = this;
                                // hasSpecialCommand is also set by record 64 with code 3.
                                hasSpecialCommand = true;
                                code1.rightCommand = BrowserCanvas.commands[5];
                                code1.leftCommand = BrowserCanvas.commands[6];
                                code1.startOutput(false);
                                code1.writePageTitle(Engine.brandName);
                                // pendingText must have at least four characters for this check.
                                if (code1.owner.pendingText.substring(0, 4).equals("tel:")) {
                                    code1.writeRun(Engine.format(81, code1.owner.pendingText.substring(code1.owner.pendingText.indexOf(58) + 1)),
                                            0);
                                } else {
                                    code1.writeRun(Engine.getString(88), 0);
                                }
                                code1.writeNewline();
                                page = code1.finishPage();
                                break l1;
                            }
                            if (id == 105) {
                                Code code1 = this;
                                // SMS page: shows owner.smsText under a heading.
                                smsPage = true;
                                code1.rightCommand = BrowserCanvas.commands[5];
                                code1.leftCommand = BrowserCanvas.commands[6];
                                code1.startOutput(false);
                                code1.writePageTitle("SMS");
                                code1.writeHeading("SMS", null);
                                code1.writeRun(code1.owner.smsText, 0);
                                code1.writeNewline();
                                page = code1.finishPage();
                                break l1;
                            }
                        } catch (IOException e2) {
                            e1 = e2;
                            return;
                        }
                        // Connection page. With Engine.ac set, both softkeys are commands[17] and
                        // only texts 141 and 142 appear; otherwise server mode 3 adds text 136
                        // before texts 139 and 140.
                        if (id == 72) {
                            Code code1 = this;
                            navType = 2;
                            code1.isPaged = true;
                            code1.systemFonts = true;
                            code1.rightCommand = BrowserCanvas.commands[10];
                            code1.leftCommand = Engine.serverSwitch ? BrowserCanvas.commands[11] : BrowserCanvas.commands[13];
                            if (Engine.ac) {
                                Command[] os = BrowserCanvas.commands;
                                try {
                                    code1.rightCommand = os[17];
                                    code1.leftCommand = BrowserCanvas.commands[17];
                                    code1.startOutput(false);
                                    code1.writePageTitle(Engine.brandName);
                                    code1.writeRun(Engine.getString(141), 0);
                                    code1.writeByte(86);
                                    code1.writeRun(Engine.getString(142), 0);
                                } catch (IOException e2) {
                                    e1 = e2;
                                    return;
                                }
                            } else {
                                try {
                                    code1.startOutput(false);
                                    code1.writePageTitle(Engine.getString(67));
                                    if (Engine.serverMode == 3) {
                                        code1.writeRun(Engine.getString(136), 1);
                                        code1.writeByte(86);
                                    }
                                    code1.writeRun(Engine.getString(139), 0);
                                    code1.writeByte(86);
                                    code1.writeByte(86);
                                    code1.writeRun(Engine.getString(140), 12);
                                } catch (IOException e2) {
                                    e1 = e2;
                                    return;
                                }
                            }
                            try {
                                page = code1.finishPage();
                                break l1;
                            } catch (IOException e2) {
                                e1 = e2;
                                return;
                            }
                        }
                        String s1;
                        l4: {
                            Code code1;
                            l5: {
                                int i1;
                                try {
                                    // Page 118 lists the options of view.cachedItem under text 44,
                                    // continuing after these branches.
                                    if (id == 118) {
                                        s1 = Engine.getString(44);
                                        break l4;
                                    }
                                    if (id == 108) {
                                        // Resets both traffic counters, saves them and shows the
                                        // about page with the new values.
                                        Engine.sessionBytes = 0L;
                                        Engine.totalBytes = 0L;
                                        Engine.saveSettings();
                                        page = buildAbout();
                                        break l1;
                                    }
                                    if (id == 117) {
                                        page = buildPhotoPage();
                                        break l1;
                                    }
                                    if (id != 80) {
                                        break l1;
                                    }
                                    code1 = this;
                                    navType = 2;
                                    code1.isPaged = true;
                                    code1.systemFonts = true;
                                    Command[] os = BrowserCanvas.commands;
                                    int i2 = Engine.serverMode - 1;
                                    // Index 17 when Engine.serverMode is 1 and 10 otherwise: (x | -x) >>> 31 is
                                    // 0 only for x == 0.
                                    code1.rightCommand = os[((i2 | -i2) >>> 31) * -7 + 17];
                                    code1.leftCommand = BrowserCanvas.commands[17];
                                    code1.startOutput(false);
                                    code1.writePageTitle(Engine.getString(67));
                                    i1 = -1;
                                    // Mode 1 shows the current server as k/n, for example "2/4"
                                    // for index 1 of four default URLs.
                                    if (Engine.serverMode == 1) {
                                        code1.writeByte(86);
                                        code1.writeRun(Engine.getString(129), 0);
                                        code1.writeNewline();
                                        code1.writeRun(Engine.getString(130), 0);
                                        code1.writeNewline();
                                        code1.writeByte(86);
                                        code1.writeNewline();
                                        code1.writeByte(86);
                                        code1.writeByte(86);
                                        code1.writeRun(Engine.format(131,
                                                new StringBuffer().append("").append(Engine.serverIndex + 1).append("/")
                                                .append(Engine.defaultServerUrls.length).toString()), 12);
                                        break l5;
                                    }
                                } catch (IOException e2) {
                                    e1 = e2;
                                    return;
                                }
                                if (Engine.serverMode == 2) {
                                    // The last index marked 1 in Engine.serverStatus wins.
                                    for (int i2 = 0; i2 < Engine.serverStatus.length; i2++) {
                                        if (Engine.serverStatus[i2] == 1) {
                                            i1 = i2;
                                        }
                                    }
                                    // A working server becomes Engine.serverUrl and an info footer
                                    // is shown. With none, the softkeys change, and an empty or
                                    // missing address falls back to Engine.defaultServerUrls[2].
                                    // Mode 2 then saves settings either way; other modes show only
                                    // the title.
                                    if (i1 > -1) {
                                        String[] ss = Engine.defaultServerUrls;
                                        int i2 = i1;
                                        try {
                                            Engine.serverUrl = ss[i2];
                                            code1.writeByte(86);
                                            code1.writeRun(Engine.getString(132), 1);
                                            code1.writeNewline();
                                            code1.writeByte(86);
                                            code1.writeRun(Engine.getString(133), 0);
                                            code1.writeByte(86);
                                            code1.writeHeading(Engine.getString(61), null);
                                            code1.writeInfoFooter();
                                        } catch (IOException e2) {
                                            e1 = e2;
                                            return;
                                        }
                                    } else {
                                        code1.rightCommand = BrowserCanvas.commands[17];
                                        code1.leftCommand = Engine.serverSwitch ? BrowserCanvas.commands[10] : BrowserCanvas.commands[13];
                                        if (Engine.serverUrl != null) {
                                            String s2 = Engine.serverUrl;
                                            int length;
                                            try {
                                                if (false) {
                                                    throw (IOException) null;
                                                }
                                                length = s2.length();
                                            } catch (IOException e2) {
                                                e1 = e2;
                                                return;
                                            }
                                            if (length == 0) {
                                                Engine.serverUrl = Engine.defaultServerUrls[2];
                                            }
                                        } else {
                                            Engine.serverUrl = Engine.defaultServerUrls[2];
                                        }
                                        try {
                                            code1.writeByte(86);
                                            code1.writeRun(Engine.getString(134), 1);
                                            code1.writeNewline();
                                            code1.writeByte(86);
                                            code1.writeRun(Engine.format(135, Engine.supportUrl), 0);
                                        } catch (IOException e2) {
                                            e1 = e2;
                                            return;
                                        }
                                    }
                                    try {
                                        if (false) {
                                            throw (IOException) null;
                                        }
                                        Engine.saveSettings();
                                    } catch (IOException e2) {
                                        e1 = e2;
                                        return;
                                    }
                                }
                            }
                            try {
                                page = code1.finishPage();
                                break l1;
                            } catch (IOException e2) {
                                e1 = e2;
                                return;
                            }
                        }
                        FormItem element = view.cachedItem;
                        String s2 = s1;
                        Code code1 = this;
                        navType = 2;
                        if (element.multiple) {
                            code1.rightCommand = BrowserCanvas.commands[10];
                        } else {
                            code1.rightCommand = BrowserCanvas.commands[1];
                        }
                        code1.leftCommand = BrowserCanvas.commands[4];
                        code1.focusItem = 0;
                        // focusItem is the first selected option, narrowed to a byte.
                        for (int i1 = 0; i1 < element.valueCount; i1++) {
                            if (element.checked[i1]) {
                                code1.focusItem = (byte) i1;
                                break;
                            }
                        }
                        code1.clearOnLoad = true;
                        code1.inlineMode = true;
                        int i1;
                        try {
                            code1.foreColor = 13421772;
                            code1.backColor = 0;
                            code1.lineSpacing = 4;
                            code1.startOutput(false);
                            code1.writePageTitle(s2);
                            i1 = 0;
                        } catch (IOException e2) {
                            e1 = e2;
                            return;
                        }
                        while (true) {
                            // Stops at valueCount or after option 370, so at most 371 options are
                            // listed.
                            if (i1 >= element.valueCount || i1 > 370) {
                                try {
                                    page = code1.finishPage();
                                    break l1;
                                } catch (IOException e2) {
                                    e1 = e2;
                                    return;
                                }
                            }
                            String s3;
                            String s4;
                            if ((s3 = element.optionLabels[i1]) != null) {
                                int length;
                                try {
                                    if (false) {
                                        throw (IOException) null;
                                    }
                                    length = s3.length();
                                } catch (IOException e2) {
                                    e1 = e2;
                                    return;
                                }
                                if (length != 0) {
                                    s4 = s3;
                                } else {
                                    // Options with a missing or empty label show "-".
                                    s4 = "-";
                                }
                            } else {
                                s4 = "-";
                            }
                            String s5 = s4;
                            if (element.multiple) {
                                try {
                                    // Checkbox record 99: option index, label, value and checked
                                    // byte, then the visible label.
                                    code1.writeByte(99);
                                    code1.writeShortValue((short) i1);
                                    code1.writeUtf(element.optionLabels[i1]);
                                    code1.writeUtf(element.optionValues[i1]);
                                    code1.writeByte(element.checked[i1] ? 1 : 0);
                                    code1.writeRun(s5, 0);
                                    code1.writeNewline();
                                    i1++;
                                } catch (IOException e2) {
                                    e1 = e2;
                                    return;
                                }
                            } else {
                                try {
                                    code1.writeByte(76);
                                    code1.writeUtf(new StringBuffer().append("fcb://").append(element.itemIndex).append("/").append(i1)
                                            .toString());
                                    code1.writeRun(s5, 0);
                                    code1.writeByte(69);
                                    code1.writeNewline();
                                    i1++;
                                } catch (IOException e2) {
                                    e1 = e2;
                                    return;
                                }
                            }
                        }
                    }
                    String s1 = "";
                    int i1 = code.view.historyIndex;
                    // Walks history back from historyIndex to the newest remote URL. s1 stays "" if there
                    // is none.
                    while (i1 >= 0) {
                        Engine page1 = code.view;
                        int i2 = i1;
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            if (Engine.objectIndex(page1.entryAt(i2)) != -1) {
                                i1--;
                                continue;
                            }
                            s1 = code.view.entryAt(i1);
                        } catch (IOException e2) {
                            e1 = e2;
                            return;
                        }
                        break;
                    }
                    try {
                        long l1 = Engine.memoryBudget - Engine.I;
                        StringBuffer buffer;
                        (buffer = new StringBuffer(Engine.operatorUrl)).append("?w=").append(((Displayable) code.owner).getWidth())
                                .append("&h=").append(((Displayable) code.owner).getHeight()).append("&m=").append(l1)
                                .append("&ma=").append(Engine.deviceType).append("&pl=").append(Engine.convertUrlEncoding(Engine.platform, true, true))
                                .append("&url=").append(Engine.convertUrlEncoding(s1, true, true)).append("&mo=")
                                .append(Engine.convertUrlEncoding(new StringBuffer().append("device.model: ")
                                .append(Engine.getProperty("device.model")).toString(), true, true));
                        code.writeLinkPair(buffer.toString(), Engine.getString(79));
                        code.writeNewline();
                    } catch (IOException e2) {
                        e1 = e2;
                        return;
                    }
                }
                try {
                    code.writeLinkPair(Engine.objectKey(89), Engine.getString(2));
                    page = code.finishPage();
                } catch (IOException e2) {
                    e1 = e2;
                    return;
                }
            }
        }
        Engine page1 = page;
        // fromCache was set to true before the builders, so every local page reaches showPage as
        // cached.
        boolean cached = this.fromCache;
        try {
            if (false) {
                throw (IOException) null;
            }
            try {
                // On out-of-memory the page is dropped: state 9, caches and buffers released, load
                // stopped, gc run.
                showPage(page1, cached);
                return;
            } catch (OutOfMemoryError e2) {
                setState(9);
                owner.releaseCaches();
                releaseBuffers();
                stopLoading();
                System.gc();
                return;
            }
        } catch (IOException e2) {
            e1 = e2;
            return;
        }
    }

    /**
     * Settings page. A query means the form was submitted: the values are applied and saved, and
     * null is returned after going back or, on a font change, after reopening the start page; load
     * then passes that null to showPage, which stops this load. Without a query, the form is
     * written, posting back to this page's own key.
     */
    private Engine buildSettingsPage() throws IOException {
        navType = 2;
        rightCommand = BrowserCanvas.commands[7];
        leftCommand = BrowserCanvas.commands[11];
        clearOnLoad = true;
        String s;
        if ((s = getParams()) != null) {
            // "I" present in the query turns image loading on, and its absence turns it off, so an
            // unchecked box counts as off.
            Engine.loadImages = Engine.hasParam(s, "I");
            int i = 0;
            String s1;
            if ((s1 = BrowserCanvas.param(s, "F")) != null) {
                int parseInt;
                // F = 4 sets Engine.defaultFontSize and keeps size 8. The values 0, 8 and 16 are used as given, and
                // anything else becomes 8. For example, F = 16 gives fontSize 16 with defaultFontSize false. Any
                // change triggers a full rebuild at 2065.
                int i1 = (parseInt = Integer.parseInt(s1)) - 4;
                int i2 = (i1 | -i1) >>> 31 ^ 1;
                int i3 = 8;
                if (parseInt == 0 || parseInt == 8 || parseInt == 16) {
                    i3 = parseInt;
                }
                // Only a real change sets i, the flag for the full rebuild below.
                if (Engine.fontSize != i3 || (Engine.defaultFontSize ? 1 : 0) != i2) {
                    i = 1;
                    Engine.fontSize = i3;
                    Engine.defaultFontSize = (i2 & 1) != 0;
                }
            }
            String s2;
            // Switches to the first Engine.defaultServerUrls entry starting with the chosen prefix whose Engine.I_4 result
            // matches the current one.
            if ((s2 = Engine.convertUrlEncoding(BrowserCanvas.param(s, "c"), true, false)) != null && Engine.serverUrl != null && !Engine.serverUrl.startsWith(s2)) {
                boolean z = Engine.I_4(Engine.serverUrl);
                for (int i1 = 0; i1 < Engine.defaultServerUrls.length; i1++) {
                    String s3;
                    if ((s3 = Engine.defaultServerUrls[i1]).startsWith(s2) && z == Engine.I_4(s3)) {
                        Engine.serverUrl = s3;
                        break;
                    }
                }
            }
            Engine.W_2 = Engine.hasParam(s, "2");
            l2: {
                String s3;
                if ((s3 = BrowserCanvas.param(s, "Z")) != null) {
                    int parseInt;
                    int get;
                    int get1;
                    try {
                        parseInt = Integer.parseInt(s3);
                        // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, here of the
                        // calendar from BrowserCanvas.Code(false, false).
                        get = BrowserCanvas.Code(false, false).get(11);
                        get1 = BrowserCanvas.Code(false, false).get(12);
                    } catch (NumberFormatException e1) {
                        // A non-numeric Z leaves both clock offsets unchanged.
                        break l2;
                    }
                    int i1 = get1;
                    // Z counts half hours. Its parity is compared with which half of the current
                    // hour it is. Example at 10:45: Z = 21 gives clockHourOffset 0 and clockMinuteOffset 0; Z = 20 gives clockMinuteOffset
                    // 30 and clockHourOffset -1.
                    Engine.clockHourOffset = (parseInt >> 1) - get;
                    if ((parseInt & 1) == 0 && i1 < 30 || (parseInt & 1) == 1 && i1 >= 30) {
                        Engine.clockMinuteOffset = 0;
                    } else {
                        Engine.clockMinuteOffset = 30;
                        if (i1 >= 30) {
                            Engine.clockHourOffset--;
                        }
                    }
                }
            }
            Engine.highQuality = Engine.hasParam(s, "H");
            Engine.alternateMode = Engine.hasParam(s, "A");
            Engine.b();
            owner.I();
            Engine.Q = Engine.hasParam(s, "l");
            Engine.saveSettings();
            owner.Z();
            // A font change resets scroll, logo and softkeys and rebuilds from Engine.startPage. Other changes
            // only call view.navigateBack(false).
            if (i != 0) {
                owner.releaseCaches();
                view.historyIndex = 0;
                view.lastIndex = 0;
                Engine.reservedImages[0] = null;
                view.currentPage.rightCommand = BrowserCanvas.commands[17];
                view.currentPage.leftCommand = BrowserCanvas.commands[17];
                owner.resetFonts();
                owner.relayout();
                owner.openLink(Engine.startPage);
                return null;
            }
            view.navigateBack(false);
            return null;
        }
        startOutput(false);
        writePageTitle(Engine.getString(9));
        writeHeading(Engine.getString(115), null);
        writeByte(86);
        writeLinkPair("sk:select", new StringBuffer().append(Engine.getString(113)).append("...").toString());
        writeNewline();
        writeByte(86);
        // The form targets objectKey(73), this same page, so submitting it returns here with a
        // query.
        writeByte(70);
        writeUtf(Engine.objectKey(73));
        writeByte(0);
        writeUtf("");
        writeCheckbox("I", 14, Engine.loadImages);
        writeByte(86);
        writeCheckbox("H", 83, Engine.highQuality);
        writeRun(Engine.getString(84), 4);
        writeByte(86);
        writeCheckbox("l", 13, Engine.Q);
        writeByte(86);
        writeCheckbox("A", 112, Engine.alternateMode);
        // One byte per font size option; 255 marks an unavailable size
        int i = 268437508;
        // Option bytes from the low end are 4, 8, 0 and 16 (0x10000804). With Engine.G, the first
        // becomes 0xff, giving 255, 8, 0, 16.
        if (Engine.G) {
            i = 0x10000804 | 0xff;
        }
        // Font sizes 0 and 8 are Font.SIZE_MEDIUM and Font.SIZE_SMALL. When both give the same
        // height, the two upper option bytes become 255, hiding the 0 and 16 options.
        if (Font.getFont(0, 0, 0).getHeight() == Font.getFont(0, 0, 8).getHeight()) {
            i |= 0xffff0000;
        }
        // -63233 is 0xFFFF08FF. With both conditions only the 8 option remains, and the select is
        // left out.
        if (i != -63233) {
            writeByte(86);
            writeRun(new StringBuffer().append(Engine.getString(117)).append(": ").toString(), 0);
            writeByte(62);
            writeByte(115);
            writeUtf("F");
            writeByte(0);
            writeShortValue(4);
            int i1 = 0;
            // One option byte per pass from the low end. 255 skips the option but still advances
            // i1, so text ids stay tied to positions 108..111.
            while (i1 < 4) {
                int i2 = i & 0xff;
                i >>= 8;
                if (i2 == 255) {
                    i1++;
                    continue;
                }
                writeByte(111);
                writeUtf(Engine.getString(108 + i1));
                writeUtf(String.valueOf(i2));
                if (Engine.defaultFontSize) {
                    // With Engine.defaultFontSize only the first option (value 4) is selected. Otherwise the one
                    // whose value equals Engine.fontSize is. (x | -x) >>> 31 ^ 1 is 1 exactly when x is 0.
                    writeByte((i1 | -i1) >>> 31 ^ 1);
                    i1++;
                    continue;
                }
                int i3 = Engine.fontSize - i2;
                writeByte((i3 | -i3) >>> 31 ^ 1);
                i1++;
            }
            writeNewline();
        }
        writeByte(86);
        writeHeading(Engine.getString(52), null);
        writeByte(86);
        writeLinkPair(Engine.objectKey(80), new StringBuffer().append(Engine.getString(67)).append("...").toString());
        // Connection type select, offered only when Engine.J_8 is set, Engine.A is clear and the
        // device type is not 7. The option matching the start of Engine.serverUrl is selected.
        if (Engine.J_8 && !Engine.A && Engine.deviceType != 7) {
            writeByte(86);
            writeRun(new StringBuffer().append(Engine.getString(58)).append(": ").toString(), 0);
            writeByte(62);
            writeByte(115);
            writeUtf("c");
            writeByte(0);
            writeShortValue(2);
            writeByte(111);
            writeUtf("HTTP");
            writeUtf("http");
            writeByte(Engine.serverUrl.startsWith("http") ? 1 : 0);
            writeByte(111);
            writeUtf("Socket");
            writeUtf("socket");
            writeByte(Engine.serverUrl.startsWith("socket") ? 1 : 0);
            writeNewline();
        }
        writeByte(86);
        writeHeading(Engine.getString(116), null);
        writeByte(86);
        writeCheckbox("2", 26, Engine.W_2);
        writeByte(86);
        writeRun(new StringBuffer().append(Engine.getString(85)).append(" ").toString(), 0);
        writeByte(62);
        writeByte(115);
        writeUtf("Z");
        writeByte(0);
        // 48 half-hour options whose values are half-hour counts, read back as Z above.
        writeShortValue(48);
        String s1 = BrowserCanvas.Code(-1, true, null);
        int get = BrowserCanvas.Code(false, false).get(12);
        Calendar calendar = BrowserCanvas.Code(false, false);
        Calendar calendar1 = BrowserCanvas.Code(true, false);
        // Each of the 24 hours gives two options with values 2h and 2h + 1, labelled by
        // BrowserCanvas.Code(h, false, calendar) with the two calendars in an order chosen by
        // whether the current minute is at least 30. The option whose label equals s1 is selected.
        for (int i1 = 0; i1 < 48; i1 += 2) {
            String s2 = BrowserCanvas.Code(i1 >> 1, false, get >= 30 ? calendar1 : calendar);
            writeByte(111);
            writeUtf(s2);
            writeUtf(String.valueOf(i1));
            writeByte(s2.equals(s1) ? 1 : 0);
            String s3 = BrowserCanvas.Code(i1 >> 1, false, get >= 30 ? calendar : calendar1);
            writeByte(111);
            writeUtf(s3);
            writeUtf(String.valueOf(i1 + 1));
            writeByte(s3.equals(s1) ? 1 : 0);
        }
        writeNewline();
        writeByte(102);
        writeNewline();
        return finishPage();
    }

    /**
     * With a query present, saves the submitted entry and returns null. Without one, builds the
     * edit form for entry, where index is its list index or -1 for a new entry.
     */
    private Engine buildEditPage(Object[] entry, int index) throws IOException {
        navType = 2;
        isPaged = true;
        rightCommand = BrowserCanvas.commands[7];
        leftCommand = BrowserCanvas.commands[11];
        String s;
        if ((s = getParams()) != null) {
            String s1 = BrowserCanvas.param(s, "i");
            String s2 = BrowserCanvas.param(s, "t");
            String s3 = BrowserCanvas.param(s, "u");
            // "f" present gives flag value 1, stored as a Byte in entry[3].
            int i1 = Engine.hasParam(s, "f") ? 1 : 0;
            if (s3 != null) {
                String s4;
                if (s2 != null && s2.length() != 0) {
                    s4 = Engine.convertUrlEncoding(s2, true, false);
                } else {
                    // A missing or empty title falls back to text 107.
                    s4 = Engine.getString(107);
                }
                String s5 = Engine.convertUrlEncoding(s3, true, false);
                Object[] os1;
                (os1 = new Object[4])[0] = s5;
                os1[1] = s4;
                // The icon bytes come from Engine.customImageData, set when the form was built,
                // and the field is cleared after use.
                os1[2] = Engine.customImageData;
                os1[3] = new Byte((byte) i1);
                Engine.customImageData = null;
                if (s1 != null) {
                    int parseInt = Integer.parseInt(s1);
                    Object[] os2 = os1;
                    if (Engine.bookmarks != null) {
                        // An index past the end grows the list first and leaves nulls between:
                        // size 3 and index 5 give size 6, with slots 3 and 4 null.
                        if (parseInt + 1 > Engine.bookmarks.size()) {
                            Engine.bookmarks.setSize(parseInt + 1);
                        }
                        Engine.bookmarks.setElementAt(os2, parseInt);
                        Engine.saveBookmarks();
                    }
                } else {
                    Object[] os2 = os1;
                    // A new entry is added only when its URL is not already in the list.
                    if (Engine.bookmarks != null && os2 != null && Engine.findEntryIndex((String) os2[0], Engine.bookmarks, 1) == -1) {
                        Engine.bookmarks.addElement(os2);
                        Engine.saveBookmarks();
                    }
                }
            }
            view.navigateBack(false);
            return null;
        }
        startOutput(false);
        writePageTitle(Engine.getString(86));
        String s1 = entry != null && entry[1] != null ? (String) entry[1] : "";
        String s2 = entry != null && entry[0] != null ? Engine.normalizeUrl((String) entry[0]) : "www.";
        byte[] bs = entry != null && entry[2] != null ? (byte[]) entry[2] : null;
        // The flag checkbox is preset only when editing an existing index, and reads bit 1 of
        // entry[3].
        int i1 = entry != null && entry[3] != null && index != -1 ? hasFlag(entry, 1) ? 1 : 0 : 0;
        writeHeading(Engine.getString(87), null);
        // The form posts to objectKey(101).
        writeByte(70);
        writeUtf(Engine.objectKey(101));
        writeByte(0);
        writeUtf("");
        // A hidden i field carries the index of an existing entry, so saving replaces it in place.
        if (index != -1) {
            writeByte(104);
            writeUtf("i");
            writeUtf(String.valueOf(index));
        }
        writeByte(120);
        writeByte(0);
        writeUtf("t");
        writeUtf(s1);
        // The URL field is editable only when Engine.objectIndex(url) is -1. Otherwise it is sent as a hidden
        // value.
        if (Engine.objectIndex(s2) == -1) {
            writeHeading(Engine.getString(82), null);
            writeByte(120);
            writeByte(0);
        } else {
            writeByte(104);
        }
        writeUtf("u");
        writeUtf(s2);
        writeNewline();
        writeByte(86);
        writeRun(new StringBuffer().append(Engine.getString(89)).append(": ").toString(), 1);
        writeByte(99);
        writeShortValue(0);
        writeUtf("f");
        writeUtf("1");
        writeByte(i1);
        writeByte(102);
        writeNewline();
        // The hint with text 25 appears only on devices without pointer events.
        if (!((Canvas) owner).hasPointerEvents()) {
            writeByte(86);
            writeRun(Engine.getString(25), 4);
            writeNewline();
        }
        writeByte(86);
        // The entry's icon bytes travel through Engine.customImageData to the save at 2214, which clears it.
        Engine.customImageData = bs;
        return finishPage();
    }

    /**
     * Records the load state and notifies view. States set here: 12, 1, 2 and 3 during the
     * request; 5, 6 and 8 while parsing; 9 out of memory; 10 cancelled. States 10, 8, 6 and 9
     * clear Engine.startPageLoading when the previous URL is Engine.startPage.
     */
    private void setState(int newState) {
        if (getRequestedUrl() != null && getRequestedUrl().equals(Engine.startPage) && (newState == 10 || newState == 8 || newState == 6 || newState == 9)) {
            Engine.startPageLoading = false;
        }
        state = newState;
        if (view != null) {
            view.onPageChanged(this);
        }
    }

    /**
     * Upload bytes in slot 13, or null. fetch either stashes them in Engine.f_5 or appends them to
     * the request body.
     */
    public final byte[] getPageBytes() {
        return (byte[]) pageFields[13];
    }

    /**
     * entry[3] must be a Byte. A String or null there fails the cast or the unboxing. Tests whether
     * any of the bits in flag are set.
     */
    public static boolean hasFlag(Object[] entry, int flag) {
        if ((((Byte) entry[3]).byteValue() & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Cancels once: sets cancelled and moves to state 10, and later calls do nothing. fetch and
     * processElements check cancelled between their steps and stop.
     */
    public final void stopLoading() {
        if (!cancelled) {
            cancelled = true;
            setState(10);
            if (state == 2 || state == 1 || state == 3) {
                notifyDone();
            }
        }
    }

    /**
     * Returns 4375 in states 3 and 5, the page's barOffset value in state 6, and 0 otherwise.
     */
    public final int getProgressTotal() {
        if (state != 3 && state != 5) {
            if (state == 6) {
                return pageSize;
            }
            return 0;
        }
        return 4375;
    }

    /**
     * The server-reported URL when present, otherwise the requested one, normalized.
     */
    private String getDisplayUrl() {
        return Engine.normalizeUrl(pageUrl != null && pageUrl.length() > 0 ? pageUrl : getRawUrl());
    }

    /**
     * Thread body for remote pages. Fetches the page with the computed retry count and shows it. A
     * failure becomes a message chosen by errorCode and stops the load, and a cancelled load ends
     * in state 10.
     */
    public final void run() {
        try {
            if (cancelled) {
                if (cancelled) {
                    setState(10);
                }
                return;
            }
            l1: {
                Throwable e1;
                l2: {
                    try {
                        String s = getRawUrl();
                        if (!Engine.O) {
                            navType = 2;
                        }
                        // Selects the full request path for this load.
                        Engine.skipSession = false;
                        String s1 = Engine.serverUrl;
                        int i = 0;
                        // One retry for socket targets, and one more when Engine.retry is set, so a fetch
                        // tries at most three times.
                        if (Engine.serverUrl.startsWith("socket")) {
                            i++;
                        }
                        if (Engine.retry) {
                            i++;
                        }
                        // The same count serves as retries and as the follow-up budget. For a
                        // socket server with Engine.retry set, both are 2.
                        showPage(fetch(s, i, i, true, s1), false);
                        break l1;
                    } catch (Exception e2) {
                        if (!cancelled) {
                            Code code = this;
                            try {
                                // Error suffix "(error: errorCode.responseCode.n)", where n is the index of ':' in
                                // Engine.serverUrl. For example, errorCode 3, status 200 and an address starting
                                // "http:" give "(error: 3.200.4)".
                                String s = new StringBuffer().append("(error: ").append(code.errorCode).append(".")
                                        .append(code.responseCode).append(".").append(Engine.serverUrl.indexOf(":")).append(")").toString();
                                switch (errorCode) {
                                    case 0:
                                        // Category 0 shows its message only for Engine.sessionError, the
                                        // failure thrown when no follow-up request is allowed.
                                        if (e2 == Engine.sessionError) {
                                            owner.showMessage(Engine.getString(143));
                                        }
                                        break;
                                    // Category 1 shows text 39, 2 adds the error suffix to text
                                    // 64, 8 shows nothing and 19 shows text 34.
                                    case 1:
                                        owner.showMessage(Engine.getString(39));
                                        break;
                                    case 2:
                                        owner.showMessage(new StringBuffer().append(Engine.getString(64)).append(" ").append(s).toString());
                                        break;
                                    case 8:
                                        break;
                                    case 18:
                                        Engine.resetKeys();
                                        Engine.startThread(new Task(owner, 9));
                                        break;
                                    case 19:
                                        owner.showMessage(Engine.getString(34));
                                        break;
                                    // All other categories, such as 3, 5, 7 and 9, show text 100
                                    // formatted with "text 37 > text 9", text 9 being the settings
                                    // page title, plus the suffix.
                                    default:
                                        owner.showMessage(new StringBuffer()
                                                .append(Engine.format(100,
                                                new StringBuffer().append(Engine.getString(37)).append(" > ").append(Engine.getString(9))
                                                .toString())).append(" ").append(s).toString());
                                        break;
                                }
                                // The load is stopped after any message.
                                stopLoading();
                            } catch (Throwable e3) {
                                e1 = e3;
                                break l2;
                            }
                        }
                        if (cancelled) {
                            setState(10);
                            return;
                        }
                        return;
                    } catch (Throwable e2) {
                        // Non-Exception throwables (errors) cancel the load. Out of memory also
                        // moves to state 9 and asks owner to free memory before repainting.
                        try {
                            stopLoading();
                            if (e2 instanceof OutOfMemoryError) {
                                setState(9);
                                owner.reduceMemory(1);
                            }
                            ((Canvas) owner).repaint();
                        } catch (Throwable e3) {
                            e1 = e3;
                            break l2;
                        }
                        if (cancelled) {
                            setState(10);
                            return;
                        }
                        return;
                    }
                }
                if (cancelled) {
                    setState(10);
                }
                throw e1;
            }
            if (cancelled) {
                setState(10);
                return;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Parses page into the layout buffers and hands it to view unless cancelled. A null page
     * cancels. Resources are released on every path.
     */
    private void showPage(Engine page, boolean cached) {
        this.fromCache = cached;
        Throwable e1;
        l1: {
            if (page == null) {
                try {
                    stopLoading();
                } catch (Throwable e2) {
                    e1 = e2;
                    break l1;
                }
                notifyDone();
                return;
            }
            try {
                processElements(page);
            } catch (Throwable e2) {
                e1 = e2;
                break l1;
            }
            if (cancelled) {
                notifyDone();
                return;
            }
            Engine page1 = view;
            try {
                // view.handleNavigation() runs only for a fully parsed page that was not
                // cancelled.
                page1.handleNavigation();
            } catch (Throwable e2) {
                e1 = e2;
                break l1;
            }
            notifyDone();
            return;
        }
        Throwable e2 = e1;
        try {
            if (e1 instanceof OutOfMemoryError) {
                System.gc();
                throw (OutOfMemoryError) e2;
            }
            // An IOException whose message contains "SymbianOS" shows text 63 and fetches again on
            // this thread by calling run().
            if (e2 instanceof IOException && e2.getMessage() != null && e2.getMessage().indexOf("SymbianOS") != -1) {
                owner.showMessage(Engine.getString(63));
                run();
            } else {
                owner.showMessage(Engine.getString(63));
                stopLoading();
            }
        } finally {
            // notifyDone() runs on every failure path, including the rethrown out-of-memory error.
            notifyDone();
        }
    }

    /**
     * Photo page. It creates the camera view once. Without a snapshot and with
     * BrowserCanvas.photoItem set, it starts the camera; otherwise it shows the snapshot with its
     * size. A failed camera start releases the camera, goes back, shows the message and returns
     * null.
     */
    private Engine buildPhotoPage() throws IOException {
        navType = 2;
        owner.redirected = true;
        rightCommand = BrowserCanvas.commands[10];
        leftCommand = BrowserCanvas.commands[11];
        startOutput(false);
        if (owner.camera == null) {
            owner.camera = new CameraCanvas(owner, new FormItem(85, "photo", "", "pu:", 0, 0, 0));
        }
        if (owner.camera.snapshot == null && BrowserCanvas.photoItem != null) {
            writePageTitle(Engine.getString(125));
            Canvas canvas = owner;
            try {
                canvas.repaint();
                owner.camera.start();
            } catch (Exception e1) {
                owner.camera.release();
                owner.camera = null;
                view.navigateBack(false);
                owner.showMessage(e1.getMessage());
                return null;
            }
        } else {
            writePageTitle(Engine.getString(126));
            if (Engine.reservedImages[2] == null && Engine.photoTask == null) {
                // A snapshot whose first byte is not -119 goes to Task 23 and a wait text is
                // shown. Otherwise it is decoded into Engine.reservedImages[2].
                if (owner.camera.snapshot == null || owner.camera.snapshot[0] != -119) {
                    Engine.photoTask = new Task(owner, 23);
                    Engine.startThread(Engine.photoTask);
                    writeByte(86);
                    writeRun(Engine.getString(128), 0);
                    return finishPage();
                }
                Image[] images = Engine.reservedImages;
                byte[] bs = owner.camera.snapshot;
                byte[] bs1 = owner.camera.snapshot;
                try {
                    // A decode failure leaves the slot null, and text 127 is shown in brackets
                    // instead.
                    images[2] = Image.createImage(bs, 0, bs1.length);
                } catch (Exception e1) {}
            }
            if (Engine.reservedImages[2] != null) {
                writeBuiltinImage(2, Engine.reservedImages[2].getWidth(), Engine.reservedImages[2].getHeight(), 1);
            } else {
                writeByte(86);
                writeRun(new StringBuffer().append("[").append(Engine.getString(127)).append("]").toString(), 12);
                writeByte(86);
            }
            writeRun(new StringBuffer().append(Engine.formatSize((long) owner.camera.snapshot.length))
                    .append(owner.camera.Code_3 != 0
                    ? new StringBuffer().append(", ").append(owner.camera.Code_3).append("x").append(owner.camera.I)
                    .toString() : "").toString(), 12);
            writeNewline();
            Engine.photoTask = null;
        }
        writeNewline();
        return finishPage();
    }

    /**
     * Appends a link at the given byte offset. Start and end rows begin as the current row. All four
     * tables grow together by 10 slots so they keep the same length.
     */
    private void addElement(int offset) {
        if (linkCount >= elementOffsets.length) {
            elementOffsets = Engine.grow(elementOffsets, elementOffsets.length + 10);
            elementLines = Engine.grow(elementLines, elementLines.length + 10);
            elementLinesEnd = Engine.grow(elementLinesEnd, elementLinesEnd.length + 10);
            elementEnds = Engine.grow(elementEnds, elementEnds.length + 10);
        }
        elementOffsets[linkCount] = offset;
        elementLines[linkCount] = lineCount;
        elementLinesEnd[linkCount] = lineCount;
        lastLink = linkCount;
        linkCount = (short) (linkCount + 1);
    }

    /**
     * Resolves an image id in one of three ranges. Ids of 32764 and above index Engine.reservedImages (built-in
     * images written by writeBuiltinImage(int, int, int, int)). Ids 32664..32763 name an entry of the icon
     * cache through Engine.iconNames. Ids 0..imageCapacity-1 are page images decoded on demand from pageBytes. Anything
     * else gives null. lastImage is always updated, which steers eviction in clearImageCacheSlots().
     */
    public final Image getImage(int id) {
        lastImage = id;
        if (id >= 32764) {
            return Engine.reservedImages[id - 32764];
        }
        if (id >= 32664) {
            String s = Engine.iconNames[id - 32664];
            return (Image) Engine.iconCache.get(s);
        }
        if (id >= 0 && id < imageCapacity) {
            if (images == null) {
                images = new Image[imageCapacity];
            }
            if (images[id] != null) {
                return images[id];
            }
            int[] offsets = this.imageOffsets;
            try {
                // The image record written in processStream(Engine) is byte 73, three shorts and a flag byte: 8
                // bytes in all. The int byte count therefore sits at offset + 8 and the image data
                // starts at offset + 12.
                int i1 = offsets[id] + 1 + 7;
                int i2 = Engine.readInt(pageBytes, i1);
                int i3;
                // A negative start, a count below 1, or data reaching the end of pageBytes makes the
                // image unavailable instead of reading past the buffer.
                if ((i3 = this.imageOffsets[id] + 1 + 7 + 4) < 0 || i2 < 1 || i3 + i2 >= pageBytes.length) {
                    return null;
                }
                images[id] = Task.createImage(pageBytes, i3, i2);
                // On a failed or zero-height decode, all decoded images are dropped, owner is
                // asked to release its data, and decoding is retried. If that also fails,
                // owner.releaseCaches() runs before one last attempt.
                if (images[id] == null || images[id].getHeight() == 0) {
                    owner.purgeImages(null, true);
                    images = new Image[imageCapacity];
                    System.gc();
                    images[id] = Task.createImage(pageBytes, i3, i2);
                    if (images[id] == null || images[id].getHeight() == 0) {
                        owner.releaseCaches();
                        images[id] = Task.createImage(pageBytes, i3, i2);
                    }
                }
            } catch (Throwable e1) {
                // Out of memory evicts half the decoded images via clearImageCacheSlots() and asks owner to free
                // memory. Any other failure just yields null for this image.
                if (e1 instanceof OutOfMemoryError) {
                    clearImageCacheSlots();
                    owner.purgeImages(this, true);
                    owner.freeCache(5);
                }
                return null;
            }
            return images[id];
        }
        return null;
    }

    /**
     * Bookmark list. Unless preloading, it remembers the current remote page's fields in
     * view.items for page 101 and sets its softkeys.
     */
    private Engine buildBookmarkPage() throws IOException {
        if (!preloading) {
            lineSpacing = 1;
            clearOnLoad = true;
            if (view.currentPage != null && !view.currentPage.isLocalOnly()) {
                view.items = view.currentPage.pageFields;
            } else {
                view.items = null;
            }
            rightCommand = BrowserCanvas.commands[2];
            leftCommand = BrowserCanvas.commands[4];
        }
        startOutput(false);
        writePageTitle(Engine.getString(7));
        writeMenu(false);
        return finishPage();
    }

    /**
     * Each field is the key as one char, '=', the value and a '\0' terminator. For example,
     * writeField(90, "1") appends "Z=1\0". Null or empty values add nothing, so a missing field is
     * omitted rather than sent empty.
     */
    private void writeField(int key, String value) {
        if (value != null && value.length() != 0) {
            if (requestFields == null) {
                requestFields = new StringBuffer();
            }
            requestFields.append((char) key).append('=').append(value).append('\0');
            return;
        }
    }

    /**
     * URL in slot 0. processElements replaces it with a URL reported by the server.
     */
    public final String getRawUrl() {
        return (String) pageFields[0];
    }

    /**
     * Slot 4: the URL before a server-reported replacement, or pageUrl after record 42. setState
     * compares it with Engine.startPage.
     */
    public final String getRequestedUrl() {
        return (String) pageFields[4];
    }

    private void writeSearchForm(int i, boolean z) throws IOException {
        writeByte(70);
        writeUtf(new StringBuffer().append("search:///").append(i).toString());
        writeByte(0);
        writeUtf("");
        if (z) {
            writeByte(62);
        }
        writeByte(120);
        writeByte(0);
        writeUtf("q");
        writeUtf("");
        if (i != -1) {
            writeByte(37);
            writeUtf("q");
            writeUtf("");
        }
        writeByte(102);
    }

    /**
     * Labelled value showing text 11 for true and text 12 for false.
     */
    private void writeLabeledFlag(String label, boolean value) throws IOException {
        writeLabeled(label, value ? Engine.getString(11) : Engine.getString(12));
    }

    /**
     * Query in slot 3. It is cleared when the server reports a URL.
     */
    public final String getParams() {
        return (String) pageFields[3];
    }

    /**
     * Title from slot 1. For multi-page documents " (n/m)" is added from slots 5 and 6, for
     * example "News (2/5)".
     */
    public final String getTitle() {
        String s = (String) pageFields[1];
        if (pageFields[6] != null && ((Short) pageFields[6]).shortValue() > 1 && pageFields[1] != null) {
            return new StringBuffer().append(s).append(" (").append(pageFields[5]).append("/").append(pageFields[6])
                    .append(")").toString();
        }
        return s;
    }

    /**
     * Passes the response stream, the inflating stream and the connection, any of which may be
     * null, to a Task 20 started through Engine.startThread. fetch calls it before each retry and
     * before its early null returns, and showPage calls it once parsing ends.
     */
    public final void notifyDone() {
        Task task;
        (task = new Task(owner, 20)).arguments.addElement(responseStream);
        task.arguments.addElement(pageResponse);
        task.arguments.addElement(httpConnection);
        Engine.startThread(task);
    }

    /**
     * True only for remote pages while Engine.O is set.
     */
    public final boolean canGoBack() {
        if (!isLocalOnly() && Engine.O) {
            return true;
        }
        return false;
    }

    /**
     * Bit 2 selects bold unless Engine.noBold is set. 0x10 centres and 0x20 right-aligns. 64 is
     * Font.FACE_PROPORTIONAL, and the size comes from Engine.fontSize (0, 8 or 16).
     */
    private void initFont(int flags, int color, int slot) {
        fontColors[slot] = color;
        int i3 = 0;
        if ((flags & 2) != 0 && !Engine.noBold) {
            i3 = 1;
        }
        fontAlign[slot] = 0;
        if ((flags & 0x10) != 0) {
            fontAlign[slot] = 1;
        } else if ((flags & 0x20) != 0) {
            fontAlign[slot] = 2;
        }
        fonts[slot] = Font.getFont(64, i3, Engine.fontSize);
    }

    /**
     * With z, shows the key i1 and text s cut to the space left after the key. Otherwise shows "i,
     * i1: s". A non-zero i2 replaces s with Engine.getString(i2).
     */
    private void writeKeyValueRow(int i, int i1, int i2, String s, boolean z) throws IOException {
        if (i2 != 0) {
            s = Engine.getString(i2);
        }
        if (z) {
            writeRun(new StringBuffer().append((char) i1).append(" ").toString(), 10);
        } else {
            writeRun(new StringBuffer().append((char) i).append(", ").append((char) i1).append(": ").toString(), 3);
        }
        writeRun(z ? Engine.truncate(fonts[9 + fontBase], s,
                view.availableWidth - Engine.scrollbarWidth - view.rightMargin - view.margin
                - fonts[10 + fontBase].stringWidth(new StringBuffer().append((char) i1).append(" ").toString()), systemFonts, null)
                : s, (z ? 1 : 0) * 9);
        writeNewline();
    }

    /**
     * False only for a remote page: fromCache clear, neither pageUrl nor the URL recognised by Engine.objectIndex, no
     * listed prefix on the current or previous URL, and a page number other than -1.
     */
    public final boolean isLocalOnly() {
        String s = Engine.normalizeUrl(getRawUrl());
        String s1 = getRequestedUrl();
        String s2 = s == null ? "" : s;
        String s3 = s1 == null ? "" : s1;
        if (!fromCache && Engine.objectIndex(pageUrl) == -1 && Engine.objectIndex(s2) == -1 && !s2.startsWith("se:") && !s2.startsWith("sk:")
                && !s2.startsWith("<imgs>") && !s2.startsWith("eula:") && !s2.startsWith("pu:")
                && !s2.startsWith("feed:") && !s3.startsWith("se:") && !s3.startsWith("sk:") && !s3.startsWith("<imgs>")
                && !s3.startsWith("eula:") && !s3.startsWith("pu:") && !s3.startsWith("feed:")
                && (pageFields == null || pageFields[5] == null || ((Short) pageFields[5]).shortValue() != -1)) {
            return false;
        }
        return true;
    }

    /**
     * open writes a form start (70, URL, low byte of formId) when a form is pending. Otherwise the
     * end record 102 is written only if a form is open, which is then forgotten, so a stray end
     * writes nothing.
     */
    private void writeForm(boolean open) throws IOException {
        if (open && formUrl != null) {
            out.write(70);
            out.writeUTF(formUrl);
            out.write(formId);
            return;
        }
        if (!open && formUrl != null) {
            out.write(102);
            formUrl = null;
        }
    }

    /**
     * height and width are the content's size. Anything over 38 in either dimension is isolated: the row
     * is ended before it, and the caller ends it again after.
     */
    private boolean wrapIfNeeded(int height, int width) throws IOException {
        boolean z = height > 38 || width > 38;
        if (xPos + width > lineLimit || z) {
            newLine();
        }
        return z;
    }

    /**
     * In states 3 and 5, progress moves a fifth of the way to minProgress, plus 4, capped at 1000, and 250
     * is added. Example: progress 0, minProgress 500 gives 104 and returns 354. State 6 returns the byte
     * count of the response stream.
     */
    public final int getProgress() {
        if (state != 3 && state != 5) {
            if (state == 6) {
                Code code = this;
                if (responseStream instanceof RelayStream) {
                    return ((RelayStream) code.responseStream).readCount;
                }
                if (code.pageResponse != null) {
                    return code.pageResponse.pending;
                }
                return 0;
            }
            return 0;
        }
        if (progress < minProgress) {
            progress += (minProgress - progress) / 5;
        }
        if (progress < 1000) {
            progress += 4;
        }
        return Math.min(progress, 1000) + 250;
    }

    /**
     * Record 68 with a 4-byte colour. processStream stores it as currentColor, which every new row
     * repeats.
     */
    private void writeColor(int color) throws IOException {
        out.write(68);
        out.writeInt(color);
    }

    /**
     * Heading: blank row, new row, then the text, either as a link in font 8 after key byte 160
     * when url is given, or in font 1. A sunken frame with two spacers after it follows.
     */
    private void writeHeading(String s, String url) throws IOException {
        writeByte(86);
        writeNewline();
        if (url != null) {
            writeByte(160);
            writeByte(76);
            writeUtf(url);
            writeRun(s, 8);
            writeByte(69);
        } else {
            writeRun(s, 1);
        }
        writeFrame(false, 0, 2);
    }

    /**
     * Checkbox record 99 with index 0, the field name, value "1" and the checked byte, followed by
     * its label and a row break.
     */
    private void writeCheckbox(String name, int textId, boolean checked) throws IOException {
        writeByte(99);
        writeShortValue(0);
        writeUtf(name);
        writeUtf("1");
        writeByte(checked ? 1 : 0);
        writeRun(Engine.getString(textId), 0);
        writeNewline();
    }

    /**
     * Starts a new locally built page. write(285) keeps only the low 8 bits, so the first byte is
     * 29. With compact, fixed counts are used; otherwise page 97 sizes the first and fourth counts from
     * Engine.bookmarks and page 73 raises the third to 25.
     */
    private void startOutput(boolean compact) throws IOException {
        pageBuffer = new ExposedByteStream(Engine.identity(6000));
        out = new DataOutputStream(pageBuffer);
        out.write(285);
        out.write(51);
        out.writeInt(10000);
        out.writeInt(3000);
        if (compact) {
            out.writeShort(30);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(20);
            out.writeShort(3000);
            out.writeInt(15000);
            out.writeShort(20);
        } else {
            int i = 30;
            int i1 = 20;
            if (Engine.objectIndex(getRawUrl()) == 97 && Engine.bookmarks != null) {
                i = Engine.bookmarks.size();
            }
            if (Engine.objectIndex(getRawUrl()) == 73) {
                i1 = 25;
            }
            out.writeShort(i);
            out.writeShort(5);
            out.writeShort(i1);
            out.writeShort(i);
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
     * Inline image record 73: width, height, byte length, 0, flags, then the image bytes.
     */
    private void writeImage(byte[] data, int width, int height, int flags) throws IOException {
        out.write(73);
        out.writeShort(width);
        out.writeShort(height);
        out.writeShort(data.length);
        out.writeShort(0);
        out.writeByte(flags);
        out.write(data);
    }

    private void writeRun(String s, int font) throws IOException {
        if (s == null) {
            s = "";
        }
        // Long text is written in chunks of 512 characters
        for (; s.length() > 512; s = s.substring(512)) {
            writeRun(s.substring(0, 512), font);
        }
        // Text record: 89 with the font slot offset by fontBase, then 84 and the text as UTF. A
        // 512-character chunk needs at most 1536 encoded bytes, well below the 65535-byte limit of
        // writeUTF.
        out.write(89);
        out.write(font + fontBase);
        out.write(84);
        out.writeUTF(s);
    }

    private void writeInfoFooter() throws IOException {
        writeRun(new StringBuffer().append(Engine.getString(68)).append(" ").append(Engine.getString(69)).toString(), 0);
        writeByte(86);
        writeRun(Engine.getString(55), 0);
        writeByte(86);
        writeRun(Engine.format(66, Engine.supportUrl), 0);
    }

    /**
     * Record 43 flags the following record 84, the same marker processStream writes for
     * highlighted records, and processElements stores a flagged 84 as the title in pageFields[1]
     * instead of laying it out.
     */
    private void writePageTitle(String s) throws IOException {
        writeByte(43);
        out.write(84);
        out.writeUTF(s);
    }

    /**
     * Built-in image record: 75, width, height, 32764 + id, flag byte. getImage(int) maps the id back
     * to Engine.reservedImages[id].
     */
    private void writeBuiltinImage(int id, int width, int height, int flags) throws IOException {
        out.write(75);
        out.writeShort(width);
        out.writeShort(height);
        out.writeShort(32764 + id);
        out.writeByte(flags);
    }

    /**
     * Form page for image or login requests: title and heading chosen by flag, no fields.
     */
    private Engine buildFormPage() throws IOException {
        navType = 2;
        rightCommand = BrowserCanvas.commands[5];
        leftCommand = BrowserCanvas.commands[6];
        startOutput(false);
        if (isImageRequest) {
            writePageTitle(Engine.getString(56));
            writeHeading(Engine.getString(57), null);
        } else if (isLoginRequest) {
            writePageTitle(Engine.getString(27));
            writeHeading(Engine.getString(28), null);
        }
        writeNewline();
        return finishPage();
    }

    private void writeLabeled(String label, String value) throws IOException {
        writeRun(new StringBuffer().append(label).append(": ").toString(), 1);
        writeRun(value, 0);
        writeNewline();
    }

    private void writeByte(int i) throws IOException {
        out.write(i);
    }

    private void writeShortValue(int i) throws IOException {
        out.writeShort(i);
    }

    private void writeLinkPair(String url, String text) throws IOException {
        writeByte(76);
        writeUtf(url);
        writeRun(text, 7);
        writeByte(69);
    }

    private void writeUtf(String s) throws IOException {
        out.writeUTF(s);
    }

    private void writeNewline() throws IOException {
        writeByte(66);
    }

    /**
     * Ends the stream with record 81 and returns a parser over the bytes written so far, up to
     * size() rather than the whole buffer.
     */
    private Engine finishPage() throws IOException {
        writeByte(81);
        return new Engine(new ByteArrayInputStream(pageBuffer.getBuffer(), 0, pageBuffer.size()));
    }

    /**
     * Row of the first anchor named name. Returns -1 when the name is absent or empty, or before
     * the anchor tables exist.
     */
    public final int findAnchorLine(String name) {
        int i = -1;
        if (name != null && name.length() > 0 && names != null && anchorLines != null) {
            for (int i1 = 0; i1 < names.length; i1++) {
                if (name.equals(names[i1])) {
                    return anchorLines[i1];
                }
            }
            return i;
        }
        return i;
    }

    /**
     * iconData must hold at least 576 bytes, 4 per pixel. Each of the 12 rows blends with one
     * owner.Code_6 entry, starting (topMargin - 12) >> 1 in. On failure pageIcon stays null, so the next
     * call tries again.
     */
    public final Image getPageIcon() {
        if (pageIcon == null && iconData != null) {
            Image image;
            try {
                // 12x12 icon blended from the stored mask and the theme colours
                int[] is = new int[144];
                int i = 0;
                int i1 = owner.topMargin - 12 >> 1;
                int i2 = 0;
                while (i2 < 144) {
                    int i3 = owner.Code_6[i1 + i2 / 12];
                    is[i2] = Engine.blend(iconData[i] & 0xff, iconData[i + 1] & 0xff, i3 >> 16 & 0xff) << 16
                            | Engine.blend(iconData[i] & 0xff, iconData[i + 2] & 0xff, i3 >> 8 & 0xff) << 8
                            | Engine.blend(iconData[i] & 0xff, iconData[i + 3] & 0xff, i3 & 0xff);
                    i2++;
                    i += 4;
                }
                image = Image.createRGBImage(is, 12, 12, false);
            } catch (Throwable e1) {
                return pageIcon;
            }
            pageIcon = image;
        }
        return pageIcon;
    }

    /**
     * Spacer record 122 with a 2-byte width, which processStream adds to xPos.
     */
    private void writeSpace(int width) throws IOException {
        writeByte(122);
        out.writeShort(width);
    }

    /**
     * Writes one list entry as a row: spacer, icon, spacer, key byte, link with the truncated
     * title, link end and row break. Entries with a null URL or title write nothing. markVisited
     * uses font 8 when owner.findOpenPage finds the URL, and withPages adds " (n/m)" for
     * multi-page entries.
     */
    private void writeEntry(Object[] entry, boolean markVisited, int key, boolean withPages) throws IOException {
        String s = (String) entry[0];
        String s1 = (String) entry[1];
        if (s != null && s1 != null) {
            if (withPages && entry[5] != null && ((Short) entry[5]).shortValue() > 1) {
                s1 = new StringBuffer().append(s1).append(" (").append(entry[5]).append("/").append(entry[6]).append(")")
                        .toString();
            }
            writeSpace(1);
            writeIcon(s, (byte[]) entry[2]);
            writeSpace(4);
            int i1 = 7;
            if (markVisited && owner.findOpenPage(s, s) != null) {
                i1 = 8;
            }
            // key + 192 is written before the link. For example, 32 becomes 224 and '1' (49) becomes
            // 241.
            writeByte(key + 128 + 64);
            writeByte(76);
            writeUtf(s);
            // The title is cut to lineLimit - 28, leaving room for the 12-wide icon and the spacers. An
            // empty title shows the URL.
            writeRun(Engine.truncate(fonts[i1 + fontBase], Engine.shortenUrl(s1.length() == 0 ? s : s1), lineLimit - 12 - 12 - 4, false, null), i1);
            writeByte(69);
            writeNewline();
            return;
        }
    }

    /**
     * Lists the bookmarks. On the start page a heading and a feed entry with key 48 come first,
     * and only entries with flag 1 are listed; elsewhere every entry is.
     */
    private void writeMenu(boolean startPage) throws IOException {
        if (startPage) {
            writeHeading(new StringBuffer().append(Engine.getString(7)).append("...").toString(), Engine.objectKey(97));
        }
        writeNewline();
        int i = 0;
        if (startPage) {
            // The current time makes the feed URL differ on every build.
            Engine.resources[0] = new StringBuffer().append("feed:start//").append(System.currentTimeMillis()).toString();
            Engine.resources[1] = Engine.getString(35);
            writeEntry(Engine.resources, false, 48, false);
        }
        for (int i1 = 0; i1 < Engine.bookmarks.size(); i1++) {
            Object[] os;
            boolean z1 = hasFlag(os = Engine.getBookmark(i1), 1);
            // With startPage, only flagged entries are listed, and the first nine get keys '1'..'9'.
            // Unflagged entries and later ones get 32.
            if (!startPage || startPage && z1) {
                writeEntry(os, false, z1 && i < 9 ? (int) (char) (49 + i) : 32, false);
                if (z1) {
                    i++;
                }
            }
        }
    }

    /**
     * A true disabled writes the item without a link, in font slot 5 instead of 2. key + 128 is written
     * first, so 49 becomes 177.
     */
    private void writeItem(int pageId, int textId, int key, boolean disabled) throws IOException {
        writeByte(key + 128);
        if (!disabled) {
            String g1;
            if (pageId == 65) {
                g1 = Engine.startPage;
            } else {
                g1 = Engine.objectKey(pageId);
            }
            writeByte(76);
            writeUtf(g1);
        }
        writeRun(Engine.getString(textId), (disabled ? 1 : 0) * 3 + 2);
        if (pageId == 67) {
            writeImage(Engine.readResource(3), 4, 7, 20);
            writeImage(Engine.readResource(4), 4, 7, 24);
        }
        if (!disabled) {
            writeByte(69);
        }
        writeNewline();
    }

    /**
     * History page listing view.recentPages with visited marks and page numbers. It also resets
     * view.position to Engine.defaultPosition.
     */
    private Engine buildHistoryPage() throws IOException {
        navType = 2;
        if (!preloading) {
            rightCommand = BrowserCanvas.commands[9];
            leftCommand = BrowserCanvas.commands[4];
            clearOnLoad = true;
        }
        startOutput(false);
        writePageTitle(Engine.getString(17));
        if (view != null) {
            view.position = Engine.defaultPosition;
            int size = view.recentPages.size();
            for (int i = 0; i < size; i++) {
                writeEntry((Object[]) view.recentPages.elementAt(i), true, 32, true);
            }
        }
        return finishPage();
    }

    /**
     * Shared setup for the compact menu pages: compact header, inline mode with system fonts, no
     * blank rows, palette colours, spacing 4 and a starting colour.
     */
    private void initStyle() throws IOException {
        startOutput(true);
        navType = 2;
        inlineMode = true;
        systemFonts = true;
        skipFinal = true;
        foreColor = Engine.palette[7];
        backColor = Engine.palette[9];
        lineSpacing = 4;
        localMode = true;
        clearOnLoad = true;
        writeColor(15132390);
    }

    private Engine buildSearchPage() throws IOException {
        if (!preloading) {
            // The current engine is the initial focus. The byte cast keeps it within a byte.
            focusItem = (byte) Engine.searchEngineIndex;
            rightCommand = BrowserCanvas.commands[1];
            leftCommand = BrowserCanvas.commands[4];
            inlineMode = true;
            clearOnLoad = true;
            foreColor = 13421772;
            this.backColor = 0;
            lineSpacing = 4;
        }
        startOutput(false);
        writePageTitle(Engine.getString(44));
        for (int i = 0; i < Engine.searchEngineList.size(); i++) {
            writeByte(76);
            String s = new StringBuffer().append("setsrh:///").append(i).toString();
            writeUtf(s);
            writeSpace(1);
            writeIcon(s, (byte[]) Engine.searchEngineEntry(i, 2));
            writeSpace(5);
            writeRun((String) Engine.searchEngineEntry(i, 1), 0);
            writeByte(69);
            writeNewline();
        }
        writeNewline();
        writeByte(86);
        writeLinkPair("se:", Engine.getString(114));
        return finishPage();
    }

    /**
     * About page: logo, version, notice, license link, traffic totals and a reset link to page
     * 108, which zeroes the totals.
     */
    private Engine buildAbout() throws IOException {
        navType = 2;
        rightCommand = BrowserCanvas.commands[17];
        leftCommand = BrowserCanvas.commands[4];
        startOutput(false);
        writePageTitle(Engine.getString(2));
        writeNewline();
        writeImage(Engine.readResource(69), 98, 24, 1);
        writeNewline();
        writeByte(86);
        writeRun(Engine.version, 0);
        writeNewline();
        writeByte(86);
        writeRun("Copyright (c) 2005-2007 ", 0);
        writeLinkPair("http://www.vendor.example/", "Sample Vendor Ltd. ");
        writeRun(". All rights reserved.", 0);
        writeNewline();
        writeByte(86);
        writeLinkPair("server:license", Engine.getString(121));
        writeByte(86);
        writeRun(new StringBuffer().append(Engine.getString(98)).append(" ").toString(), 1);
        writeRun(Engine.formatSize(Engine.totalBytes), 0);
        writeNewline();
        writeRun(new StringBuffer().append(Engine.getString(99)).append(" ").toString(), 1);
        writeRun(Engine.formatSize(Engine.sessionBytes), 0);
        writeNewline();
        writeLinkPair(Engine.objectKey(108), new StringBuffer().append("[").append(Engine.getString(20)).append("]").toString());
        writeNewline();
        // Debug mode also shows the server address.
        if (Engine.debug) {
            writeLabeled("P", Engine.serverUrl);
        }
        return finishPage();
    }

    /**
     * Fills count slots; the 13 fixed fonts go at fontBase..fontBase+12. Slot 12 uses 18 (0x12): bold
     * and centred.
     */
    private void initFonts(int count) {
        fontColors = new int[count];
        fontAlign = new int[count];
        fonts = new Font[count];
        initFont(0, 0, fontBase);
        initFont(2, 0, 1 + fontBase);
        initFont(0, 0, 2 + fontBase);
        initFont(2, 0, 3 + fontBase);
        initFont(0, 8421504, 4 + fontBase);
        initFont(0, 10066329, 5 + fontBase);
        initFont(2, 16777215, 6 + fontBase);
        initFont(0, 18858, 7 + fontBase);
        initFont(2, 18858, 8 + fontBase);
        initFont(0, 16777215, 9 + fontBase);
        initFont(2, 16711680, 10 + fontBase);
        initFont(2, 56576, 11 + fontBase);
        initFont(18, 0, 12 + fontBase);
    }

    /**
     * Raises the current row's height to height when that is larger.
     */
    private void updateLineHeight(int height) {
        lineHeights[lineCount] = Math.max(lineHeights[lineCount], (short) height);
    }

    /**
     * Recomputes the cumulative row heights, skipping rows in collapsed sections. Example: heights
     * 10, 12, 8, all visible, give cumulativeHeights = 10, 22, 30 and contentHeight = 30.
     */
    private void finishLayout() {
        int i = 0;
        // Runs through lineCount inclusive, so the row still being filled counts too.
        for (int i1 = 0; i1 <= lineCount; i1++) {
            if (isExpanded(i1)) {
                i += lineHeights[i1];
            }
            cumulativeHeights[i1] = i;
        }
        contentHeight = cumulativeHeights[lineCount];
        pageBytes = pageBuffer.getBuffer();
        // Sets the scroll target row: the record 36 row for Engine.scrollToMarker, the anchor row for Engine.scrollToAnchor.
        if (view != null && view.position == Engine.scrollToMarker) {
            view.maxFlick = markerLine;
        } else if (view != null && view.position == Engine.scrollToAnchor) {
            view.maxFlick = anchorRow;
        }
        ((Canvas) owner).repaint();
        lastRepaint = System.currentTimeMillis();
    }

    /**
     * Returns the first section whose rows contain line, or -1. While a section is open its end is
     * Integer.MAX_VALUE, so it holds every later row.
     */
    private int findSection(int line) {
        for (int i1 = 0; i1 <= lastSection; i1++) {
            if (line >= startLine[i1] && line <= endLine[i1]) {
                return i1;
            }
        }
        return -1;
    }

    /**
     * Valid indexes run from 0 to linkCount - 1. Anything else gives -1.
     */
    public final int getElementLinesEnd(int i) {
        if (i < linkCount && i >= 0) {
            return elementLinesEnd[i];
        }
        return -1;
    }

    /**
     * Start row of link i, or -1 outside 0..linkCount - 1.
     */
    public final int getLineOf(int i) {
        if (i < linkCount && i >= 0) {
            return elementLines[i];
        }
        return -1;
    }

    /**
     * Handles record 110. A load failure keeps the old values; any exception resets Engine.g_3 to -1.
     */
    private void Code(DataInput input) {
        try {
            // Record 110 layout: a UTF name, one byte, an unsigned short length and that many
            // bytes.
            String s = input.readUTF();
            byte readByte = input.readByte();
            int readUnsignedShort;
            byte[] bs = new byte[readUnsignedShort = input.readUnsignedShort()];
            input.readFully(bs, 0, readUnsignedShort);
            // The bytes are saved under Engine.g_3. A result of -1 means the save failed.
            Engine.g_3 = Engine.saveRecord(Engine.g_3, bs, "b", false);
            if (Engine.g_3 == -1) {
                owner.showMessage(Engine.getString(147));
                return;
            }
            Engine.I_12 = s;
            Engine.f_2 = readByte;
            Engine.saveSettings();
            owner.resetFonts();
            owner.i();
            ((Canvas) owner).repaint();
            owner.relayout();
            return;
        } catch (Throwable e1) {
            Engine.g_3 = -1;
            return;
        }
    }

    /**
     * Handles record 119 with two buffers. The first array is reused for the second when it has
     * the same length. Any failure resets both ids to -1 and sets Engine.providerReset, which sends field 72 next
     * time.
     */
    private static void readSearchProvider(DataInput input) {
        try {
            // Layout: a UTF name, one byte, then two length-prefixed byte blocks, stored under
            // Engine.largeLogoRecord and Engine.logoRecord in that order.
            String s = input.readUTF();
            byte readByte = input.readByte();
            int readUnsignedShort;
            byte[] bs = new byte[readUnsignedShort = input.readUnsignedShort()];
            input.readFully(bs, 0, readUnsignedShort);
            Engine.largeLogoRecord = Engine.saveRecord(Engine.largeLogoRecord, bs, "b", false);
            int readUnsignedShort1;
            if ((readUnsignedShort1 = input.readUnsignedShort()) != bs.length) {
                bs = new byte[readUnsignedShort1];
            }
            input.readFully(bs, 0, readUnsignedShort1);
            Engine.logoRecord = Engine.saveRecord(Engine.logoRecord, bs, "b", false);
            if (Engine.logoRecord == -1 || Engine.largeLogoRecord == -1) {
                throw new Exception();
            }
            Engine.searchEngine = s;
            Engine.logoVersion = readByte;
            Engine.saveSettings();
            Engine.providerReset = false;
            // Clearing reservedImages[0] makes the start page load the new logo.
            Engine.reservedImages[0] = null;
            return;
        } catch (Throwable e1) {
            Engine.providerReset = true;
            Engine.logoRecord = -1;
            Engine.largeLogoRecord = -1;
            return;
        }
    }

    /**
     * Writes the pending font change once per row: 89 with one byte for slots up to 255, or 121
     * with a short above that. newLine() clears fontWritten so each row repeats it.
     */
    private void writeFont() throws IOException {
        if (currentFont != -1 && !fontWritten) {
            if (currentFont <= 255) {
                out.write(89);
                out.writeByte(currentFont);
            } else {
                out.write(121);
                out.writeShort(currentFont);
            }
            fontWritten = true;
        }
    }

    /**
     * Feeds a synthetic record 86 through processStream(Engine). The flags are overwritten, so the page object must
     * not be read afterwards for its previous record.
     */
    private void addBlankRow(Engine page) throws IOException {
        page.lastIndex = 86;
        page.isHighlighted = false;
        processStream(page);
    }

    /**
     * Reads header records up to record 50 or 51, sets up the layout arrays, then lays out body
     * records until parser.eofReached is false. Returns early whenever cancelled is set.
     */
    private void processElements(Engine parser) throws IOException {
        int i = 0;
        // Header records are read until record 50 or 51 arrives. Record 48 along the way sets the
        // progress target.
        while (i == 0) {
            parser.readRecord();
            switch (parser.lastIndex) {
                case 48:
                    // Record 48 sets the progress target to ten times its value; getProgress() moves
                    // towards it.
                    minProgress = parser.historyIndex * 10;
                    break;
                case 50:
                case 51:
                    i = 1;
                    break;
                default:
                    break;
            }
            if (cancelled) {
                return;
            }
        }
        // After readHeader, the parser's fields give the sizes initLayout allocates.
        parser.readHeader();
        pageUrl = parser.docTitle;
        // A non-empty parser.docTitle becomes the current URL. The old URL moves to slot 4 and the query
        // in slot 3 is dropped.
        if (pageUrl != null && pageUrl.length() > 0) {
            pageFields[4] = pageFields[0];
            pageFields[0] = pageUrl;
            pageFields[3] = null;
        }
        setState(5);
        // A zero boundsHeight in the header clears firstLoad.
        if (parser.boundsHeight == 0) {
            firstLoad = false;
        }
        String s = pageUrl;
        Code code = this;
        int indexOf;
        // The text after '#' is kept in fragment, which case 65 uses to pick the scroll row and
        // getUrl(true) appends back to the URL. A trailing '#' with nothing after it is ignored.
        if (s != null && (indexOf = s.indexOf(35)) != -1 && s.length() > indexOf + 1) {
            code.fragment = s.substring(indexOf + 1);
        }
        pageSize = parser.barOffset;
        if (!fromCache) {
            // Waits for free memory of four times parser.barHeight; for example, barHeight of 6000 needs 24000
            // bytes. Locally built pages (fromCache) skip this wait and state 6.
            freeMemory(parser.barHeight << 2);
        }
        if (!fromCache) {
            setState(6);
        }
        boolean z = false;
        // Up to four allocation attempts. Before each retry, the old buffers are released and
        // owner.reduceMemory is called with the attempt number. If all four fail, the method throws
        // OutOfMemoryError.
        for (int i1 = 0; i1 <= 3 && !(z = initLayout(parser)); i1++) {
            releaseBuffers();
            owner.reduceMemory(i1);
        }
        if (!z) {
            throw new OutOfMemoryError();
        }
        ((Canvas) owner).repaint();
        lastRepaint = System.currentTimeMillis();
        // A synthetic blank row is added before the content unless skipFinal or skipLeadingRow is set, and another
        // after it (3415) unless skipFinal is set.
        if (!skipFinal && !skipLeadingRow) {
            addBlankRow(parser);
        }
        // Body loop: runs while parser.eofReached is true.
        while (parser.eofReached) {
            try {
                parser.readRecord();
            } catch (IOException e1) {
                if (!cancelled) {
                    if (e1 instanceof EOFException) {
                        owner.showMessage(Engine.getString(40));
                        break;
                    }
                    owner.showMessage(Engine.getString(41));
                }
                break;
            } catch (OutOfMemoryError e1) {
                setState(9);
                continue;
            }
            if (cancelled) {
                return;
            }
            // A title-flagged text record (isHighlighted with type 84) becomes the page title in slot 1 and
            // is not laid out.
            if (parser.isHighlighted && parser.lastIndex == 84) {
                pageFields[1] = new String(parser.chars, 0, parser.pageStep);
                continue;
            }
            // Records 110 and 119 store data and are not laid out. Record 126 sets
            // owner.redirected and view.isHighlighted and goes back.
            if (parser.lastIndex == 110) {
                Code(parser.dataIn);
                continue;
            }
            if (parser.lastIndex == 119) {
                readSearchProvider(parser.dataIn);
                continue;
            }
            if (parser.lastIndex == 126) {
                owner.redirected = true;
                view.isHighlighted = true;
                view.navigateBack(false);
                continue;
            }
            if (parser.lastIndex != 0) {
                try {
                    processStream(parser);
                } catch (OutOfMemoryError e1) {
                    owner.reduceMemory(0);
                    setState(9);
                    break;
                }
                // Remote pages get a partial layout and repaint at most every 500 ms while
                // loading.
                if (System.currentTimeMillis() - lastRepaint > 500 && !fromCache) {
                    finishLayout();
                    lastRepaint = System.currentTimeMillis();
                }
            }
        }
        if (!skipFinal) {
            addBlankRow(parser);
        }
        finishLayout();
        // lineOffsets gets one entry past the last row: the end offset of the buffer, which closes the
        // last row's range.
        lineOffsets[lineCount + 1] = pageBuffer.size();
        Code code1 = this;
        // State 8: layout complete.
        setState(8);
        if (!code1.fromCache) {
            // Remote pages save settings, which record 107 may have changed.
            Engine.saveSettings();
        }
    }

    /**
     * Drops the layout buffers so they can be collected. processStream(Engine) does nothing afterwards until
     * initLayout allocates again.
     */
    public final void releaseBuffers() {
        pageBuffer = null;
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
        visible = null;
        seen = null;
        System.gc();
    }

    /**
     * Allocates every layout array from the page header. Returns false on out of memory, without
     * changing the remaining fields, so processElements(Engine) can free memory and retry. A null parser also gives
     * false.
     */
    private boolean initLayout(Engine parser) {
        boolean z = false;
        if (parser != null) {
            boolean[] zs;
            OutOfMemoryError e1;
            try {
                pageBuffer = new ExposedByteStream(Engine.identity(parser.barHeight));
                out = new DataOutputStream(pageBuffer);
                // The link tables hold both links and form items, so they get parser.maxFlick plus
                // parser.byteCount entries, the latter also sizing elements.
                int i = parser.maxFlick + parser.byteCount;
                elementOffsets = new int[i];
                elementEnds = new int[i];
                elementLines = new int[i];
                elementLinesEnd = new int[i];
                // The header's visibleHeight replaces the focus item.
                focusItem = parser.visibleHeight;
                elements = new FormItem[parser.byteCount];
                imageCapacity = parser.anchorLine;
                images = new Image[imageCapacity];
                imageOffsets = new int[imageCapacity];
                names = new String[parser.position];
                anchorLines = new int[parser.position];
                // Row tables get parser.margin entries, sections parser.K_2 through itemCount, and
                // anchors parser.position.
                lineOffsets = new int[parser.margin];
                lineHeights = new int[parser.margin];
                lineIndents = new int[parser.margin];
                cumulativeHeights = new int[parser.margin];
                itemCount = parser.K_2;
                visible = new boolean[itemCount];
                zs = new boolean[itemCount];
            } catch (OutOfMemoryError e2) {
                e1 = e2;
                return false;
            }
            seen = zs;
            // Every section starts hidden and unseen. A section start record sets its own flags.
            for (int i = 0; i < itemCount; i++) {
                visible[i] = false;
                seen[i] = false;
            }
            int i = itemCount;
            try {
                startLine = new int[i];
                endLine = new int[itemCount];
                // Page number and page count go to slots 5 and 6 as Short.
                pageFields[5] = new Short((short) parser.availableWidth);
                pageFields[6] = new Short((short) parser.docHeight);
                fontBase = parser.rightMargin;
                initFonts(parser.rightMargin + 13);
                // Page fonts occupy slots 0..rightMargin-1 and the 13 fixed slots follow at fontBase =
                // rightMargin. Without page fonts, case 83 starts numbering at 13.
                if (parser.rightMargin > 0) {
                    nextFont = 0;
                } else {
                    nextFont = 13;
                }
                lineOffsets[0] = pageBuffer.size();
            } catch (OutOfMemoryError e2) {
                e1 = e2;
                return false;
            }
            // Text colour starts at 0xFFFFFF. newLine() writes it again at the start of every row.
            currentColor = 16777215;
            return true;
        }
        return z;
    }

    /**
     * Runs a gc, then keeps asking owner.freeCache(1) to free memory until needed bytes are free or it
     * returns false.
     */
    public final void freeMemory(int needed) {
        System.gc();
        long freeMemory = Runtime.getRuntime().freeMemory();
        for (boolean z = true; z && freeMemory < needed; z = owner.freeCache(1), freeMemory = Runtime.getRuntime().freeMemory()) {}
    }

    /**
     * Lays out one record from parser into pageBuffer, updating rows, links, images, anchors,
     * sections and form items. It does nothing after releaseBuffers() until initLayout allocates
     * again.
     */
    private void processStream(Engine parser) throws IOException {
        // Under 15000 bytes free: on a locally built page the first time per URL (remembered in
        // Engine.lastGcUrl), only a gc is done. Otherwise the method waits through freeMemory until memory is
        // freed or owner gives up.
        if (!Engine.ignoreMemory && Runtime.getRuntime().freeMemory() < 15000 && view != null) {
            String s;
            if ((s = getRawUrl()) == null) {
                s = "";
            }
            if (fromCache && !s.equals(Engine.lastGcUrl)) {
                Engine.lastGcUrl = s;
                System.gc();
            } else {
                freeMemory(15000);
            }
        }
        if (pageBuffer != null && out != null && parser != null) {
            // A flagged record keeps its flag in the output as a preceding byte 43.
            if (parser.isHighlighted) {
                out.write(43);
            }
            int i = 0;
            l1: {
                l2: {
                    l3: {
                        // Labels: l3 starts a section (records 40 and 123), l2 creates a form
                        // item, l1 is done.
                        switch (parser.lastIndex) {
                            case 35:
                                {
                                    // Record 35 ends the search engine list gathered from records
                                    // 103. The list replaces Engine.searchEngineList and is saved under "se". An
                                    // empty list sets Engine.searchEngineIndex to -2. The icon cache is cleared and
                                    // view.navigateBack(false) is called.
                                    if (searchEngines == null) {
                                        searchEngines = new Vector<>();
                                    }
                                    Engine.searchEngineList = searchEngines;
                                    if (Engine.searchEngineList.size() == 0) {
                                        Engine.searchEngineIndex = -2;
                                        Engine.saveSettings();
                                    }
                                    searchEngines = null;
                                    writeRecord("se", Engine.searchEngineList);
                                    if (Engine.iconCache != null) {
                                        Engine.iconCache.clear();
                                    }
                                    view.navigateBack(false);
                                    break l1;
                                }
                            case 36:
                                markerLine = lineCount;
                                break l1;
                            case 37:
                            case 85:
                            case 99:
                            case 104:
                            case 105:
                            case 114:
                            case 115:
                            case 117:
                                break l2;
                            case 38:
                                {
                                    // Record 38: security level, two texts kept in slots 7 and 8,
                                    // and four more texts read and dropped.
                                    securityLevel = parser.dataIn.readByte();
                                    pageFields[7] = parser.dataIn.readUTF();
                                    pageFields[8] = parser.dataIn.readUTF();
                                    parser.dataIn.readUTF();
                                    parser.dataIn.readUTF();
                                    parser.dataIn.readUTF();
                                    parser.dataIn.readUTF();
                                    break l1;
                                }
                            case 40:
                                break l3;
                            case 41:
                                // Record 41 closes the newest section at the current row.
                                endLine[lastSection] = lineCount;
                                if (countingSection) {
                                    String s = new StringBuffer().append(" [").append(contentRows).append("]").toString();
                                    out.write(89);
                                    // The count label " [n]" uses slot 6 (colour 16777215) when
                                    // both the red and green parts of currentColor are below half,
                                    // otherwise slot 1 (colour 0). Its measured width is written
                                    // before the text.
                                    if ((currentColor & 0xff0000) < 8388608 && (currentColor & 0xff00) < 32768) {
                                        out.write(6 + fontBase);
                                    } else {
                                        out.write(1 + fontBase);
                                    }
                                    out.write(84);
                                    out.writeShort(measureChars(s.toCharArray(), 0, s.length()));
                                    out.writeUTF(s);
                                }
                                sectionOpen = false;
                                break l1;
                            case 42:
                                Engine.O = true;
                                if (!fromCache && navType == 2) {
                                    // On a remote page with navType 2: if the URL ends with the
                                    // eula: key checked here and upload bytes are stashed, they
                                    // are sent to pu:. Otherwise navType drops to 0 and pageUrl
                                    // becomes both the current and the requested URL, with no
                                    // query.
                                    if (getRawUrl().endsWith("eula:2d5mgdfk") && Engine.f_5 != null) {
                                        view.refresh("pu:", false, true, "", "", Engine.f_5);
                                        Engine.f_5 = null;
                                    } else {
                                        navType = 0;
                                        pageFields[4] = pageUrl;
                                        pageFields[0] = pageUrl;
                                        pageFields[3] = null;
                                        view.repaintViewport(false);
                                    }
                                }
                                break l1;
                            case 64:
                                {
                                    Command o;
                                    // focusIndex2 picks the Command entry. A historyIndex of 1 assigns it to leftCommand, any
                                    // other value to rightCommand. focusIndex2 of 3 also stores parser.label in
                                    // owner.pendingText.
                                    switch (parser.focusIndex2) {
                                        case 1:
                                            o = BrowserCanvas.commands[7];
                                            break;
                                        case 2:
                                            o = BrowserCanvas.commands[11];
                                            break;
                                        case 3:
                                            o = BrowserCanvas.commands[5];
                                            hasSpecialCommand = true;
                                            owner.pendingText = parser.label;
                                            break;
                                        case 4:
                                            o = BrowserCanvas.commands[6];
                                            break;
                                        default:
                                            o = BrowserCanvas.commands[17];
                                            break;
                                    }
                                    if (parser.historyIndex == 1) {
                                        leftCommand = o;
                                        break l1;
                                    }
                                    rightCommand = o;
                                    break l1;
                                }
                            case 65:
                                // Anchors are stored in arrival order with the current row.
                                anchorLines[anchorCount] = lineCount;
                                names[anchorCount] = parser.contentKey;
                                // An anchor matching the saved fragment becomes the scroll row
                                // unless reloading is set. position is switched to Engine.scrollToAnchor only if no other
                                // target was chosen.
                                if (parser.contentKey != null && view != null && parser.contentKey.equals(fragment) && !reloading) {
                                    anchorRow = lineCount;
                                    if (view.position == 0) {
                                        view.position = Engine.scrollToAnchor;
                                    }
                                }
                                anchorCount = (short) (anchorCount + 1);
                                break l1;
                            case 66:
                                // Record 66 is copied and ends the row.
                                out.write(66);
                                newLine();
                                break l1;
                            case 68:
                                // Record 68 is copied and remembered, so every new row repeats it.
                                out.write(68);
                                out.writeInt(parser.historyIndex);
                                currentColor = parser.historyIndex;
                                break l1;
                            case 69:
                                out.write(69);
                                // Pops the innermost link. If the current row is still empty (xPos
                                // == 0), the link is taken to end on the previous row. Links
                                // nested deeper than 20 are counted but not recorded.
                                if (linkDepth >= 0 && linkDepth < linkStack.length) {
                                    elementLinesEnd[linkStack[linkDepth]] = lineCount;
                                    if (xPos == 0) {
                                        elementLinesEnd[linkStack[linkDepth]]--;
                                    }
                                    elementEnds[linkStack[linkDepth]] = pageBuffer.size();
                                    linkDepth--;
                                }
                                break l1;
                            case 70:
                                // A form start is written at once. Its id and target stay in place
                                // until writeForm(false) closes it.
                                formUrl = parser.label;
                                formId = parser.historyIndex;
                                formCount++;
                                writeForm(true);
                                break l1;
                            case 71:
                            case 103:
                                {
                                    // Records 71 and 103: icon bytes, URL and title as a 4-slot
                                    // entry. Only record 103 entries are kept, for the search
                                    // list.
                                    byte[] bs = new byte[parser.dataIn.readUnsignedShort()];
                                    parser.dataIn.readFully(bs);
                                    String s = parser.dataIn.readUTF();
                                    String s1 = parser.dataIn.readUTF();
                                    Object[] os;
                                    (os = new Object[4])[2] = bs;
                                    os[1] = s1;
                                    os[0] = s;
                                    if (parser.lastIndex == 103) {
                                        if (searchEngines == null) {
                                            searchEngines = new Vector<>();
                                        }
                                        searchEngines.addElement(os);
                                    }
                                    break l1;
                                }
                            case 73:
                            case 74:
                                {
                                    int i1 = parser.focusIndex2;
                                    int i2 = parser.historyIndex;
                                    try {
                                        // i3 is the isolate flag from wrapIfNeeded. i4 is 1 when
                                        // the image starts an empty row outside any link.
                                        int i3 = wrapIfNeeded(i1, i2) ? 1 : 0;
                                        int i4 = xPos == 0 && linkDepth < 0 ? 1 : 0;
                                        // A waiting record 105 item takes this image's size and
                                        // ends here.
                                        if (pendingElement != null) {
                                            pendingElement.fixedWidth = parser.historyIndex;
                                            pendingElement.minHeight = parser.focusIndex2;
                                            elementLinesEnd[pendingElement.elementIndex] = lineCount;
                                            elementEnds[pendingElement.elementIndex] = pageBuffer.size();
                                            pendingElement = null;
                                        }
                                        if (parser.lastIndex == 73) {
                                            byte b = 0;
                                            // The extra flag byte exists only on locally built
                                            // pages (Engine.objectIndex of the URL not -1) and is merged into
                                            // the written flags.
                                            if (Engine.objectIndex(getRawUrl()) != -1) {
                                                b = parser.dataIn.readByte();
                                            }
                                            // Both image tables grow together by 10 when either is
                                            // full.
                                            if (imageCount >= images.length || imageCount >= imageOffsets.length) {
                                                imageCapacity += 10;
                                                Image[] grown = new Image[imageCapacity];
                                                System.arraycopy(images, 0, grown, 0, images.length);
                                                images = grown;
                                                imageOffsets = Engine.grow(imageOffsets, imageCapacity);
                                            }
                                            imageOffsets[imageCount] = pageBuffer.size();
                                            if (!parser.isHighlighted) {
                                                out.write(73);
                                                out.writeShort(parser.historyIndex);
                                                out.writeShort(parser.focusIndex2);
                                                out.writeShort(imageCount);
                                                // Flag byte: bit 0 isolated, bit 1 row start,
                                                // combined with the local flag byte b.
                                                out.write(i3 | i4 << 1 | b);
                                                // The byte count follows, then the image bytes, so
                                                // getImage(int) finds them at offset + 12.
                                                out.writeInt(parser.anchorItem);
                                            }
                                            // A title-flagged image is kept as bytes in slot 2 and
                                            // not laid out. The return also skips the Engine.lastTag update
                                            // at 3992.
                                            if (parser.isHighlighted) {
                                                byte[] bs = new byte[parser.anchorItem];
                                                parser.dataIn.readFully(bs);
                                                pageFields[2] = bs;
                                                imageCount++;
                                                return;
                                            }
                                            int read;
                                            // Copies the image bytes through scratch in chunks of
                                            // at most 1536.
                                            for (int i5 = parser.anchorItem; i5 > 0; i5 -= read) {
                                                read = parser.dataIn.read(scratch, 0, Math.min(i5, scratch.length));
                                                out.write(scratch, 0, read);
                                            }
                                            imageCount++;
                                        } else {
                                            // Record 74 keeps only the size.
                                            out.write(74);
                                            out.writeShort(parser.historyIndex);
                                            out.writeShort(parser.focusIndex2);
                                        }
                                        updateLineHeight((short) parser.focusIndex2);
                                        // Content at row start outside a link advances the line by
                                        // its width minus view.margin.
                                        xPos += parser.historyIndex - (i4 != 0 ? view.margin : 0);
                                        if (i3 != 0) {
                                            newLine();
                                        }
                                        break l1;
                                    } catch (Throwable e1) {
                                        // Any failure drops the record. Out of memory also asks
                                        // owner to free memory.
                                        if (e1 instanceof OutOfMemoryError) {
                                            owner.freeCache(1);
                                        }
                                        break l1;
                                    }
                                }
                            case 75:
                                {
                                    byte b = 0;
                                    if (Engine.objectIndex(getRawUrl()) != -1) {
                                        b = parser.dataIn.readByte();
                                    }
                                    // Built-in image record 75: size, image id and a flag byte
                                    // built like that of record 73.
                                    int i1 = wrapIfNeeded(parser.focusIndex2, parser.historyIndex) ? 1 : 0;
                                    out.write(75);
                                    out.writeShort(parser.historyIndex);
                                    out.writeShort(parser.focusIndex2);
                                    out.writeShort(parser.anchorItem);
                                    int i2 = xPos == 0 && linkDepth < 0 ? 1 : 0;
                                    updateLineHeight((short) parser.focusIndex2);
                                    // Example: a width of 40 adds 44, or 40 at the start of an
                                    // empty row outside a link.
                                    xPos += parser.historyIndex + 4 + i2 * -4;
                                    out.write(i1 | i2 << 1 | b);
                                    if (i1 != 0) {
                                        newLine();
                                    }
                                    break l1;
                                }
                            case 76:
                            case 80:
                            case 87:
                            case 90:
                            case 94:
                            case 109:
                                {
                                    // Link start: push the link index, record its offset, then
                                    // write the type, a 2-byte length and the encoded URL. getTextAt
                                    // reads them back in that layout.
                                    linkDepth++;
                                    if (linkDepth >= 0 && linkDepth < linkStack.length) {
                                        linkStack[linkDepth] = linkCount;
                                    }
                                    addElement(pageBuffer.size());
                                    out.write(parser.lastIndex);
                                    int i1;
                                    // The output bytes are a 2-byte length at scratch[0..1]
                                    // followed by the UTF-8 URL from scratch[2].
                                    Engine.writeShort((short) (i1 = Engine.encodeUtf8(parser.chars, 0, parser.pageStep, scratch, 2, false)), scratch, 0);
                                    out.write(scratch, 0, i1 + 2);
                                    break l1;
                                }
                            case 77:
                                // Record 77 passes its label and key to owner.storeValue with 1.
                                owner.storeValue(1, parser.label, parser.contentKey);
                                break l1;
                            case 81:
                                out.write(81);
                                break l1;
                            case 82:
                                newLine();
                                out.write(82);
                                out.writeInt(parser.historyIndex);
                                // xPos is raised first so that newLine() does not skip this row as empty.
                                // The row height is 3 (5 for record 86, 1 for record 118).
                                xPos++;
                                updateLineHeight(3);
                                newLine();
                                break l1;
                            case 83:
                                // Page fonts are numbered in arrival order. The new font is
                                // written lazily by writeFont() with the next text.
                                initFont(parser.bottomLine, parser.glyphWidth, nextFont);
                                currentFont = nextFont;
                                fontWritten = false;
                                nextFont++;
                                break l1;
                            case 84:
                                // Text records wrap at lineLimit and use the current font.
                                writeWrapped(parser.lastIndex, parser.chars, 0, parser.pageStep, true);
                                break l1;
                            case 86:
                                // Record 86 is a blank row of height 5.
                                newLine();
                                xPos++;
                                updateLineHeight(5);
                                newLine();
                                break l1;
                            case 88:
                                {
                                    byte[] bs = new byte[parser.anchorItem];
                                    parser.dataIn.readFully(bs);
                                    // Record 88 bytes become iconData for getPageIcon().
                                    iconData = bs;
                                    break l1;
                                }
                            case 89:
                            case 121:
                                // Font selects outside the font table are ignored.
                                if (parser.anchorItem >= 0 && parser.anchorItem < fonts.length) {
                                    currentFont = parser.anchorItem;
                                    fontWritten = false;
                                }
                                break l1;
                            case 102:
                                writeForm(false);
                                break l1;
                            case 107:
                                {
                                    int i1 = parser.historyIndex;
                                    String value = parser.label;
                                    int i2 = i1;
                                    // Slots outside Engine.stringTable and unchanged values are ignored.
                                    // Only a change in slot 0 or 1 calls Engine.saveSettings().
                                    if (i2 < 0 || i2 >= Engine.stringTable.length) {
                                        break l1;
                                    }
                                    if (Engine.stringTable[i2] != null && Engine.stringTable[i2].equals(value)) {
                                        break l1;
                                    }
                                    Engine.stringTable[i2] = value;
                                    if (i2 < 2) {
                                        Engine.saveSettings();
                                    }
                                    break l1;
                                }
                            case 111:
                                // Record 111 adds an option to the newest form item.
                                elements[elementCount - 1].addValue(parser.label, parser.contentKey, parser.boldFlag);
                                break l1;
                            case 112:
                                break;
                            case 118:
                                xPos++;
                                updateLineHeight(1);
                                newLine();
                                break l1;
                            case 120:
                                // Record 120 passes a style to its item: historyIndex 0..3 maps to
                                // 0, 2, 3 and 4; other values keep 0.
                                switch (parser.historyIndex) {
                                    case 0:
                                        i = 0;
                                        break;
                                    case 1:
                                        i = 2;
                                        break;
                                    case 2:
                                        i = 3;
                                        break;
                                    case 3:
                                        i = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 122:
                                // Record 122 adds its width to the row and is copied.
                                xPos += parser.historyIndex;
                                writeSpace(parser.historyIndex);
                                break l1;
                            case 123:
                                // Record 123 right after a section's last row starts a new row.
                                // xPos is raised to 1 so newLine() does not skip it.
                                if (lastSection >= 0 && lineCount == endLine[lastSection]) {
                                    if (xPos < 1) {
                                        xPos = 1;
                                    }
                                    newLine();
                                }
                                // Room for the count label is reserved with the width of " [mmmm]"
                                // in slot fontBase + 1.
                                xPos += Engine.charsWidthOf(fonts[fontBase + 1], " [mmmm]".toCharArray(), 0, 7, systemFonts);
                                break l3;
                            default:
                                out.write(parser.lastIndex);
                                break l1;
                        }
                        // Record 112 gives style 65536 to its item.
                        if (parser.lastIndex == 112) {
                            i = 65536;
                        }
                        break l2;
                    }
                    // A new section starts at the current row and stays open until record 41.
                    // Record 123 sections start shown and counting; record 40 sections start
                    // hidden and not counting. Either adds 6 to xPos as indent.
                    lastSection++;
                    startLine[lastSection] = lineCount;
                    endLine[lastSection] = Integer.MAX_VALUE;
                    boolean[] zs = seen;
                    int i1 = lastSection;
                    boolean[] zs1 = visible;
                    int i2 = lastSection;
                    int i3 = parser.lastIndex - 123;
                    int i4 = (i3 | -i3) >>> 31 ^ 1;
                    zs1[i2] = (i4 & 1) != 0;
                    zs[i1] = (i4 & 1) != 0;
                    int i5 = parser.lastIndex - 123;
                    countingSection = (((i5 | -i5) >>> 31 ^ 1) & 1) != 0;
                    sectionOpen = true;
                    if (parser.lastIndex == 40) {
                        // Record 40 also resets the row count.
                        contentRows = 0;
                    }
                    xPos += 6;
                    break l1;
                }
                // Record 85 is skipped entirely unless Engine.photoUpload, so Engine.lastTag keeps the previous type.
                if (parser.lastIndex == 85 && !Engine.photoUpload) {
                    return;
                }
                // Records 120, 115 and 85 start on a new row unless the previous record was 62 or
                // 60.
                if ((parser.lastIndex == 120 || parser.lastIndex == 115 || parser.lastIndex == 85) && Engine.lastTag != 62 && Engine.lastTag != 60) {
                    newLine();
                }
                // Records 120 and 117 place their label (contentKey measured in Engine.labelFont)
                // first, or break the row when it does not fit.
                if ((parser.lastIndex == 120 || parser.lastIndex == 117) && Engine.lastTag != 62) {
                    Font font;
                    int i1 = (font = Engine.labelFont) != null && parser.contentKey != null ? font.stringWidth(parser.contentKey) : 0;
                    if (xPos + i1 <= lineLimit) {
                        xPos += i1;
                    } else {
                        newLine();
                    }
                }
                // After a record 62, an element may use the rest of the line when more than half
                // remains. For example, lineLimit 200 and xPos 60 leave 140. Otherwise it gets the full
                // width lineLimit.
                int i1 = lineLimit - xPos;
                int i2 = Engine.lastTag == 62 && i1 > lineLimit >> 1 ? i1 : lineLimit;
                FormItem element;
                // Records 99 and 114 use the constructor with the bold flag and a short, record
                // 115 the one with the bold flag and historyIndex, and the others the style i.
                if (parser.lastIndex != 99 && parser.lastIndex != 114) {
                    if (parser.lastIndex == 115) {
                        element = new FormItem(parser.lastIndex, parser.label, parser.contentKey, formUrl, formCount, i2, parser.boldFlag, parser.historyIndex);
                    } else {
                        element = new FormItem(parser.lastIndex, parser.label, parser.contentKey, formUrl, formCount, i2, i);
                    }
                } else {
                    element = new FormItem(parser.lastIndex, parser.label, parser.contentKey, formUrl, parser.boldFlag, formCount, i2, (short) parser.historyIndex);
                }
                element.selectable = parser.focusHit;
                // An item that does not fit moves to a new row unless it would be first on it.
                if (xPos + element.preferredWidth(false) > lineLimit && xPos > 0) {
                    newLine();
                }
                if (parser.lastIndex == 105) {
                    pendingElement = element;
                }
                // Record 104 items (the hidden values) take no link slot. All others get one, like
                // links.
                if (element.kind != 104) {
                    element.elementIndex = linkCount;
                    addElement(pageBuffer.size());
                }
                if (elementCount >= elements.length) {
                    FormItem[] grown = new FormItem[elements.length + 10];
                    System.arraycopy(elements, 0, grown, 0, elements.length);
                    elements = grown;
                }
                elements[elementCount] = element;
                element.itemIndex = elementCount;
                // The output keeps the type and the item index, so the item can be found again in
                // elements.
                out.write(parser.lastIndex);
                out.writeShort(elementCount);
                elementCount++;
                updateLineHeight(element.preferredHeight());
                xPos += element.preferredWidth(false);
                // Record 120 ends its row unless hasHeader is set.
                if (parser.lastIndex == 120 && !hasHeader) {
                    newLine();
                }
                if (element.kind != 104) {
                    // The item's link entry ends just after its record.
                    elementLinesEnd[lastLink] = lineCount;
                    elementEnds[lastLink] = pageBuffer.size();
                }
                if (parser.lastIndex != 104) {
                    rowHasContent = true;
                }
            }
            // Remembered for the next record's row decisions, such as the checks for 62 and 60
            // above.
            Engine.lastTag = parser.lastIndex;
            return;
        }
    }

    /**
     * Ends the current row. Does nothing for an empty row (xPos == 0). Otherwise it records width
     * and alignment, starts the next row's offset, and writes the font and colour again so every
     * row can be decoded from its own start.
     */
    private void newLine() throws IOException {
        if (xPos == 0) {
            return;
        }
        int i = 0;
        int i1 = 0;
        // i2..i3 is the newest section's row range, or an empty range when there is no section.
        int i2 = lastSection >= 0 ? startLine[lastSection] : Integer.MAX_VALUE;
        int i3 = lastSection >= 0 ? endLine[lastSection] : -1;
        // Rows after a section's first row, up to its end, are indented by 6 and start at 6.
        if (lineCount > i2 && lineCount <= i3 && i2 != i3) {
            i = 6;
            i1 = 6;
        }
        if (xPos > maxWidth) {
            maxWidth = xPos;
        }
        fontWritten = false;
        // lineSpacing is added as row spacing.
        lineHeights[lineCount] += lineSpacing;
        // The alignment sets the indent unless this is the first row of a still-open section.
        if (!sectionOpen || lineCount > i2) {
            switch (alignment) {
                case 0:
                    lineIndents[lineCount] = i;
                    break;
                case 1:
                    // Centred example: lineLimit 200, xPos 120, indent 6 gives ((200 - 120 - 6) >> 1) + 6
                    // = 43.
                    lineIndents[lineCount] = (short) (lineLimit - xPos - i >> 1) + i;
                    break;
                case 2:
                    // Right-aligned: the indent is the space left, for example 200 - 120 = 80.
                    lineIndents[lineCount] = (short) (lineLimit - xPos);
                    break;
                default:
                    break;
            }
        }
        rowStart = i1;
        xPos = rowStart;
        if (lastSection > 0 && lineCount == startLine[lastSection] && countingSection) {
            // When a counting section's first row ends, the previous section's first row takes
            // this row's height, for example 10 + (14 - 10) = 14.
            lineHeights[startLine[lastSection - 1]] += lineHeights[lineCount] - lineHeights[startLine[lastSection - 1]];
        }
        lineCount++;
        // The next row starts at the current buffer end.
        lineOffsets[lineCount] = pageBuffer.size();
        if (rowHasContent) {
            contentRows++;
        }
        rowHasContent = false;
        rowFull = false;
        // The font is written again at the row start, since fontWritten was just cleared.
        writeFont();
        if (out != null) {
            out.write(68);
            out.writeInt(currentColor);
        }
    }

    /**
     * Lays out text as records of the given type, breaking at spaces, after hyphens, or inside words too
     * long for a whole line. The remainder continues on the next rows recursively.
     */
    private void writeWrapped(int type, char[] chars, int offset, int length, boolean selectFont) throws IOException {
        // i3 marks the first row of an open counting section. That row never wraps: text that does
        // not fit sets rowFull and the rest of the row is dropped until newLine() clears it.
        int i3 = countingSection && sectionOpen && lineCount == startLine[lastSection] ? 1 : 0;
        if (rowFull) {
            return;
        }
        // A space at the start of a row is dropped.
        if (xPos == rowStart && chars[offset] == ' ') {
            offset++;
            length--;
        }
        int i4 = length;
        int i5 = offset;
        char[] cs1 = chars;
        Code code = this;
        int i6 = i4;
        int i7;
        // Find how many characters fit on the current line, breaking at spaces or hyphens
        l1: {
            // Measures word by word: a word starts with its leading space, if any, and ends before
            // the next space or just after a hyphen. For "ab cd" it measures "ab" and then " cd".
            if (code.xPos < code.lineLimit) {
                while (i6 > 0) {
                    int i8;
                    if (cs1[i5] == ' ') {
                        i8 = 1;
                    } else {
                        i8 = 0;
                    }
                    for (; i8 < i6 && cs1[i5 + i8] != ' '; i8++) {
                        if (cs1[i5 + i8] == '-') {
                            i8++;
                            break;
                        }
                    }
                    int i9 = code.measureChars(cs1, i5, i8);
                    code.xPos += i9;
                    if (code.xPos > code.lineLimit) {
                        // A word wider than a whole row is split. The first guess scales its
                        // length by lineLimit / width: 10 characters 300 wide on a limit of 200
                        // give 6. Characters are then added or removed one at a time until it
                        // fits.
                        if (code.rowStart + i9 > code.lineLimit) {
                            code.xPos -= i9;
                            int i10 = i8 * (code.lineLimit * 100 / i9) / 100;
                            int i11 = code.measureChars(cs1, i5, i10);
                            while (code.xPos + i11 < code.lineLimit) {
                                i11 += code.measureChars(cs1, i5 + i10, 1);
                                i10++;
                            }
                            for (; code.xPos + i11 > code.lineLimit; i11 -= code.measureChars(cs1, i5 + i10, 1)) {
                                i10--;
                            }
                            code.xPos += i11;
                            i7 = i4 - i6 + i10;
                            break l1;
                        }
                        // A word that would fit on a fresh row is left for the next row.
                        code.xPos -= i9;
                        i7 = i4 - i6;
                        break l1;
                    }
                    i6 -= i8;
                    i5 += i8;
                }
                i7 = i4;
            } else {
                // No room at all, so nothing fits on this row.
                i7 = 0;
            }
        }
        int i8 = i7;
        if (i7 > 0) {
            rowHasContent = true;
        }
        if (i8 == 0) {
            // In a counting section's first row, the rest is dropped instead of wrapped.
            if (i3 != 0) {
                rowFull = true;
                return;
            }
            newLine();
        } else {
            // The row height grows to the font's line height, and the row takes the font's
            // alignment.
            if (currentFont != -1 && fonts != null && fonts[currentFont] != null) {
                updateLineHeight(Engine.lineHeight(fonts[currentFont], systemFonts));
                alignment = fontAlign[currentFont];
            }
            if (selectFont) {
                writeFont();
            }
            out.write(type);
            // Record layout: type, 2-byte width, 2-byte UTF-8 length, then the bytes.
            int i9 = Engine.encodeUtf8(chars, offset, i8, scratch, 4, false);
            Engine.writeShort((short) measureChars(chars, offset, i8), scratch, 0);
            Engine.writeShort((short) i9, scratch, 2);
            out.write(scratch, 0, i9 + 4);
            offset += i8;
        }
        // The remaining characters go to the next rows. The font is not written again here, since
        // newLine() does that.
        if (i8 < length && i3 == 0) {
            writeWrapped(type, chars, offset, length - i8, false);
        }
    }

    /**
     * Width of the characters in the current font through Engine.charsWidthOf, or 0 when no font
     * is selected.
     */
    private int measureChars(char[] chars, int offset, int length) {
        if (currentFont != -1 && fonts != null && fonts[currentFont] != null) {
            return Engine.charsWidthOf(fonts[currentFont], chars, offset, length, systemFonts);
        }
        return 0;
    }

    /**
     * URL of the link record at offset i: the 2-byte length at i + 1 and the UTF-8 bytes from i +
     * 3, as processStream wrote them. Any other byte at i, or an offset outside the buffer, gives
     * null.
     */
    public final String getTextAt(int i) {
        if (pageBytes != null && i >= 0 && i < pageBytes.length && (pageBytes[i] == 76 || pageBytes[i] == 87 || pageBytes[i] == 94
                || pageBytes[i] == 80 || pageBytes[i] == 109 || pageBytes[i] == 90)) {
            int i1 = Engine.readShort(pageBytes, i + 1);
            char[] cs;
            String s;
            // Engine.charBuffer is a shared static buffer, so decoding is serialized on it.
            synchronized (cs = Engine.charBuffer) {
                byte[] bs;
                int i2;
                char[] cs1;
                try {
                    bs = pageBytes;
                    i2 = i + 3;
                    cs1 = Engine.charBuffer;
                } catch (Throwable e1) {
                    throw new IllegalMonitorStateException();
                }
                int i3 = Engine.decodeUtf8(bs, i2, i1, cs1);
                s = new String(Engine.charBuffer, 0, i3);
            }
            return s;
        }
        return null;
    }

    /**
     * Maps a vertical offset to a row using cumulativeHeights. The sign is ignored, since view.barOffset is stored
     * as a negative offset. A boundary value belongs to the earlier row. With cumulativeHeights = 10, 22, 30: 10
     * gives row 0, 11 gives row 1, 31 gives -1.
     */
    public final int findLineAt(int y) {
        int abs = Math.abs(y);
        int i1 = 0;
        for (int i2 = 0; i2 <= lineCount; i2++) {
            int i3 = cumulativeHeights[i2];
            if (abs >= i1 && abs <= i3) {
                return i2;
            }
            i1 = i3;
        }
        return -1;
    }

    /**
     * First link starting after offset whose row is visible. With wrap set, the search wraps once
     * to the top.
     */
    public final int findNextOffset(int offset, boolean wrap) {
        if (elementEnds == null) {
            return -1;
        }
        for (int i1 = 0; i1 < linkCount; i1++) {
            int i2;
            if ((i2 = elementOffsets[i1]) > offset && isExpanded(findLineIndex(i2))) {
                return i2;
            }
        }
        if (wrap) {
            return findNextOffset(0, false);
        }
        return -1;
    }

    /**
     * Returns the link whose start offset equals offset exactly, or -1. This relies on elementOffsets being
     * ascending, which holds because addElement() always stores the growing buffer size.
     */
    public final int findElementIndex(int offset) {
        if (pageBytes != null && offset >= 0 && offset <= pageBytes.length) {
            int[] offsets = this.elementOffsets;
            int count = this.linkCount;
            int i1 = offset;
            int i2 = count;
            int[] is = offsets;
            int i3 = -1;
            // Binary search over the link offsets
            while (i2 - i3 > 1) {
                int i4 = i2 + i3 >>> 1;
                if (is[i4] > i1) {
                    i2 = i4;
                    continue;
                }
                i3 = i4;
            }
            if (i3 != -1 && is[i3] == i1) {
                return i3;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Byte of the laid-out page at i as a signed value. Out of range gives -1, and so does a
     * stored 0xFF.
     */
    public final int byteAt(int i) {
        if (pageBytes != null && i >= 0 && i < pageBytes.length) {
            return pageBytes[i];
        }
        return -1;
    }

    /**
     * Last link starting before offset whose row is visible. With wrap set, the search wraps once
     * to the end.
     */
    public final int findPrevOffset(int offset, boolean wrap) {
        for (int i1 = linkCount - 1; i1 >= 0; i1--) {
            int i2;
            if ((i2 = elementOffsets[i1]) < offset && isExpanded(findLineIndex(i2))) {
                return i2;
            }
        }
        if (wrap && pageBytes != null) {
            return findPrevOffset(pageBytes.length, false);
        }
        return -1;
    }

    /**
     * Binary search over row start offsets. Returns the last row whose start is strictly below offset,
     * or 0, so an offset equal to a row's start counts as the row before.
     */
    public final int findLineIndex(int offset) {
        // Example: with lineOffsets 0, 50, 120, offset 50 gives row 0, offset 51 gives row 1 and
        // offset 130 gives row 2.
        int i1 = 0;
        int high = this.lineCount;
        while (high - i1 > 1) {
            int i2 = high + i1 >>> 1;
            if (lineOffsets[i2] < offset) {
                i1 = i2;
                continue;
            }
            high = i2;
        }
        if (lineOffsets[high] < offset) {
            return high;
        }
        return i1;
    }

    /**
     * Rows outside every section are visible. Others follow their section's flag.
     */
    public final boolean isExpanded(int line) {
        int section;
        if ((section = findSection(line)) == -1) {
            return true;
        }
        return visible[section];
    }

    /**
     * Expands (expanded true) or collapses a section. The section's row heights are added to or removed
     * from cumulativeHeights, and every later row shifts by the full amount.
     */
    public final void setExpanded(int line, boolean expanded) {
        int section;
        if ((section = findSection(line)) == -1) {
            return;
        }
        if (visible[section] == expanded) {
            return;
        }
        visible[section] = expanded;
        int i1 = endLine[section];
        int i2 = 0;
        // Example: collapsing a section whose rows 3 and 4 are 10 and 12 high subtracts 10 at row
        // 3 and 22 from row 4 onwards.
        for (int i3 = startLine[section]; i3 <= lineCount; i3++) {
            if (i3 <= i1) {
                int i4 = i2;
                if (expanded) {
                    i2 = i4 + lineHeights[i3];
                } else {
                    i2 = i4 + -lineHeights[i3];
                }
            }
            cumulativeHeights[i3] += i2;
        }
        contentHeight = cumulativeHeights[lineCount];
        if (!expanded) {
            // After collapsing, the scroll offset is pulled back if less than one screen (K_2)
            // remains below it. Example: K_2 100 and contentHeight 300 give barOffset = -200; if contentHeight is not above K_2,
            // the offset is 0.
            int i3 = findLineAt(view.barOffset);
            if (cumulativeHeights[lineCount] - cumulativeHeights[i3] < view.K_2) {
                if (contentHeight > view.K_2) {
                    view.barOffset = view.K_2 - contentHeight;
                } else {
                    view.barOffset = 0;
                }
            }
        }
        ((Canvas) owner).repaint();
    }

    // Writes the data as records of at most 2048 bytes
    public static void write(byte[] data, int offset, int length) throws IOException {
        // Example: 5000 bytes become records of 2048, 2048 and 904. Each record carries a
        // big-endian 4-byte counter from Engine.sendSequence that advances per record, then 4 and the 2-byte
        // length; the 32 bytes produced by Engine.sendMac follow. A length of 0 writes nothing and leaves
        // the counter as it is.
        if (length == 0) {
            return;
        }
        if (length > 2048) {
            write(data, offset, 2048);
            write(data, offset + 2048, length - 2048);
            return;
        }
        byte[] bs1;
        (bs1 = new byte[32])[0] = (byte) (Engine.sendSequence >> 24);
        bs1[1] = (byte) (Engine.sendSequence >> 16);
        bs1[2] = (byte) (Engine.sendSequence >> 8);
        bs1[3] = (byte) Engine.sendSequence;
        Engine.sendSequence++;
        bs1[4] = 4;
        bs1[5] = (byte) (length >> 8);
        bs1[6] = (byte) length;
        // The MAC covers all 7 header bytes, counter included, but only bytes 4..6 are encrypted
        // and sent.
        Engine.sendMac.hmacUpdate(bs1, 0, 7);
        Engine.sendCipher.encrypt(bs1, 4, 3);
        Engine.sessionOut.write(bs1, 4, 3);
        Engine.sendMac.hmacUpdate(data, offset, length);
        Engine.sendCipher.encrypt(data, offset, length);
        Engine.sessionOut.write(data, offset, length);
        // hmacFinish writes the 32-byte MAC into bs1 from index 0. It is encrypted and sent after
        // the data.
        Engine.sendMac.hmacFinish(bs1, 0);
        Engine.sendCipher.encrypt(bs1, 0, 32);
        Engine.sessionOut.write(bs1);
    }

    /**
     * Throws any throwable unchecked, so checked exceptions can leave methods that do not declare
     * them.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
