/*
 * Drives a device over a pair of byte streams using a framed request and reply protocol, where
 * each frame is a 4-byte header followed by up to 256 data bytes. A daemon receiver thread
 * reassembles incoming frames. It hands event frames to per-port receive queues and passes reply
 * frames to the single caller blocked in transmit, through the shared mLastResponse field and
 * wait/notify on the thread object. getIdent, getSerialPort and the serial port objects issue
 * their commands through transmit. A read failure is kept in mLastError and rethrown by later
 * commands.
 */
package com.mirivo.api.hub;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HUB implements Closeable {
	private static final boolean DEBUG = true;

	/**
	 * Milliseconds transmit waits for a reply; the serial input stream polls at a hundredth of it
	 * (10 ms).
	 */
	private static final int IO_TIMEOUT = 1000;

	public static final int EVENT_NONE = 0;
	public static final int EVENT_SERIAL_PORT_RECV = 1; // (port, data)
	public static final int EVENT_USB_RECV = 2;

	public static final int STATUS_OK = 0;
	public static final int STATUS_NO_RESPONSE = 1;
	public static final int STATUS_NO_DATA = 2;
	public static final int STATUS_INVALID_COMMAND = 3;
	public static final int STATUS_SYNTAX_ERROR = 4;
	public static final int STATUS_INVALID_PARAMETER = 5;

	public static final int SERIAL_PORT_1 = 0;
	public static final int SERIAL_PORT_2 = 1;
	public static final int SERIAL_PORT_3 = 2;

	/**
	 * On receive, byte 0 is the status, byte 1 the event code and bytes 2-3 the data length high
	 * byte first; on send, byte 0 is the command and byte 1 stays zero.
	 */
	private final static int HEADER_SIZE = 4;

	/**
	 * Limits frame data both ways: the receiver rejects a larger length and transmit refuses a
	 * larger payload.
	 */
	private final static int MAX_DATA_SIZE = 256;
	private final static int SERIAL_PORTS = 3;

	private InputStream mBaseInputStream;
	private OutputStream mBaseOutputStream;
	private SerialPortImpl mSerialPorts[];
	/**
	 * Once the receiver sets this, transmit and each port's check() rethrow it on every later
	 * call.
	 */
	private IOException mLastError;
	private ReceiverThread mReceiver;
	private boolean mActive;
	/**
	 * Written by the receiver under the receiver thread's monitor, and cleared by transmit before
	 * each send.
	 */
	private Response mLastResponse;

	/**
	 * Construct a new HUB interface using specified input and output streams.
	 * 
	 * @param inputStream
	 *            the input stream used for receiving bytes from the HUB.
	 * @param outputStream
	 *            the output stream used for sending bytes to the HUB.
	 */
	public HUB(InputStream inputStream, OutputStream outputStream) {
		if (inputStream == null) {
			throw new IllegalArgumentException(
					"The parameter 'inputStream' can not be null");
		}

		if (outputStream == null) {
			throw new IllegalArgumentException(
					"The parameter 'outputStream' can not be null");
		}

		mBaseInputStream = inputStream;
		mBaseOutputStream = outputStream;
		
		startReceiver();
	}

	/**
	 * Construct a new HUB interface using specified file descriptor.
	 * 
	 * @param fd
	 *            the unix file descriptor.
	 */
	public HUB(FileDescriptor fd) {
		if (fd == null) {
			throw new IllegalArgumentException(
					"The parameter 'fd' can not be null");
		}

		mBaseInputStream = new FileInputStream(fd);
		mBaseOutputStream = new FileOutputStream(fd);
		
		startReceiver();
	}
	
	public void close() throws IOException {
		// A second call does nothing, because stopReceiver acts only while mActive is true.
		stopReceiver();
	}

	/**
	 * The port table exists and the HUB is active before the thread starts, so event handling
	 * never sees a null array and stopReceiver closes the streams however early it is called. The
	 * receiver is a daemon: a read blocked on a file descriptor outlives close().
	 */
	private synchronized void startReceiver() {
		mSerialPorts = new SerialPortImpl[SERIAL_PORTS];
		mActive = true;
		mReceiver = new ReceiverThread();
		mReceiver.setDaemon(true);
		mReceiver.start();
	}
	
	private synchronized void stopReceiver() throws IOException {		
		if (mActive) {
			mActive = false;
			// Closing the streams ends the receiver's blocked read where the stream allows it.
			mBaseInputStream.close();
			mBaseOutputStream.close();
		}
	}

	private static final String byteArrayToHexString(byte[] data, int offset,
			int length) {
		final char[] HEX= { '0', '1', '2', '3', '4' , '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
		};
		
		int offs = 0;
		// Three chars per byte, two hex digits and a space, so 0x3A becomes "3A " and the result
		// keeps a trailing space.
		char[] buf = new char[length * 3];
		
		for (int i = 0; i  < length; i++) {
			// The mask removes sign extension, so the byte 0xF3 (-13) still prints as "F3".
			buf[offs++] = HEX[(data[offset + i] >> 4)  & 0x0F];
			buf[offs++] = HEX[(data[offset + i] >> 0)  & 0x0F];
			buf[offs++] = ' ';
		}
		
		return new String(buf, 0, offs);
	}
	
	private void write(byte[] b, int offset, int size) throws IOException {
		if(DEBUG) {
			System.out.println("send(" + size + "):" + byteArrayToHexString(b, offset, size));
		}
		
		mBaseOutputStream.write(b, offset, size);
		// Flushing puts the whole frame on the stream before transmit starts counting its timeout.
		mBaseOutputStream.flush();
	}

	private int read(byte[] b, int offset, int size) throws IOException {
		// May return fewer bytes than asked; the receiver keeps appending until a frame is
		// complete.
		int nbr = mBaseInputStream.read(b, offset, size);
		
		// End of stream becomes an IOException, which ends the receiver loop and closes the HUB.
		if (nbr < 0) {
			throw new IOException("The end of stream has been reached");
		}
		
		if(DEBUG) {
			System.out.println("recv(" + nbr + "):" + byteArrayToHexString(b, offset, nbr));
		}
		
		return nbr;
	}

	private class Response {
		public final int status;
		public final byte[] data;

		public Response(int status, byte[] data) {
			this.status = status;
			this.data = data;
		}
	}

	private class ReceiverThread extends Thread {
		@Override
		public void run() {
			// 260 bytes hold exactly one largest frame, so once complete frames are removed the
			// next one fits.
			byte[] buffer = new byte[HEADER_SIZE + MAX_DATA_SIZE];
			int bufferPos = 0;
			
			try {
				do {
					// Append received bytes to the input buffer.
					bufferPos += read(buffer, bufferPos, buffer.length - bufferPos);
					
					// One read can bring several frames, or part of one, so complete frames are
					// parsed until fewer than a header's bytes remain.
					while (bufferPos >= HEADER_SIZE) {
						// For example, length bytes 0x01 0x02 give 258, over the limit, and the
						// IOException ends the thread.
						int dataLen = ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
						if (dataLen > MAX_DATA_SIZE) {
							throw new IOException("The received packet has invalid length");
						}
						int packetLen = HEADER_SIZE + dataLen;
						
						// Wait more data
						if (bufferPos < packetLen) {
							// The partial frame stays at the front and the next read appends after
							// it.
							break;
						}
						
						int status = buffer[0] & 0xFF;
						// Only OK frames are checked for an event code; any other status is taken
						// as the pending command's reply, with no data.
						if (status == STATUS_OK) {							
							byte[] tmp = new byte[dataLen];
							System.arraycopy(buffer, HEADER_SIZE, tmp, 0, dataLen);
						
							int event = buffer[1] & 0xFF;
							// Event zero marks a reply, and notify wakes transmit, which waits on
							// this same thread object.
							if (event == EVENT_NONE) {
								synchronized (this) {
									mLastResponse = new Response(status, tmp);
									notify();
								}
							} else {
								processEvent(event, tmp);
							}
						} else {
							synchronized (this) {
								mLastResponse = new Response(status, null);
								notify();
							}
						}
						
						// Remove packet from the input buffer.						
						System.arraycopy(buffer, packetLen, buffer, 0, bufferPos - packetLen);
						// The leftover bytes move to the front: with bufferPos 10 and a 7-byte
						// frame, 3 bytes shift to index 0.
						bufferPos -= packetLen;
						
						if (!mActive) {
							break;
						}
					}
				} while (mActive);
			} catch (IOException e) {
				// Stored before closing, so later commands report the real cause instead of a
				// closed stream.
				mLastError = e;
				try {
					// This resolves to HUB.close, since the thread has no close of its own.
					close();
				} catch (IOException ee) {
					ee.printStackTrace();
				}
			}
		}
	}

	/**
	 * For EVENT_SERIAL_PORT_RECV the first data byte is the port and the rest are its bytes, so
	 * data 01 41 42 queues 0x41 and 0x42 on port index 1. Bytes for ports out of range, never
	 * opened or closed are dropped, and other event codes are ignored.
	 */
	private void processEvent(int event, byte[] data) {
		switch (event) {
			case EVENT_SERIAL_PORT_RECV: {
				if (data.length == 0) {
					break;
				}
				int port = data[0] & 0xFF;
				if (port < SERIAL_PORTS && mSerialPorts[port] != null && mSerialPorts[port].isActive()) {
					for (int i = 1; i < data.length; i++) {
						mSerialPorts[port].addContent(data[i]);
					}
				}
			}
			break;
		}
	}

	/**
	 * Synchronized so only one command is in flight, because replies carry nothing to pair them
	 * with a request.
	 */
	private synchronized byte[] transmit(int cmd, byte[] data)
			throws IOException {
		if (mLastError != null) {
			throw mLastError;
		}

		byte[] tmp;
		if (data != null && data.length > 0) {
			if (data.length > MAX_DATA_SIZE) {
				throw new IllegalArgumentException(
						"The parameter 'data' has invalid length");
			}

			tmp = new byte[HEADER_SIZE + data.length];
			tmp[0] = (byte) cmd;
			// The length goes high byte first, as the receiver parses it.
			tmp[2] = (byte) (data.length >> 8);
			tmp[3] = (byte) (data.length);

			System.arraycopy(data, 0, tmp, HEADER_SIZE, data.length);
		} else {
			// Without data, the header alone is sent, with length zero.
			tmp = new byte[HEADER_SIZE];
			tmp[0] = (byte) cmd;
		}

		// A reply that came after an earlier command timed out is not this command's.
		synchronized (mReceiver) {
			mLastResponse = null;
		}

		write(tmp, 0, tmp.length);

		// Wait for response
		if (mLastResponse == null) {
			synchronized (mReceiver) {
				try {
					mReceiver.wait(IO_TIMEOUT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (mLastResponse == null) {
				// A timeout does not set mLastError, so later commands can still succeed.
				throw new IOException("The operation timeout expired");
			}
		}

		if (mLastResponse.status != STATUS_OK) {
			// The status comes from byte 0 of the reply frame.
			throw new HUBException(mLastResponse.status);
		}

		tmp = mLastResponse.data;
		mLastResponse = null;

		return tmp;
	}

	private synchronized byte[] transmit(int cmd) throws IOException {
		return transmit(cmd, null);
	}

	/**
	 * The sub-command goes in as the first data byte, so enablePort(2) sends command 0x10 with
	 * data 01 02.
	 */
	private synchronized byte[] transmit(int cmd, int subCmd, byte[] data)
			throws IOException {
		byte[] tmp;

		if (data != null && data.length > 0) {
			tmp = new byte[data.length + 1];
			tmp[0] = (byte) subCmd;
			System.arraycopy(data, 0, tmp, 1, data.length);
		} else {
			tmp = new byte[] { (byte) subCmd };
		}

		return transmit(cmd, tmp);
	}

	private void enablePort(int port) throws IOException {
		transmit(0x10, 1, new byte[] {(byte) port });
	}

	private void disablePort(int port) throws IOException {
		transmit(0x11, 1, new byte[] {(byte) port });
	}

	private void setPortConfig(int port, int baud, int bits, int parity) throws IOException {
		// The port is the sub-command byte, the baud follows high byte first, so 115200 becomes 00
		// 01 C2 00, and then bits and parity.
		transmit(0x12, port, new byte[] {(byte) (baud >> 24), (byte) (baud >> 16),
				(byte) (baud >> 8), (byte) baud, (byte) bits, (byte) parity });
	}

	private void setPortFlowControl(int port, int flowControl) throws IOException {
		transmit(0x14, port, new byte[] {(byte) flowControl });
	}

	private void writeSerialPort(int port, byte[] data, int offset, int length)
			throws IOException {
		int totalLen = 0;
		while (totalLen < length) {
			// The port byte goes ahead of the chunk, within MAX_DATA_SIZE.
			int chunkLen = Math.min(MAX_DATA_SIZE - 1, length - totalLen);
			byte[] tmp = new byte[chunkLen];

			System.arraycopy(data, offset + totalLen, tmp, 0, chunkLen);
			
			tmp = transmit(0x13, port, tmp);

			// The reply's first two bytes give the count accepted, high byte first. Only that
			// count advances, so unaccepted bytes lead the next chunk. For example, 600 bytes
			// fully accepted go as 255, 255 and 90.
			int nbw = ((tmp[0] & 0xFF) << 8) + (tmp[1] & 0xFF);
			totalLen += nbw;
		}
	}

	/**
	 * Read HUB device indentification.
	 * 
	 * @return the HUB identification.
	 * @throws IOException
	 *             if an I/O error occurred.
	 */
	public HUBIdent getIdent() throws IOException {
		return HUBIdent.parse(transmit(0x01));
	}

	/**
	 * Get serial port interface object
	 * 
	 * @param port
	 * 				the zero-based port number.
	 * @return the serial port interface
	 * @throws IOException
	 *             if an I/O error occurred.
	 */
	public SerialPort getSerialPort(int port) throws IOException {
		
		if (port < 0 || port >= SERIAL_PORTS) {
			throw new IllegalArgumentException(
					"The parameter 'port' has invalid value");
		}
		
		// A closed port is enabled again and replaced by a new object; streams from the old object
		// stay bound to the closed one.
		if (mSerialPorts[port] == null || !mSerialPorts[port].isActive()) {
			enablePort(port);
			// Created only after enablePort returns, so a failed enable leaves the slot as it was.
			mSerialPorts[port] = new SerialPortImpl(port);
		}
		
		return mSerialPorts[port];
	}
	

	private class SerialPortImpl implements SerialPort {

		private int mPort;
		private boolean mActive = true;
		/**
		 * The receiver thread adds while readers remove; the list's monitor also carries the
		 * wait/notify between them.
		 */
		private List<Byte> mRecvQueue = Collections
				.synchronizedList(new ArrayList<Byte>(MAX_DATA_SIZE));
		private InputStream mInputStream;
		private OutputStream mOutputStream;

		public SerialPortImpl(int port) {
			mPort = port;
		}

		/**
		 * A closed port is reported before any stored receiver error.
		 */
		private void check() throws IOException {
			if(!isActive()) {
				throw new IOException("The port is closed");
			}
			
			// Throw the last I/O error
			if (mLastError != null) {
				throw mLastError;
			}
		}

		public boolean isActive() {
			return mActive;
		}

		/**
		 * Runs on the receiver thread; notify wakes a reader waiting for data.
		 */
		public void addContent(byte b) {
			if (isActive()) {
				mRecvQueue.add(b);
				
				synchronized (mRecvQueue) {
					mRecvQueue.notify();
				}
			}
		}
		
		public synchronized void setConfig(int baud, int bits, int parity)
				throws IOException {
			check();
			setPortConfig(mPort, baud, bits, parity);
		}		

		public synchronized void setFlowControl(int flowControl) throws IOException {
			check();
			setPortFlowControl(mPort, flowControl);
		}
		
		public synchronized InputStream getDataInputStream() throws IOException {			
			check();
			
			// One stream per port object, created on first request and reused afterwards.
			if (mInputStream == null) {
				mInputStream = new InputStream() {
					@Override
					public int available() throws IOException {
						check();
						return mRecvQueue.size();
					}

					@Override
					public int read() throws IOException {
						// Polls every 10 ms. available() calls check(), so closing the port or a
						// receiver error ends the wait with an IOException.
						while (available() == 0) {
							synchronized (mRecvQueue) {
								try {
									mRecvQueue.wait(IO_TIMEOUT / 100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						return mRecvQueue.remove(0) & 0xFF;
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						int nbr = 0;
						
						// Only the first byte blocks, then queued bytes are taken up to len; with
						// 3 queued and len 8 it returns 3 without waiting.
						if (len != 0) {					
							do {
								b[off] = (byte) read();
								off++;
							} while (++nbr < len && available() != 0);
						}
						
						return nbr;					
					}

					@Override
					public int read(byte[] b) throws IOException {
						return read(b, 0, b.length);	
					}

					@Override
					public void close() throws IOException {
						// Closing an already closed port throws here, through check().
						check();
						SerialPortImpl.this.close();
					}
				};
			}

			return mInputStream;
		}

		public synchronized OutputStream getDataOutputStream() throws IOException {			
			check();
			
			if (mOutputStream == null) {
				mOutputStream = new OutputStream() {

					@Override
					public void close() throws IOException {
						check();
						SerialPortImpl.this.close();
					}

					@Override
					public void flush() throws IOException {
						check();
						super.flush();
					}

					@Override
					public void write(int b) throws IOException {
						// Each single byte costs a full command round trip.
						write(new byte[] {(byte) b});					
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						check();					
						// Returns only after the device has accepted every byte.
						writeSerialPort(mPort, b, off, len);						
					}

					@Override
					public void write(byte[] b) throws IOException {
						write(b, 0, b.length);
					}
				};
			}
			
			return mOutputStream;			
		}

		public synchronized void close() throws IOException {
			if (mActive) {
				// Cleared first, so addContent drops later bytes and the woken reader's
				// available() throws.
				mActive = false;
				
				synchronized (mRecvQueue) {
					mRecvQueue.notify();
				}
				
				// If this command fails, the port is already marked closed locally.
				disablePort(mPort);
			}
		}
	}
}
