import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class RelayStream extends InputStream implements Runnable {
    private DataOutputStream rawOutput;
    private DataOutputStream output;
    private DataInputStream input;
    private boolean sendHeader = true;
    public RelayStream shared;
    private int streamCounter;
    private int streamId;
    private byte[] buffer;
    private int bufferLength;
    private int readPos;
    private boolean hasData;
    private int state;
    private final Object lock = new Object();
    private SocketConnection socket;
    private Vector streams;
    public int readCount;

    public final void write(byte[] request, String url) throws IOException {
        if (!url.equals(Core.serverUrl)) {
            shutdown();
        }
        synchronized (Core.relayLock) {
            if (Core.relay == null) {
                Core.relay = new RelayStream();
                Core.watchdog = new Task(Controller.instance, 18);
                Controller.instance.timer.schedule(Core.watchdog, 1000, 1000);
            }
            this.shared = Core.relay;
        }
        synchronized (this.shared) {
            if (this.shared.socket == null) {
                this.shared.connect(url);
            }
            if (this.streamId == 0) {
                this.buffer = new byte[1024];
                this.streamId = ++this.shared.streamCounter;
            }
            if (this.shared.sendHeader) {
                byte[] header = new StringBuffer().append(Core.getIdentity(0)).append("\u0000").append(Core.sessionId).append("\u0000").toString().getBytes();
                this.shared.writeFrame(128, 1, header, 0, header.length);
            }
            this.shared.writeFrame(5, this.streamId, null, 0, 0);
            // the request goes out in frames of at most 65533 bytes, the last one with type 11
            int remaining;
            for (remaining = request.length; remaining > 65533; remaining -= 65533) {
                this.shared.writeFrame(10, this.streamId, request, request.length - remaining, 65533);
            }
            this.shared.writeFrame(11, this.streamId, request, request.length - remaining, remaining);
            this.state = 1;
            this.shared.streams.addElement(this);
            this.shared.sendHeader = false;
        }
    }

    @Override
    public final int read() throws IOException {
        while (!this.hasData) {
            if (this.state == 3) {
                return -1;
            }
            Core.waitOn(this.lock, 1000);
        }
        byte b = this.buffer[this.readPos++];
        if (this.readPos >= this.bufferLength) {
            this.hasData = false;
            Core.notifyOn(this.lock);
            if (this.state == 2) {
                this.shared.removeStream(this.streamId, 7);
            }
        }
        this.readCount++;
        return b & 255;
    }

    @Override
    public final void close() throws IOException {
        if (this.shared != null) {
            this.shared.removeStream(this.streamId, 7);
        }
    }

    private synchronized void removeStream(int id, int type) {
        for (int i = 0; i < this.streams.size(); i++) {
            RelayStream stream = (RelayStream) this.streams.elementAt(i);
            if (stream.streamId == id) {
                if (type == 6 && stream.hasData) {
                    stream.state = 2;
                    return;
                }
                this.streams.removeElement(stream);
                stream.state = 3;
                try {
                    writeFrame(type, id, null, 0, 0);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    private void disconnect() {
        synchronized (Core.relayLock) {
            if (Core.relay == this) {
                Core.relay = null;
                Core.watchdog = null;
            }
        }
        // the connection objects are closed by a background task
        Task closeTask = new Task(null, 20);
        closeTask.arguments.addElement(this.rawOutput);
        closeTask.arguments.addElement(this.input);
        closeTask.arguments.addElement(this.socket);
        Core.startThread(closeTask);
        this.output = null;
        this.input = null;
        this.socket = null;
        try {
            for (int i = 0; i < this.streams.size(); i++) {
                ((RelayStream) this.streams.elementAt(i)).state = 3;
            }
            this.streams.removeAllElements();
        } catch (Throwable e) {
            return;
        }
    }

    private void connect(String url) throws IOException {
        try {
            this.streams = new Vector(3);
            Core.serverUrl = url;
            this.socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE, Controller.socketTimeouts);
            this.socket.setSocketOption(SocketConnection.LINGER, 0);
            this.rawOutput = this.socket.openDataOutputStream();
            this.rawOutput.writeByte(0);
            if (Core.directMode) {
                this.rawOutput.writeByte(0);
                this.output = this.rawOutput;
                this.input = this.socket.openDataInputStream();
            } else {
                this.rawOutput.writeByte(1);
                this.output = Core.wrapOutput(this.rawOutput);
                ChannelInputStream channelInput = new ChannelInputStream(this.socket.openDataInputStream(), 0);
                this.rawOutput.flush();
                if (channelInput.rejected()) {
                    Core.resetSession();
                    this.output = Core.wrapOutput(this.rawOutput);
                    this.rawOutput.flush();
                    if (channelInput.rejected()) {
                        throw Core.handshakeError;
                    }
                }
                this.input = new DataInputStream(channelInput);
            }
            Core.startThread(this);
        } catch (Throwable e) {
            disconnect();
            throw e;
        }
    }

    public static void shutdown() {
        synchronized (Core.relayLock) {
            if (Core.relay != null) {
                Core.relay.disconnect();
            }
            Core.relay = null;
        }
    }

    @Override
    public final void run() {
        while (Core.relay == this) {
            short length;
            try {
                byte type = this.input.readByte();
                length = this.input.readShort();
                Core.watchdog.deadline = -1L;
                switch (type) {
                    case 4:
                        disconnect();
                        break;
                    case 6:
                    case 7:
                        removeStream(this.input.readShort(), type);
                        break;
                    case 10: {
                        short id = this.input.readShort();
                        int size = length - 2;
                        if (size < 0) {
                            throw new IOException();
                        }
                        RelayStream stream = findStream(id);
                        if (stream != null && stream.state == 1) {
                            if (stream.buffer == null || size > stream.buffer.length) {
                                throw new IOException();
                            }
                            // wait until the reader has consumed the previous frame
                            while (stream.hasData && stream.state == 1) {
                                Core.waitOn(stream.lock, 1000);
                            }
                            int received = 0;
                            while (received < size) {
                                int count = this.input.read(stream.buffer, received, size - received);
                                if (count < 0) {
                                    throw new IOException();
                                }
                                received += count;
                            }
                            stream.readPos = 0;
                            stream.bufferLength = size;
                            stream.hasData = size > 0;
                            Core.notifyOn(stream.lock);
                            break;
                        }
                        Core.skip(this.input, size);
                        break;
                    }
                    default:
                        Core.skip(this.input, length);
                        break;
                }
            } catch (Throwable e) {
                disconnect();
                continue;
            }
            if (Core.directMode) {
                Core.sessionBytes += 3 + length;
                Core.totalBytes += 3 + length;
            }
        }
    }

    private synchronized void writeFrame(int type, int id, byte[] data, int offset, int length) throws IOException {
        if (!this.sendHeader && (type == 5 || type == 1)) {
            Core.watchdog.deadline = System.currentTimeMillis() + 10000;
        }
        this.output.writeByte(type);
        if (data == null) {
            this.output.writeShort(2);
            this.output.writeShort(id);
        } else {
            this.output.writeShort(2 + length);
            this.output.writeShort(id);
            this.output.write(data, offset, length);
        }
        if (Core.directMode) {
            this.output.flush();
        } else {
            Core.flushOutput(true);
        }
    }

    private synchronized RelayStream findStream(int id) {
        int i = 0;
        while (i < this.streams.size()) {
            RelayStream stream = (RelayStream) this.streams.elementAt(i);
            if (stream.state == 3) {
                this.streams.removeElementAt(i);
            } else {
                if (stream.streamId == id) {
                    return stream;
                }
                i++;
            }
        }
        return null;
    }
}
