package com.x19.xlive.messenger.services;

import com.x19.xlive.XException;
import com.x19.xlive.messenger.Traffic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Thin wrapper over a blocking socket. Every failure becomes an XException: code 123 for a
 * SecurityException, 120 for anything else.
 */
public final class TcpSocket {

    private Socket sc;
    private InputStream is;
    private OutputStream os;
  
    /* Connects to a socket using the host and port specified. */
    public void connect(String host, int port) throws XException {
        try {

            sc = new Socket(InetAddress.getByName(host), port);

            os = sc.getOutputStream();
            is = new PushbackInputStream(sc.getInputStream());

        } catch(SecurityException e) {
            throw new XException("TcpSocket:connect", Integer.valueOf(123));
        } catch (IOException e) {
            throw new XException("TcpSocket:connect", Integer.valueOf(120));
        }  catch (Exception e) {
            throw new XException("TcpSocket:connect", Integer.valueOf(120));
        }
    }

    /**
     * Like connect, after closing the earlier socket, if any.
     */
    public void connectForReadingTo(String host, int port) throws XException {
        close();
        try {

            sc = new Socket(InetAddress.getByName(host), port);

            os = sc.getOutputStream();
            is = new PushbackInputStream(sc.getInputStream());

        } catch(SecurityException e) {
            throw new XException("TcpSocket:connect", Integer.valueOf(123));
        } catch (IOException e) {
            throw new XException("TcpSocket:connect", Integer.valueOf(120));
        }  catch (Exception e) {
            throw new XException("TcpSocket:connect", Integer.valueOf(120));
        }  
    }

    public final int read() throws XException {
        try {
            // At end of stream this returns -1 rather than throwing, unlike read(byte[], int,
            // int).
            return is.read();
        } catch (Exception e) {
            throw new XException("TcpSocket:read", Integer.valueOf(120));
        }
    }


    /**
     * Polls every 100 ms with no timeout. It returns once at least one byte is available, and
     * throws once the peer has closed the connection or the thread is interrupted.
     */
    public void waitData() throws XException {
        while(0 == available()) {
            if (isEndOfStream())
                throw new XException("TcpSocket:waitData", Integer.valueOf(120));
            try {
                Thread.sleep(100);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new XException("TcpSocket:waitData", Integer.valueOf(120));
            }
        }
    }

    /**
     * Tells whether the peer has closed the connection, waiting at most 1 ms for a byte; a byte
     * that comes is kept for the next read.
     */
    private boolean isEndOfStream() throws XException {
        try {
            sc.setSoTimeout(1);
            int b = is.read();
            if (-1 == b)
                return true;
            ((PushbackInputStream) is).unread(b);
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
            throw new XException("TcpSocket:read", Integer.valueOf(120));
        } finally {
            try {
                sc.setSoTimeout(0);
            } catch (IOException e) {}
        }
        return false;
    }

    /**
     * Reads up to length bytes of data from the input stream into an array of bytes,
     * but no more than are currently available, so it does not wait for data.
     * The number of bytes actually read is returned as an integer; 0 if nothing is available.
     * End of stream is reported as an exception.
     */
    public int read(byte[] data, int offset, int length) throws XException {
        
        int bRead = 0;

        try {
            // Clamping length to available() keeps is.read from blocking.
            int available = is.available();
            if(0 == available && 0 < length && isEndOfStream())
                throw new IOException("EOF");
            if(length > available)
                length = available;

            if(0 == length) bRead = 0;
            else {
                bRead = is.read(data, offset, length);
                if(-1 == bRead){
                    throw new IOException("EOF");
                }
                // Traffic is counted as 1.5 times the bytes, rounded down: 100 bytes adds 150, 3
                // bytes adds 4.
                Traffic.addInTraffic(bRead * 3 / 2);
            }

            return bRead;
        } catch (IOException e) {
            throw new XException("TcpSocket:read", Integer.valueOf(120));
        }
    }


    /**
    * Reads data.length bytes of data from the input stream into an array of bytes,
    * waiting for more data until the array is filled. The number of bytes read is returned as an integer.
    */
    public final int readFully(byte[] data) throws XException {
        int bReadSum = 0;

        // Null or empty input returns 0 without touching the stream.
        if( (null==data) || (data.length==0) )
            return bReadSum;

        try {
            do {
                int bRead = is.read(data, bReadSum, data.length-bReadSum);
                if(-1 == bRead){
                    throw new IOException("EOF");
                }
                // After a zero-byte read the method polls for data before looping again.
                if( 0 == bRead) {
                    waitData();
                }
                bReadSum += bRead;

            } while(bReadSum < data.length);
            // Traffic is recorded once, only after the whole array is filled.
            Traffic.addInTraffic(bReadSum * 3 / 2);
        } catch (IOException e) {
            throw new XException("TcpSocket:readFully", Integer.valueOf(120));
        }

       return bReadSum;
   }


  /* Writes data.length bytes of data to the output stream using the supplied array of bytes data. */
  public final void write(byte[] data) throws XException {
    // A null array throws NullPointerException, not XException.
    write(data, 0, data.length);
  }

  /* Writes length bytes of data from byte array buffer data, starting at offset offset. */
  public void write(byte[] data, int offset, int length) throws XException {
    try {
      os.write(data, offset, length);
    } catch (IOException e) {
      throw new XException("TcpSocket:write", Integer.valueOf(120));
    }
    // Traffic is counted only when the write did not throw.
    Traffic.addOutTraffic(length * 3 / 2);
  }

  
  /* Flushes output stream. */
  public void flush() throws XException {
    try {
      os.flush();
    } catch (IOException e) {
      throw new XException("TcpSocket:flush", Integer.valueOf(120));
    }
  }
  
  /* Returns amount of bytes currently available in the input stream. */
  public int available() throws XException {
    try {
      return is.available();
    } catch (IOException e) {
      throw new XException("TcpSocket:available", Integer.valueOf(120));
    }
  }
  
  /* Closes the socket connection, and also closes the associated input and output streams. */
  public void close() {
    // Any failure is ignored. If is.close throws, os.close is skipped, but the socket close below
    // still runs.
    try {
        is.close();
        os.close();
    } catch (Exception e) {}

    try {
        sc.close();
    } catch (Exception e) {}

  }

   /**
    * Returns false before any connect call.
    */
   public boolean isConnected() {
       if(null!=sc) {
            return sc.isConnected();
       }
       return false;
   }

   /**
    * Returns true before any connect call.
    */
   public boolean isClosed() {
       if(null!=sc) {
            return sc.isClosed();
       }
       return true;
   }
}
