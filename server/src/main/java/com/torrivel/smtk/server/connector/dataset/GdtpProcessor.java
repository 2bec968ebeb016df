/*
 * Runs one worker thread that takes sockets from the connector, decodes a binary dataset stream
 * from each into a reused request, and passes the request and response to the container. The
 * connector calls assign() and the worker calls await(); the two share m_socket and m_available
 * under this object's monitor. run() loops await, process and connector recycle, and process()
 * repeats parse, invoke and flush on one socket while keep-alive holds. parseRequest() finds the
 * boundary line and part name, then calls loadTable() for each table in a dataset part. start()
 * must come before stop(); stop() sets the stop flag, wakes the thread with a null socket and
 * waits up to five seconds if a request is active.
 */
package com.torrivel.smtk.server.connector.dataset;

import com.torrivel.smtk.server.Lifecycle;
import com.torrivel.smtk.server.LifecycleException;
import com.torrivel.smtk.server.LifecycleListener;
import com.torrivel.smtk.server.Logger;
import com.torrivel.smtk.server.Request;
import com.torrivel.smtk.server.Response;
import com.torrivel.smtk.server.utils.CharsetMapper;
import com.torrivel.smtk.server.utils.LifecycleSupport;
import com.torrivel.smtk.server.utils.MessageBundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.Locale;

/**
 * Its own daemon thread runs run(), and the Lifecycle start and stop methods create and end that
 * thread.
 */
public class GdtpProcessor implements Lifecycle,Runnable {
    
    /**
     * The HTTP/1.1 "100 Continue"(Request-ACK) message.
     * (String)"HTTP/1.1 100 Continue\r\n\r\n"
     */ 
    private static final byte[] ack = "HTTP/1.1 100 Continue\r\n\r\n".getBytes();

    /**
     * True while m_socket holds a socket passed in by assign() that await() has not yet taken.
     */
    private boolean                   m_available = false;
    /**
     * Set by parseRequest when a line ending in "--" is read or the stream ends; process() reads
     * it and resets it.
     */
    private boolean                   m_closedSocket = false;
    private int                       m_debug = 0;
    /**
     * Column names of the table being decoded, indexed by column; they become the request property
     * keys.
     */
    private String[]                  m_header = null;
    private int                       m_id = 0;
    private boolean                   m_keepAlive = false;
    private int                       m_serverPort = 0;
    private boolean                   m_started = false;
    /**
     * 1 while process() is handling a request and 0 between requests; threadStop waits only when
     * it is nonzero.
     */
    private int                       m_status = 0;
    private boolean                   m_stopped = false;
    private String                    m_threadName = null;
    /**
     * run() notifies this monitor as it exits, so the timed wait in threadStop can return early.
     */
    private Object                    m_threadSync = new Object();

    private LifecycleSupport          m_lifecycle = new LifecycleSupport(this);

    private MessageBundle             m_mb = MessageBundle.getBundle(Constants.PACKAGE);
    private GdtpConnector             m_connector;
    private Socket                    m_socket = null;
    private Thread                    m_thread = null;
    /**
     * Chooses the charset that toString uses to decode string fields, based on the default locale.
     */
    protected CharsetMapper           m_mapper = new CharsetMapper();

    /**
     * The input stream associated with this processor.
     */
    private InputStream           m_input = null;

    /**
     * The output stream associated with this processor.
     */
    private OutputStream          m_output = null;
    
    /**
     * Created once by the connector and reused for every request, with recycle() called after each
     * one.
     */
    private Request               m_request = null;

    private Response              m_response = null;

    /**
     * Constructor.
     *
     * @param connector Connector instance.
     * @param id Processor's unique identifier.
     */
    public GdtpProcessor(GdtpConnector connector,int id) {
        m_connector = connector;
        m_id = id;
        m_serverPort = connector.getPort();
        m_request = connector.createRequest();
        m_response = connector.createResponse();
        // With connector port 9000 and id 3 this gives the name "GdtpProcessor[9000][3]", which
        // log() puts in front of every message.
        m_threadName = new StringBuffer("GdtpProcessor[")
                                   .append(connector.getPort())
                                   .append("][")
                                   .append(id)
                                   .append("]").toString();
    }

    public void addLifecycleListener(LifecycleListener listener) {
        m_lifecycle.addLifecycleListener(listener);
    }
    
    /**
     * Connector side of the handoff: blocks until the worker has taken the previous socket, so a
     * socket is never overwritten before it is processed; threadStop passes null to wake an idle
     * worker.
     */
    synchronized void assign(Socket socket) {
        // Wait for the Processor to get the previous Socket
        while (m_available) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Store the newly available Socket and notify our thread
        m_socket = socket;
        m_available = true;
        // Wakes the worker that is blocked in await().
        notifyAll();
        if ((m_debug >= 1) && (socket != null)) {
            log(" An incoming request is being assigned");
        }
    }

    /**
     * Worker side of the handoff: blocks until assign() supplies a socket, which may be null.
     */
    private synchronized Socket await() {
        // Wait for the Connector to provide a new Socket
        while (!m_available) {
            try {
                wait();
            } catch (InterruptedException e) {}
        }
        // Notify the Connector that we have received this Socket
        Socket socket = m_socket;
        m_available = false;
        // Clearing the flag and notifying lets an assign() call that is blocked on the previous
        // socket go ahead.
        notifyAll();
        if ((m_debug >= 1) && (socket != null)) {
            log("The incoming request has been awaited");
        }
        return (socket);
    }

    /**
     * Reads 68 skipped bytes, the row and column counts as big-endian ints and 4 more skipped
     * bytes. For each column it reads a 40-byte name, 8 skipped bytes, a type int and 12 skipped
     * bytes. It then reads a 4-byte gap and a size int for every row, and finally for each row a
     * leading int, one offset per column and the column data. Each value is stored as a request
     * property under its column name.
     */
    private void loadTable(InputStream is) throws IOException,
                                                  NumberFormatException,
                                                  IllegalArgumentException,
                                                  IllegalAccessException,
                                                  InvocationTargetException {

        is.skip(40);
        is.skip(28);
        int rowCnt = toInt(is);
        int colCnt = toInt(is);
        is.skip(4);

        byte[] buffer = new byte[40];
        m_header = new String[colCnt];
        int[] colType = new int[colCnt];
        for(int i=0;i<colCnt;i++) {
            // readFully fills all 40 bytes even when a single read would return fewer, and trim
            // removes the padding around the name.
            new DataInputStream(is).readFully(buffer,0,buffer.length);
            String colName = new String(buffer,0,40).trim();
            m_header[i] = colName;
            is.skip(8);
            colType[i] = toInt(is);
            is.skip(12);
        }
        int[] rowSize = new int[rowCnt];
        for(int i=0;i<rowCnt;i++) {
            is.skip(4);
            rowSize[i] = toInt(is);
        }
        for(int i=0;i<rowCnt;i++) {
            Object[] tuple = new Object[colCnt + 1];
            toInt(is);
            int[] colOffset = new int[colCnt];
            for(int j=0;j<colOffset.length;j++) colOffset[j] = toInt(is);

            // Row data excludes the row's header of colCnt + 1 ints; with rowSize 60 and 3
            // columns, 60 - 16 = 44 bytes of data.
            int rowDataLength = rowSize[i] - (4 * (colCnt + 1));
            BufferedInputStream another = null;
            for(int j=0;j<colCnt;j++) {
                // A column's length is the next column's offset minus its own, and the last column
                // runs to the end of the row data; offsets 0, 10 and 30 with 44 data bytes give
                // lengths 10, 20 and 14.
                int readByte = (j < colCnt - 1 ? colOffset[j + 1] - colOffset[j] : rowDataLength - colOffset[j]);
                switch(colType[j]) {
                    case Type.BLOB:
                        byte[] blob = new byte[readByte];
                        // One read may return fewer bytes than the column holds; the loop below
                        // reads the rest.
                        int bytesRead = is.read(blob);
                        if(bytesRead == -1) throw new IOException("Invalid packet stream[blob]");
                        if(readByte > bytesRead) {
                           int totalReads = bytesRead;
                           if(bytesRead > 0) {
                               byte[] tmp_buffer = null;
                               do {
                                   // Each pass asks only for the bytes still missing; with
                                   // readByte 100 and a first read of 60, this pass requests 40
                                   // bytes and copies them in at offset 60.
                                   tmp_buffer = new byte[readByte-totalReads];
                                   if((bytesRead = is.read(tmp_buffer,0,tmp_buffer.length)) == -1) throw new IOException("Invalid packet stream[blob]");
                                   System.arraycopy(tmp_buffer,0,blob,totalReads,bytesRead);
                                   totalReads += bytesRead;
                               }while((totalReads != readByte) || (is.available() == -1));
                               another = new BufferedInputStream(is);
                           }
                        }else{
                           if(is.available() != -1) another = new BufferedInputStream(is);
                        }
                       
                        // The blob is stored as an in-memory stream, separate from the string
                        // properties.
                        ByteArrayInputStream bais = new ByteArrayInputStream(blob);
                        m_request.setProperty(m_header[j],bais);
                        break;
                    case Type.STRING:
                        // Reads exactly readByte bytes, decoded with the locale charset and
                        // without a trailing NUL.
                        String s = toString(is,0,readByte);
                        m_request.setProperty(m_header[j],s);
                        break;
                }
            }
        }
    }

    /**
     * Prefixes the message with the thread name, and writes nothing when the container has no
     * logger.
     */
    private void log(String message) {
        Logger logger = m_connector.getContainer().getLogger();
        if(logger != null) logger.log(new StringBuffer(m_threadName).append(" ")
                                                                    .append(message).toString());
    }
   
    private void log(String message, Throwable throwable) {
        Logger logger = m_connector.getContainer().getLogger();
        if(logger != null) logger.log(new StringBuffer(m_threadName).append(" ")
                                                                    .append(message).toString(),
                                      throwable);
    }

    /**
     * Reads lines of up to 256 bytes until the fixed boundary line, then reads part headers up to
     * a blank line to get the part name. A "control" part is skipped by reading its 10-digit size,
     * and a "dataset" or "compressdataset" part is decoded table by table. After one part, or any
     * other part name, parsing stops.
     */
    public void parseRequest(InputStream in)
    throws NumberFormatException, IllegalArgumentException, IOException,
    IllegalAccessException, InvocationTargetException {
        byte[] buffer = new byte[256];
        int i = 0, read = 0;
        while((read = this.readLine(in,buffer,0,buffer.length)) != -1) {
            String s = new String(buffer,0,read).trim();
	    // The closing boundary ends with "--"; marking the socket closed makes process() leave its
	    // keep-alive loop after this request.
	    if(s.endsWith("--")) {
                m_closedSocket = true;
		break;
            }
            if(s.startsWith("--sampleuser&partner&member&runner&hero&00000000")) {
                String name = null;
                out:
                while((read = this.readLine(in,buffer,0,buffer.length)) != -1) {
                    // ISO-8859-1 maps each byte to one char, so header text is kept byte for byte.
                    s = new String(buffer,0,read,"8859_1");
                    if(s.trim().length() == 0) break out;
                    if(s.startsWith("Content-Disposition:")) {
                        int idx = s.indexOf("name=\"");
                        // Takes the text between name=" and the last quote, so name="dataset"
                        // gives dataset.
                        if(idx != -1) name=s.substring(idx+6,s.lastIndexOf('"'));
                    }
                }
                if(name.equalsIgnoreCase("control")) {
                   in.skip(1);
                   // Sizes are ten ASCII digits, so "0000000123" parses as 123.
                   int size = Integer.parseInt(toString(in,0,10));
                   in.skip(1);
                   in.skip(size);
                   break;
                }else if(name.equalsIgnoreCase("dataset") || name.equalsIgnoreCase("compressdataset")) {
                   in.skip(12);
                   in.skip(1);
                   int size = Integer.parseInt(toString(in,0,10));
                   // Skips the size-prefixed block and 2 more bytes, which brings the stream to
                   // the 10-digit table count.
                   in.skip(size + 2);
                   int count = Integer.parseInt(toString(in,0,10));
                   for(int j=0;j<count;j++) {
                       in.skip(2);
                       in.skip(10);
                       // Every table must start with a 0xFF marker byte after 12 skipped bytes;
                       // any other byte aborts the request.
                       if(in.read() != 0xFF)
                           throw new IOException("Invalid packet stream[dataset]");
                       loadTable(in);
                   }
                   break;
                }else{
                   break;
                }
            }
        }
        // End of stream means no further request can come, so the connection is closed after this
        // one.
        if(read == -1) m_closedSocket = true;
    }

    /**
     * Process an incoming TCP/IP connection on the specified socket. Any
     * exception that occurs during processing is swallowed so that the
     * server continues to operate; all but InterruptedIOException are
     * also logged.
     *
     * @param socket Socket to be processed
     * @exception IOException if an input/output error occurred
     */
    private void process(Socket socket) throws IOException {
        // Once ok is false, the loop stops and the socket is closed.
        boolean ok = true;
        boolean finishResponse = true;
        try {
            m_input = socket.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            log("process.create", e);
            ok = false;
        }
        // Set to true first, so the loop runs at least once for each socket.
        m_keepAlive = true;
        while (!m_stopped && ok && m_keepAlive) {
            finishResponse = true;
            // Marks a request as active, so threadStop knows to wait for it.
            m_status = 1;
            try {
                m_output = socket.getOutputStream();
                // Set the input and output streams on the recycled request and response.
                m_request.setInputStream(m_input);
                m_response.setOutputStream(m_output);
            } catch (Exception e) {
                e.printStackTrace();
                log("process.create", e);
                ok = false;
            }
            try {
                if (ok) {
                    parseRequest(m_input);
                    // The container is called only after the whole request has been parsed; any
                    // error sets ok false and ends the connection.
                    m_connector.getContainer().invoke(m_request,m_response);
                }
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                ok = false;
            } catch (Throwable e) {
                e.printStackTrace();
                log("process.invoke", e);
                ok = false;
            }
            try {
                if (finishResponse) {
                     // Flushing pushes the response to the client before the next request is read
                     // on the same socket.
                     if(m_output != null) m_output.flush();
                }
            }catch(IOException e) {
                e.printStackTrace();
                ok = false;
            }catch(Exception e) {
                e.printStackTrace();
                log("process.finish", e);
            }
            if(m_closedSocket) {
               // The flag is reset so that the next socket assigned to this processor does not
               // inherit it.
               m_keepAlive = false;
               m_closedSocket = false;
            }
            m_status = 0;
            // Recycling after each request keeps properties from one request out of the next.
            m_request.recycle();
            m_response.recycle();
        }
        try {
           // Skips whatever input is already buffered before the socket is closed.
           shutdownInput(m_input);
        }catch(Exception e) {
           e.printStackTrace();
        }finally {
           socket.close();
        }
        socket = null;
    }
    
    /**
     * Read a line from the specified input stream.
     *
     * @param is Input stream to read from
     * @param b Buffer receiving the bytes read
     * @param off Offset in the buffer to start writing at
     * @param len Maximum number of bytes to read
     * @return Number of bytes read, or -1 at end of stream
     * @exception IOException if an input/output error occurs
     */
    public int readLine(InputStream is, byte b[], int off, int len)
    throws IOException {
        // A non-positive length returns 0, not -1, so callers do not treat it as end of stream.
        if (len <= 0) return (0);

        int count = 0, c;
        while((c=is.read())!=-1) {
              b[off++] = (byte)c;
              ++count;
              // The newline is kept in the buffer, and a line longer than len is split across
              // several calls.
              if(c=='\n' || count==len) break;
        }
        // Returns -1 only when the stream ended before any byte was read.
        return ( (count>0) ? count : -1 );
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        m_lifecycle.removeLifecycleListener(listener);
    }

    /**
     * Process incoming HTTP requests on the Socket that has been assigned
     * to this Processor
     * Any exceptions that occur inside this thread should be swallowed
     * (and logged), so that they don't interfere with other threads.
     */
    public void run() {
        while(!m_stopped) {
            Socket socket = await();
            // A null socket comes from assign(null) in threadStop; looping again re-checks
            // m_stopped.
            if(socket == null) continue;
            // Process the request from this socket
            try {
               process(socket);
            }catch(Throwable t) {
               t.printStackTrace();
               log("process", t);
            }
            // Finish up this request.
            m_connector.recycle(this);
        }
        synchronized (m_threadSync) {
            // Releases threadStop if it is waiting for the active request to finish.
            m_threadSync.notifyAll();
        }
    }

    protected void shutdownInput(InputStream input) throws IOException {
        // Skips only the bytes that are already available and does not wait for more.
        int available = input.available();
        if(available > 0) input.skip(available);
    }

    /**
     * Start the background processing thread.
     */
    public void start() throws LifecycleException {
        if (m_started)
            throw new LifecycleException(m_mb.getMessage("GdtpProcessor.start.alreadyStarted"));
        // Listeners are notified before the flag is set and the thread is created.
        m_lifecycle.fireLifecycleEvent("start", null);
        m_started = true;
        threadStart();
    }

    /**
     * Stop the background processing thread.
     */
    public void stop() throws LifecycleException {
        if (!m_started)
            throw new LifecycleException(m_mb.getMessage("GdtpProcessor.stop.notStarted"));
        m_lifecycle.fireLifecycleEvent("stop", null);
        m_started = false;
        threadStop();
    }

    /**
     * Start the background thread we will use for request processing.
     */
    private void threadStart() {
        log(m_mb.getMessage("GdtpProcessor.threadStart.starting"));
        m_thread = new Thread(this, m_threadName);
        // As a daemon thread, it does not keep the JVM running.
        m_thread.setDaemon(true);
        m_thread.start();
        if(m_debug >= 1) log(" Background thread has been started");
    }

    /**
     * Stop the background thread we will use for request processing.
     */
    private void threadStop() {
        log(m_mb.getMessage("GdtpProcessor.threadStop.stopping"));
        // The flag is set before the wake-up, so the woken thread sees it and leaves run().
        m_stopped = true;
        // Wake the background thread so it sees the stop flag
        assign(null);
        // An idle worker returns at once; a busy one is waited on for at most 5000 ms, or until
        // run() notifies.
        if (m_status != 0) {
            synchronized (m_threadSync) {
                try {
                    m_threadSync.wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        m_thread = null;
    }

    /**
     * Decodes four bytes as a big-endian int; 0x00 0x00 0x01 0x02 gives 256 + 2 = 258.
     */
    protected int toInt(InputStream is) throws IOException {
        int ch1 = is.read();
        int ch2 = is.read();
        int ch3 = is.read();
        int ch4 = is.read();
        // read() returns -1 at end of stream, which makes the OR negative, so a truncated int
        // throws.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
                throw new RuntimeException("input value is invalid!");
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }

    /**
     * Loops until len bytes are read or a read returns nothing; bytes not filled stay zero. Every
     * call in this class passes from as 0.
     */
    protected String toString(InputStream is,int from,int len) throws IOException {
        byte[] b = new byte[len];
        if(from>0) is.skip(from);
        int read = 0,remain=b.length,start = 0;
        while(true) {
            read = is.read(b,start,remain);
            if(read > 0) {
                remain -= read;
                if(remain < 1) break;
                start += read;
            }else{
                break;
            }
        }
        String enc = m_mapper.getCharset(Locale.getDefault());
        // Only the final byte is checked: ten bytes ending in '\0' decode to nine characters.
        if (b[b.length - 1] == '\0')
            return new String(b, from, b.length - 1, enc);
        else
            return new String(b, from, b.length, enc);
    }
}
