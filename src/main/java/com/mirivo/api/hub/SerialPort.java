package com.mirivo.api.hub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Obtained from HUB.getSerialPort. After close, isActive returns false and the other methods throw
 * IOException. Asking the HUB again gives a newly enabled port.
 */
public interface SerialPort {
	/**
	 * Checks if the communication port is active.
	 * @return true if the port is active, otherwise false.
	 */
	public boolean isActive();
	
	/**
	 * Sets the serial port configuration.
	 * @param baud the baud rate
	 * @param bits number of word bits.
	 * @param parity bit if the parity.
	 * @throws IOException I/O IOException exception.
	 */
	public void setConfig(int baud, int bits, int parity) throws IOException;
	
	/**
	 * Sets the serial port flow control.
	 * @param flowControl the flow control type.
	 * @throws IOException I/O IOException exception.
	 */
	public void setFlowControl(int flowControl) throws IOException;
	
	/**
	 * Gets the input stream to read bytes from serial port.
	 * @return the input stream object.
	 * @throws IOException I/O IOException exception.
	 */
	public InputStream getDataInputStream() throws IOException;

	/**
	 * Gets the output stream to write bytes to serial port.
	 * @return the output stream object.
	 * @throws IOException I/O IOException exception.
	 */
	public OutputStream getDataOutputStream() throws IOException;
	
	/**
	 * Close the serial port.
	 * @throws IOException I/O IOException exception.
	 */
	public void close() throws IOException;
}
