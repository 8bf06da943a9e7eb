package com.mirivo.api.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.HubDevice;

public class HUBTest {
	/** What the library sent to the stand-in. */
	private final ByteArrayOutputStream mSent = new ByteArrayOutputStream();
	/** The device end of a pipe the library reads: the test plays a device that answers only mReply. */
	private final PipedOutputStream mDevice = new PipedOutputStream();
	/** What the silent device answers to the next command, if anything. */
	private byte[] mReply;
	/** Counts the library's closes of the silent device's two streams. */
	private final CountDownLatch mClosed = new CountDownLatch(2);

	/**
	 * FilterOutputStream sends array writes through write(int) one byte at a time, so overriding
	 * only write(int) records every byte in mSent before passing it on.
	 */
	private HUB openStandIn() throws Exception {
		HubDevice device = HubDevice.startPiped();
		return new HUB(device.getHubInputStream(), new FilterOutputStream(device.getHubOutputStream()) {
			@Override
			public void write(int b) throws IOException {
				mSent.write(b);
				super.write(b);
			}
		});
	}

	/**
	 * The library's output goes into a pipe nobody reads. The device's answers come only through
	 * mDevice, and only when the library flushes.
	 */
	private HUB openSilentDevice() throws Exception {
		return new HUB(new PipedInputStream(mDevice) {
			@Override
			public void close() throws IOException {
				mClosed.countDown();
				super.close();
			}
		}, new PipedOutputStream(new PipedInputStream()) {
			@Override
			public void flush() throws IOException {
				// The reply is written after the command's flush and cleared, so exactly one
				// command gets it.
				super.flush();
				if (mReply != null) {
					mDevice.write(mReply);
					mDevice.flush();
					mReply = null;
				}
			}

			@Override
			public void close() throws IOException {
				mClosed.countDown();
				super.close();
			}
		});
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so a substring match means the exact byte sequence
	 * was sent, contiguously, somewhere in mSent.
	 */
	private boolean sent(int... packet) {
		byte[] bytes = new byte[packet.length];
		for (int i = 0; i < packet.length; i++) {
			bytes[i] = (byte) packet[i];
		}
		return mSent.toString(StandardCharsets.ISO_8859_1)
				.contains(new String(bytes, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void getIdentReadsTheDeviceIdentification() throws Exception {
		HUB hub = openStandIn();
		HUBIdent ident = hub.getIdent();
		assertEquals("HUBIdent [Name=HUB stand-in,Version=1.0,Model=stub]", ident.toString());
		hub.close();
	}

	@Test
	public void serialPortWritesAreLoopedBackWholeAndCloseEndsThePort() throws Exception {
		HUB hub = openStandIn();
		SerialPort port = hub.getSerialPort(HUB.SERIAL_PORT_3);
		port.setConfig(115200, 8, 0);
		port.setFlowControl(0);
		// 115200 is 0x0001C200; the port comes first in the data.
		assertTrue(sent(0x12, 0, 0, 7, 2, 0x00, 0x01, 0xC2, 0x00, 8, 0));
		// Flow control command 0x14 with 2 data bytes: port 2, flow control 0.
		assertTrue(sent(0x14, 0, 0, 2, 2, 0));
		// 300 bytes is more than the 256 data bytes the receiver takes in one packet, so the echo
		// matches only if the data is split into packets and rejoined in order. The values wrap
		// after 255, so reordering would show.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		port.getDataOutputStream().write(data);
		InputStream in = port.getDataInputStream();
		byte[] echo = new byte[data.length];
		// A read may return part of the echo, so the loop collects all 300 bytes.
		for (int n = 0; n < echo.length;) {
			n += in.read(echo, n, echo.length - n);
		}
		assertTrue(Arrays.equals(data, echo));

		port.close();
		assertFalse(port.isActive());
		try {
			port.getDataInputStream();
			fail("closed port gave a stream");
		} catch (IOException e) {
			assertEquals("The port is closed", e.getMessage());
		}
		// After close, the same port number gives a new, active SerialPort rather than the closed
		// object.
		SerialPort again = hub.getSerialPort(HUB.SERIAL_PORT_3);
		assertNotSame(port, again);
		assertTrue(again.isActive());
		hub.close();
	}

	@Test
	public void refusedCommandsThrowAndLeaveTheHubUsable() throws Exception {
		HUB hub = openStandIn();
		try {
			hub.getSerialPort(HUB.SERIAL_PORT_1).setConfig(9600, 9, 0);
			fail("9 bits accepted");
		} catch (HUBException e) {
			assertEquals(HUB.STATUS_INVALID_PARAMETER, e.getStatusCode());
			assertEquals("Wrong command parameter", e.getMessage());
		}
		// The refusal leaves the HUB working, so the next command still gets its answer.
		assertEquals("HUB stand-in", hub.getIdent().getName());
		try {
			// The literal 3 is refused by the library with IllegalArgumentException, not by a
			// device status.
			hub.getSerialPort(3);
			fail("port 3 accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("The parameter 'port' has invalid value", e.getMessage());
		}
		hub.close();
	}

	@Test
	public void receiverErrorPaths() throws Exception {
		HUB hub = openSilentDevice();
		// A refused reply is not kept for the next command, which has no reply.
		mReply = new byte[] { HUB.STATUS_SYNTAX_ERROR, 0, 0, 0 };
		try {
			// The reply is a bare 4-byte header: status SYNTAX_ERROR, event 0, length 0.
			hub.getIdent();
			fail("refused reply ignored");
		} catch (HUBException e) {
			assertEquals(HUB.STATUS_SYNTAX_ERROR, e.getStatusCode());
		}
		try {
			// mReply was cleared by the previous flush, so nothing answers and the call ends in
			// the timeout.
			hub.getIdent();
			fail("no reply, no timeout");
		} catch (IOException e) {
			assertEquals("The operation timeout expired", e.getMessage());
		}
		// A reply that comes after the timeout is not the next command's.
		mDevice.write(new byte[] { 0, 0, 0, 0 });
		mDevice.flush();
		Thread.sleep(200); // the receiver takes it before the next command
		// If the late OK reply were taken, this getIdent would not fail with
		// STATUS_INVALID_COMMAND.
		mReply = new byte[] { HUB.STATUS_INVALID_COMMAND, 0, 0, 0 };
		try {
			hub.getIdent();
			fail("late reply taken");
		} catch (HUBException e) {
			assertEquals(HUB.STATUS_INVALID_COMMAND, e.getStatusCode());
		}

		// A length over 256 breaks the stream: the HUB closes and keeps the error.
		mDevice.write(new byte[] { 0, 0, 0x01, 0x01 });
		mDevice.flush();
		// Both closes happening without any call shows that the receiver shut the input and output
		// on its own.
		assertTrue(mClosed.await(5, TimeUnit.SECONDS));
		try {
			// Later commands fail with the stored error rather than timing out.
			hub.getIdent();
			fail("broken stream ignored");
		} catch (IOException e) {
			assertEquals("The received packet has invalid length", e.getMessage());
		}
	}

	@Test
	public void closeRightAfterConstructionClosesBothStreams() throws Exception {
		HUB hub = openSilentDevice();
		hub.close();
		// The count is already 0 with no waiting, so close shuts both streams before returning.
		assertEquals(0, mClosed.getCount());
		try {
			hub.getIdent();
			fail("command after close sent");
		} catch (IOException e) {
			// the closed output refuses the command
		}
	}
}
