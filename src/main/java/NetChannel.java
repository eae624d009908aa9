/*
 * Multiplexes numbered logical channels over one socket connection that every instance shares
 * through MainCanvas.connection. send opens that connection on first use, gives the calling
 * instance an id, and writes its request as frames made of a type byte, a short size and a short
 * channel id. The shared instance's run loop reads incoming frames and places each payload in the
 * matching channel's single buffer. read drains that buffer, and a wait/notify handshake on the
 * channel's lock stops the reader thread from overwriting unread data. disconnect ends the loop
 * and marks every registered channel closed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class NetChannel extends InputStream implements Runnable {
  private SocketConnection socket;

  private int channelId;           // Channel id (expands to int, sends as
                                   //             short)
  public int bytesRead;

  private Vector channels;       // All open channels
  private int channelCounter;      // Channel counter, starts at zero

  /**
   * Set by send to the instance that owns the socket; this channel's frames are written through
   * it, and it holds the list of channels.
   */
  public NetChannel sharedChannel;

  private DataOutputStream rawOutput;
  private DataOutputStream output;
  private DataInputStream input;

  /**
   * Cleared after the first send on a connection, so the header frame goes out once per socket; a
   * new shared instance starts with it true again.
   */
  private boolean sendHeader = true;
  
  // Read data
  private int state;
  /**
   * state is 1 after send, 2 when a type-6 close arrives while data is still unread, and 3 when
   * closed; read returns -1 only at 3.
   */
  private byte[] readBuffer;
  private int readLength;
  private boolean dataReady;
  private int readOffset;
  private final Object lock = new Object();
  
  /**
   * Closes the shared connection first when the URL differs from the one last connected, so one
   * socket never serves two servers.
   */
  public final void send(final byte[] data, final String url)
      throws IOException {
    if(!url.equals(MainCanvas.serverUrl)) {
      closeShared();
    }
    
    synchronized(MainCanvas.connectionLock) {
      // The first caller creates the shared instance and a watchdog job that the timer runs every
      // second; write arms its deadline and run clears it.
      if (MainCanvas.connection == null) {  // Connect once
        MainCanvas.connection = new NetChannel();
        MainCanvas.watchdog = new Job(Engine.app, 18);
        Engine.app.timer.schedule(MainCanvas.watchdog, 1000, 1000);
      }
      sharedChannel = MainCanvas.connection;
    }

    // Holding the shared lock across every frame of this request stops another sender's frames
    // from landing between them.
    synchronized(sharedChannel) {
      if (sharedChannel.socket == null) {
        sharedChannel.connect(url);
      }
    
      // The id is assigned once per instance, and the counter is pre-incremented, so ids start at
      // 1.
      if (channelId == 0) {
        readBuffer = new byte[1024];
        channelId = ++sharedChannel.channelCounter;
      }

      if (sharedChannel.sendHeader) {
        byte[] header = (Engine.getInfo(0) + "\0" + Engine.clientInfo + "\0").getBytes();
        sharedChannel.write(128, 1, header, 0, header.length);
      }

      sharedChannel.write(5, channelId, null, 0, 0);

      // Each frame's size field is 2 + length and must fit in 16 bits. For 140000 bytes this sends
      // two 65533-byte type-10 frames, then an 8934-byte type-11 frame; an empty payload sends one
      // empty type-11 frame.
      int offset = data.length;
      while (offset > 65533) {
        sharedChannel.write(10, channelId, data, data.length - offset, 65533);
        offset -= 65533;
      }

      sharedChannel.write(11, channelId, data, data.length - offset, offset);

      state = 1;
      // findChannel takes the same lock, so the reader thread cannot look up this id until
      // registration is complete and state is 1.
      sharedChannel.channels.addElement(this);
      
      sharedChannel.sendHeader = false;
    }
  }

  /**
   * A type-7 close is sent only if this channel is still registered with the shared connection.
   */
  public final void close() throws IOException {
    if (sharedChannel != null) {
      sharedChannel.closeChannel(channelId, 7);
    }
  }

  private void disconnect() {
    synchronized(MainCanvas.connectionLock) {
      // The global reference is cleared only when this is still the current connection, so a stale
      // instance cannot drop a newer one.
      if (MainCanvas.connection == this) {
        MainCanvas.connection = null;
        MainCanvas.watchdog = null;
      }
    }

    Job job = new Job(null, 20);
    job.items.addElement(rawOutput);
    job.items.addElement(input);
    job.items.addElement(socket);
    Engine.runJob(job);

    output = null;
    input = null;
    socket = null;
    
    try {
      // Setting state 3 makes a blocked read return -1 at its next wake-up, within a second.
      for (int i = 0; i < channels.size(); i++) {
        ((NetChannel) channels.elementAt(i)).state = 3;
      }
      channels.removeAllElements();
    } catch (Throwable t) {
    }
  }

  /**
   * A type-6 close on a channel with unread data only sets state 2, and read sends the type-7
   * close once the buffer is drained. Otherwise the channel is unregistered and closed, and a
   * frame of the same type is echoed with write failures ignored. Unknown ids are ignored.
   */
  private synchronized void closeChannel(final int id, final int type) {
    for (int i = 0; i < channels.size(); i++) {
      NetChannel channel = (NetChannel)channels.elementAt(i);
      if (channel.channelId == id) {
        if (type == 6 && channel.dataReady) {
          channel.state = 2;
        } else {
          channels.removeElement(channel);
          channel.state = 3;
          try {
            write(type, id, null, 0, 0);
          } catch (Exception e) {}
        }
        return;
      }
    }
  }

  /**
   * Writes a zero byte, then a mode byte: 0 for plain streams, 1 for cipher-wrapped output with a
   * record decoder. In mode 1 a handshake answer of true resets the keys and rewraps the output,
   * and the second answer must be false or the login error is thrown. Any failure tears the
   * connection down and rethrows.
   */
  private void connect(final String url) throws IOException {
    try {
      channels = new Vector(3);

      MainCanvas.serverUrl = url;
        
      socket = (SocketConnection)Connector.open(url, Connector.READ_WRITE, Engine.timeouts);
      socket.setSocketOption(SocketConnection.LINGER, 0);

      rawOutput = socket.openDataOutputStream();
      rawOutput.writeByte(0);

      if (Engine.plainMode) {
        rawOutput.writeByte(0);
        output = rawOutput;
        input = socket.openDataInputStream();

      } else {
        rawOutput.writeByte(1);
        output = Engine.encryptOutput(rawOutput);
        final InflateInputStream decoder = new InflateInputStream(socket.openDataInputStream(), 0);
        rawOutput.flush();

        if (decoder.readHandshake())  {
          Engine.resetKeys();
          output = Engine.encryptOutput(rawOutput);
          rawOutput.flush();
          if (decoder.readHandshake()) {
            throw MainCanvas.loginError;
          }
        }
        input = new DataInputStream(decoder);
      }

      Engine.startThread(this);
    } catch (Throwable e) {
      disconnect();
      throw e;
    }
  }

  public static void closeShared() {
    synchronized(MainCanvas.connectionLock) {
      if (MainCanvas.connection != null) {
        MainCanvas.connection.disconnect();
      }
      MainCanvas.connection = null;
    }
  }

  public final void run() {
    byte type;
    short size;
    
    // disconnect clears MainCanvas.connection, so after an error or a type-4 frame this loop ends
    // the thread.
    while (MainCanvas.connection == this) {
      try {
        final DataInputStream in = input;

        type = in.readByte();
        size = in.readShort();
        
        MainCanvas.watchdog.deadline = -1;
        
        switch (type) {
          case 10:  // Channel Data.
            short channel = input.readShort();
            // size includes the 2-byte channel id, so a frame of size 10 carries 8 data bytes.
            int len = size - 2;

            NetChannel stream = findChannel(channel);
            if (stream == null || stream.state != 1) {	// Discard data for channels that are not open.
              Engine.skip(input, len);
              break;
            }

            // While it waits here, frames for every other channel are stalled too; the wait ends
            // once the channel leaves state 1.
            while (stream.dataReady && stream.state == 1) {		// Wait until the previous data has been consumed.
              Engine.waitOn(stream.lock, 1000);
            }

            int bytesRead = 0;
            while (bytesRead < len) {
              int count = input.read(stream.readBuffer, bytesRead, len - bytesRead);
              if (count < 0) {
                // End of stream becomes an IOException, so the catch disconnects.
                throw new IOException();
              }
              bytesRead += count;
            }
                  
            stream.readOffset = 0;
            stream.readLength = len;
            // An empty payload leaves dataReady false, so read keeps waiting.
            stream.dataReady = len > 0;
            
            Engine.notifyOn(stream.lock);
            break;
          case 4:
            disconnect();
            break;

          case 6:
          case 7:
            closeChannel(input.readShort(), type);
            break;

          default:
            Engine.skip(input, size);
            break;
        }
      } catch (Throwable e) {
        disconnect();
        continue;
      }
      
      // Update traffic counters
      if (Engine.plainMode) {
        // Counts the 3-byte type and size header plus the payload.
        Engine.sessionTraffic += 3 + size;
        Engine.totalTraffic += 3 + size;
      }
    }
  }
  
  private synchronized void write(final int type, final int id, 
                                  final byte[] data, final int off, 
                                  final int len) throws IOException {
    // Once the header has been sent, types 5 and 1 push the watchdog deadline 10 seconds ahead.
    if (sendHeader == false && (type == 5 || type == 1)) {
      MainCanvas.watchdog.deadline = System.currentTimeMillis() + 10000;
    }

    output.writeByte(type);
    if (data == null) {
      output.writeShort(2);
      output.writeShort(id);
    } else {
      output.writeShort(2 + len);
      output.writeShort(id);
      output.write(data, off, len);
    }
    
    if (Engine.plainMode) {
      output.flush();
    } else {
      Engine.flushOutput(true);
    }
  }
  
  private synchronized NetChannel findChannel(final int id) {
    for (int i = 0; i < channels.size(); i++) {
      NetChannel channel = (NetChannel)channels.elementAt(i);
      // Closed entries are pruned during the search; i-- keeps the next element from being skipped
      // after a removal.
      if (channel.state == 3) {
        channels.removeElementAt(i--);
      } else if (channel.channelId == id) {
        return channel;
      }
    }
    return null;
  }

  public final int read() throws IOException {
    // Waits in one-second slices, so a close is noticed even without a notify.
    while (dataReady == false) {
      if (state == 3) {
        return -1;
      }
      Engine.waitOn(lock, 1000);
    }

    byte retval = readBuffer[readOffset++];
    // After the last buffered byte, the reader thread is woken to deliver the next frame, and a
    // deferred type-6 close is completed.
    if (readOffset >= readLength) {
      dataReady = false;
      Engine.notifyOn(lock);
      if (state == 2) {
        sharedChannel.closeChannel(channelId, 7);
      }
    }

    bytesRead++;

    return retval & 255;
  }
}
