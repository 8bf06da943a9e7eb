/*
 * A plain stand-in for the HUB device, which these machines lack: not the device, only enough of
 * it to let the library run. It speaks the packet format that HUB documents, keeps which of its
 * three serial ports are enabled, and loops each port back: bytes written to a port come back as
 * an unsolicited receive event of that port. Serial configuration and flow control are checked
 * and acknowledged, nothing more.
 */
package standin;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import com.mirivo.api.hub.HUB;

/**
 * Stand-in HUB device serving one input and one output stream on its own thread. It ends when its
 * input ends, closing its output.
 */
public class HubDevice extends Thread {
	/** The identification data: name;version;model. */
	private static final String IDENT = "HUB stand-in;1.0;stub";

	private static final int PORTS = 3;

	private final DataInputStream mInputStream;
	private final OutputStream mOutputStream;
	private final boolean[] mEnabled = new boolean[PORTS];
	private InputStream mHubInputStream;
	private OutputStream mHubOutputStream;

	/**
	 * Construct a stand-in device on the given streams; start() serves them.
	 * 
	 * @param inputStream
	 *            the stream the device reads commands from.
	 * @param outputStream
	 *            the stream the device writes replies and events to.
	 */
	public HubDevice(InputStream inputStream, OutputStream outputStream) {
		mInputStream = new DataInputStream(inputStream);
		mOutputStream = outputStream;
	}

	/**
	 * Start a stand-in device on a pair of pipes, for in-process use.
	 * 
	 * @return the started device; the library takes getHubInputStream and getHubOutputStream.
	 * @throws IOException
	 *             if the pipes can not be connected.
	 */
	public static HubDevice startPiped() throws IOException {
		PipedInputStream commands = new PipedInputStream();
		PipedInputStream replies = new PipedInputStream();
		HubDevice device = new HubDevice(commands, new PipedOutputStream(replies));
		device.mHubInputStream = replies;
		device.mHubOutputStream = new PipedOutputStream(commands);
		device.start();
		return device;
	}

	/**
	 * Get the stream the library reads the device's packets from.
	 * 
	 * @return the input stream for the library.
	 */
	public InputStream getHubInputStream() {
		return mHubInputStream;
	}

	/**
	 * Get the stream the library writes its commands to.
	 * 
	 * @return the output stream for the library.
	 */
	public OutputStream getHubOutputStream() {
		return mHubOutputStream;
	}

	/**
	 * Serve standard input and output, e.g. behind a pseudo-terminal.
	 * 
	 * @param args
	 *            not used.
	 */
	public static void main(String[] args) {
		new HubDevice(new FileInputStream(FileDescriptor.in),
				new FileOutputStream(FileDescriptor.out)).run();
	}

	@Override
	public void run() {
		try {
			while (true) {
				int cmd = mInputStream.readUnsignedByte();
				mInputStream.readUnsignedByte(); // the event byte, 0 in a command
				byte[] data = new byte[mInputStream.readUnsignedShort()];
				mInputStream.readFully(data);
				answer(cmd, data);
			}
		} catch (IOException e) {
			// The input has ended (or the library's side is gone): the device stops.
		} finally {
			try {
				mOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void answer(int cmd, byte[] data) throws IOException {
		int status = check(cmd, data);
		if (status != HUB.STATUS_OK) {
			send(status, HUB.EVENT_NONE, new byte[0]);
		} else if (cmd == 0x01) {
			send(status, HUB.EVENT_NONE, IDENT.getBytes(StandardCharsets.US_ASCII));
		} else if (cmd == 0x13) {
			int count = data.length - 1;
			send(status, HUB.EVENT_NONE, new byte[] { (byte) (count >> 8), (byte) count });
			// Loop-back: the bytes come back as a receive event of the same port.
			send(status, HUB.EVENT_SERIAL_PORT_RECV, data);
		} else {
			if (cmd == 0x10 || cmd == 0x11) {
				mEnabled[data[1]] = cmd == 0x10;
			}
			send(status, HUB.EVENT_NONE, new byte[0]);
		}
	}

	/**
	 * 0x01 identification, []; 0x10 enable and 0x11 disable, [1, port]; 0x12 serial configuration,
	 * [port, baud (4 bytes), bits, parity]; 0x13 write, [port, bytes...]; 0x14 flow control, [port,
	 * flowControl].
	 */
	private int check(int cmd, byte[] data) {
		int length;
		switch (cmd) {
			case 0x01:
				return data.length == 0 ? HUB.STATUS_OK : HUB.STATUS_SYNTAX_ERROR;
			case 0x10:
			case 0x11:
				if (data.length != 2) {
					return HUB.STATUS_SYNTAX_ERROR;
				}
				return data[1] >= 0 && data[1] < PORTS ? HUB.STATUS_OK : HUB.STATUS_INVALID_PARAMETER;
			case 0x12:
				length = 7;
				break;
			case 0x13:
				length = Math.max(1, data.length);
				break;
			case 0x14:
				length = 2;
				break;
			default:
				return HUB.STATUS_INVALID_COMMAND;
		}
		if (data.length != length) {
			return HUB.STATUS_SYNTAX_ERROR;
		}
		if (data[0] < 0 || data[0] >= PORTS || !mEnabled[data[0]]
				|| (cmd == 0x12 && (data[5] < 5 || data[5] > 8))) {
			return HUB.STATUS_INVALID_PARAMETER;
		}
		return HUB.STATUS_OK;
	}

	private void send(int status, int event, byte[] data) throws IOException {
		byte[] packet = new byte[4 + data.length];
		packet[0] = (byte) status;
		packet[1] = (byte) event;
		packet[2] = (byte) (data.length >> 8);
		packet[3] = (byte) data.length;
		System.arraycopy(data, 0, packet, 4, data.length);
		mOutputStream.write(packet);
		mOutputStream.flush();
	}
}
