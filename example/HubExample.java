import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import com.mirivo.api.hub.HUB;
import com.mirivo.api.hub.SerialPort;

import standin.HubDevice;

/**
 * Example caller of the library: HubExample PORT [DEVICE]. It talks to the HUB on DEVICE (e.g. a
 * tty), or without DEVICE to the in-process stand-in device, prints its identification, then
 * writes each line of standard input to serial port PORT and prints what the port gives back.
 */
public class HubExample {
	public static void main(String[] args) throws IOException {
		// Without PORT the program exits with status 2 before any HUB is opened.
		if (args.length == 0) {
			System.err.println("usage: HubExample PORT [DEVICE]");
			System.exit(2);
		}

		HUB hub;
		if (args.length > 1) {
			hub = new HUB(new RandomAccessFile(args[1], "rw").getFD());
		} else {
			HubDevice device = HubDevice.startPiped();
			hub = new HUB(device.getHubInputStream(), device.getHubOutputStream());
		}

		try {
			System.out.println(hub.getIdent());
			// A PORT that is not a number makes parseInt throw NumberFormatException, which is an
			// IllegalArgumentException, so the catch below reports it like a refused port.
			SerialPort port = hub.getSerialPort(Integer.parseInt(args[0]));
			port.setConfig(115200, 8, 0);
			port.setFlowControl(0);
			InputStream in = port.getDataInputStream();
			OutputStream out = port.getDataOutputStream();

			BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = lines.readLine()) != null;) {
				// readLine drops the line end, so it is put back. The same array then serves as
				// the receive buffer, because the echo has the length that was written.
				byte[] data = (line + "\n").getBytes();
				out.write(data);
				// A single read may return fewer bytes than asked, so reading goes on until all
				// that was written has come back.
				for (int n = 0; n < data.length;) {
					n += in.read(data, n, data.length - n);
				}
				System.out.print(new String(data));
			}
			port.close();
		} catch (IllegalArgumentException | IOException e) {
			System.err.println("HubExample: " + e.getMessage());
			System.exit(1);
		}
		// Only reached on success, since the error path exits first.
		hub.close();
	}
}
