/*
 * Runs a two-step account registration over one raw socket. RequestRegister connects, answers the
 * server's greeting with a FLAP sign-on frame, and asks for a captcha image with a family 0x17
 * SNAC. It then blocks in the shared read loop until the image reaches the reg listener.
 * SendCaptcha sends the email and typed code on that same open connection, blocks again until an
 * accept or deny reply reaches the UIN listener, and closes the socket. Both methods share the
 * socket, streams, sequence counter and stop flag, so RequestRegister must succeed first.
 */
package com.x19.xlive.messenger.services.icq;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class RegistrationICQ {
	public interface OnResponceRegListener {
		void sendResponce(Drawable pic);
	}
	public interface OnResponseUinListener {
		void sendResponse(String uin);
	}
	private OnResponceRegListener onResponceRegListener;
	private OnResponseUinListener onResponceUinListener;
	/**
	 * Sequence number for outgoing frames; each sent frame, hello included, takes the current
	 * value and increments it.
	 */
	int regSeq = 0x3040;
	Socket socket;
	InputStream regIStream;
	OutputStream regOStream;
	/**
	 * Returns -1 only if the write fails, and 0 otherwise; the accept or deny outcome arrives only
	 * through the listener.
	 */
	public synchronized int SendCaptcha(String email, String checkCode, OnResponseUinListener listener) {
		Log.i("CAPTCHA", checkCode);
		this.onResponceUinListener = listener;
		int mypos = 0;
		// Sized for a fixed layout. For a 5-char email and a 4-char code: 68 bytes, email at
		// 46..50 with a zero at 51, 0xE3 0x07 at 56..57, 9 at 61, the code length word at 62, and
		// the code at 64..67, ending exactly at the buffer's end.
		byte[] data = new byte[59 + email.length() + checkCode.length()];
		data[1] = 0x01;
		int sLen = 51 + email.length();
		Util.putWord(data, 2, sLen);
		data[8] = 0x28;
		// The count includes a zero terminator, which stays zero because new arrays start zeroed.
		data[44] = (byte) (email.length() + 1);
		byte[] emailBytes = new byte[email.length()];
		emailBytes = Util.stringToByteArray(email);
		mypos = 46;
		for (int i=0; i<email.length(); i++) {
			data[mypos+i] = emailBytes[i];
		}
		mypos += email.length()+1;
		mypos += 4;
		data[mypos] = (byte) 0xE3;
		data[mypos+1] = 0x07;

		mypos += 4;
		data[mypos+1] = 9;
		
		mypos += 2;
		Util.putWord(data, mypos, checkCode.length());
		mypos += 2;
		byte[] codeBytes = new byte[checkCode.length()];
		codeBytes = Util.stringToByteArray(checkCode);
		for (int i=0; i<checkCode.length(); i++) {
			data[mypos+i] = codeBytes[i];
		}
		// Family 0x0017, subtype 0x0004, with the email and code payload built above.
		SnacPacket reply = new SnacPacket(
				this.regSeq++, 0x0017, 0x000004, 0L,
				new byte[0], data);
		try {
			regOStream.write(reply.toByteArray());
			regOStream.flush();
		} catch (Exception ex) {
			Log.e("SendCaptcha", ""+ex);
			// The socket stays open here, so a later RequestRegister closes it before
			// reconnecting.
			return -1;
		}

		isPicStop = false;
		// run() is called directly, so the read loop runs on the caller's thread and this method
		// returns only after a reply, the end of the stream or a silent server sets isPicStop.
		// The registration is then over and its socket is closed.
		regThread.run();
		try {
			socket.close();
		} catch (IOException ex) {}
		return 0;
	}
	
	/**
	 * Closes any earlier connection first, so it can be called again. Any exception, from the host
	 * lookup, port parsing, connecting or I/O, returns -1.
	 */
	public synchronized int RequestRegister(String icq_host, String icq_port,
			OnResponceRegListener listener) {
		this.onResponceRegListener = listener;
		try {
			if (socket != null) {
				socket.close();
			}
			if (regIStream != null) {
				regIStream.close();
			}
			if (regOStream != null) {
				regOStream.close();
			}
			InetAddress servIP = null;
			servIP = InetAddress.getByName(icq_host);
			if (servIP==null)  Log.e("ReqReg", "InetAddress is null");
			socket = new Socket(servIP, Integer.parseInt(icq_port));
			// A blocking read that waits this long throws SocketTimeoutException, which the read
			// loop treats as the end.
			socket.setSoTimeout(READ_TIMEOUT);
			// Buffered, so the read loop's idle branch can use mark and reset.
			regIStream = new BufferedInputStream(socket.getInputStream());
			regOStream = socket.getOutputStream();
			byte[] helloData = new byte[10];
			Log.i("reqReg", "get HELLO");
			// The server's greeting is read only to consume it; the buffer is then overwritten
			// with the reply.
			regIStream.read(helloData);
			Log.i("reqReg", "Sending Hello");
			// Channel-1 frame: 0x2A marker, sequence word at 2, payload length 4 at offset 4,
			// payload 0x00000001.
			helloData[0] = 0x2A;
			helloData[1] = 0x01;
			Util.putWord(helloData, 2, regSeq++);
			helloData[4] = 0;
			helloData[5] = 4;
			helloData[6] = 0;
			helloData[7] = 0;
			helloData[8] = 0;
			helloData[9] = 0x01;
			regOStream.write(helloData);
			regOStream.flush();
			
			Log.i("reqReg", "sending pic request");
			byte[] reqPic = new byte[2];
			reqPic[0] = 0x00;
			reqPic[1] = 0x00;
			// The image is expected back as family 0x17 subtype 0x0d, handled in the read loop.
			SnacPacket reply = new SnacPacket(regSeq++, 0x0017, 0x000c, 0L, new byte[0], reqPic);
			regOStream.write(reply.toByteArray());
			regOStream.flush();
			Log.i("reqReg", "done");
			isPicStop = false;
			// Unlike in SendCaptcha, the socket is left open afterwards for the captcha reply.
			regThread.run();
		} catch (Exception e) {
			Log.e("ReqRegister", ""+e);
			return -1;
		}
		return 0;
	}
	
	/**
	 * How long, in ms, a read waits for the server before the registration gives up.
	 */
	static final int READ_TIMEOUT = 30000;
	BitmapDrawable dRegPic;
	/**
	 * Stop flag for the read loop; it starts true so the loop does nothing until a request clears
	 * it.
	 */
	boolean isPicStop = true;
	/**
	 * Only its run() is used, called directly. Each pass reads one frame, or waits for one byte,
	 * and dispatches on the first two payload words.
	 */
	Thread regThread = new Thread(){
		  public void run(){
			while(!isPicStop){
			  try {
				if (regIStream != null) {
				  Log.i("THREAD", "available "+regIStream.available());
				}
			    if(regIStream.available()>0){
				Log.i("Thread", "input stream available");
			      // FLAP header, payload length is at offset 4
			      byte[] reqFlap = new byte[6];
			      int length;
			      int mypos;
			      new DataInputStream(regIStream).readFully(reqFlap);
			      length = Util.getWord(reqFlap, 4);
			      byte[] idata = new byte[length];
			      mypos = 0;
			      int last = length;
			      byte[] b=new byte[length];
			      int readed;
			      // A single read may return fewer bytes, so reading repeats until the whole
			      // payload is gathered.
			      do {
			        readed = regIStream.read(b, 0, last);
			        if (readed < 0) {
			          isPicStop = true;
			          // The short-packet errors below leave isPicStop unset, so reading continues.
			          throw new EOFException("connection closed");
			        }
			        for (int i=0; i<readed; i++) {
			          idata[mypos] = b[i];
			          mypos++;
			        }
			        last -= readed;
			      } while (last > 0);
			      if (length < 4) {
			        throw new IOException("packet too short");
			      }
			      Integer snac1 = Util.getWord(idata, 0);
			      Integer snac2 = Util.getWord(idata, 2);
			      if ((snac1 == 0x17) && (snac2 == 0x0d)) {
			        Log.i("THREAD", "get image");
			        // Skips a length-prefixed field and 2 more bytes. If the word at 12 is 3,
			        // mypos becomes 12+2+3+2 = 19, the image length word is at 19, and the image
			        // starts at 21.
			        mypos = 12;
			        if (mypos + 2 > length) {
			          throw new IOException("packet too short");
			        }
			        Integer iLen = Util.getWord(idata, mypos);
			        mypos += (2+iLen+2);
			        if (mypos + 2 > length) {
			          throw new IOException("packet too short");
			        }
			        iLen = Util.getWord(idata, mypos);
			        Log.i("THREAD", "len = "+iLen);
			        mypos += 2;
			        if (iLen < 0 || iLen > length - mypos) {
			          throw new IOException("image length out of range");
			        }
			        Log.i("THREAD", "reading image");
			        byte[] regImage = new byte[iLen];
			        for (int i=0; i < iLen; i++) {
			          regImage[i] = idata[mypos+i];
			        }
			        // Set before the callback, so the loop ends after this pass.
			        isPicStop = true;
			        Log.i("THREAD", "converting");
					dRegPic = new BitmapDrawable(BitmapFactory.decodeByteArray(regImage, 0, iLen));
			        Log.i("THREAD", "call sendResponce");
			        onResponceRegListener.sendResponce(dRegPic);
			      }
			      // Registration denied
			      if ((snac1 == 0x17) && (snac2 == 0x01)) {
				Log.i("THREAD", "registration denided");
				// A null UIN tells the listener the registration was refused.
				onResponceUinListener.sendResponse(null);
				isPicStop = true;
			      }
			      // User accepted and registered
			      if ((snac1 == 0x17) && (snac2 == 0x05)) {
			        Log.i("THREAD", "accepted");
			        // UIN bytes are taken in reverse order
			        if (length < 60) {
			          throw new IOException("packet too short");
			        }
			        byte[] buin = new byte[4];
			        // Bytes 56..59 are copied from 59 down to 56, so a packet needs at least 60
			        // bytes.
			        buin[0] = idata[59];
			        buin[1] = idata[58];
			        buin[2] = idata[57];
			        buin[3] = idata[56];
			        long iuin = Util.getDWord(buin, 0);
		        	String suin = String.valueOf(iuin);
		        	isPicStop = true;
				onResponceUinListener.sendResponse(suin);
			      }
			    } else {
			      // Waits for the next byte and keeps it for the header; the end of the stream
			      // or a server silent for READ_TIMEOUT ends the loop.
			      regIStream.mark(1);
			      if (regIStream.read() < 0)
			        throw new EOFException("connection closed");
			      regIStream.reset();
			    }
			  } catch (Exception ex) {
			    // Other errors, such as a short packet, are only logged, and the loop goes on to
			    // the next frame.
			    Log.e("Read pic thread", "error "+ex.toString());
			    if (ex instanceof EOFException || ex instanceof SocketTimeoutException)
			      isPicStop = true;
			  }
		    }
		  }
	};
}
