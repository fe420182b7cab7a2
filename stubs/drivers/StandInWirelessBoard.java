/*
 * STAND-IN: takes the place of the maker's wireless dual-port board driver in the default driver
 * package (defaultDrivers.jar, built from stubs/drivers). It measures like StandInSerialBoard, on two
 * ports (S11, S21, S12, S22), but is reached over TCP: boardConnect opens a connection to the given
 * address on the scan port (8881, this driver's default, unless changed in the Board Manager), and
 * the board must answer the scan's check command there. stubs/board/StandInNetworkBoard.java is such
 * a board.
 */
import deviceDriver.NetworkScanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

public class StandInWirelessBoard extends StandInSerialBoard {
	/** Board status check command, the same the network scan sends */
	private static final String checkCommand = "\r9\r";

	/** Connect and answer timeout in milliseconds */
	private static final int timeout = 2000;

	private Socket socket = null;

	private BufferedReader boardAnswers = null;

	public int getGeneratorBoardPorts() {
		return 2;
	}

	public int getBoardPorts() {
		return 2;
	}

	public short getDefaultWirelessPort() {
		return 8881;
	}

	/**
	 * Sends the check command and returns the board's answer line.
	 */
	public synchronized String getFirmwareVersion() throws IOException {
		if (socket == null) {
			throw new IOException("No board connected");
		}
		socket.getOutputStream().write(checkCommand.getBytes());
		String answer = boardAnswers.readLine();
		if (answer == null) {
			throw new IOException("The board closed the connection");
		}
		return answer;
	}

	/**
	 * @return Voltage of the board's battery
	 */
	public double getBatteryVoltage() throws IOException {
		getFirmwareVersion();
		return 3.9;
	}

	public synchronized void boardConnect(String address) throws IOException {
		if (connectedPort != null) {
			throw new IOException("A board is already connected at " + connectedPort);
		}
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(address, NetworkScanner.getScanPort()), timeout);
			socket.setSoTimeout(timeout);
			boardAnswers = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			getFirmwareVersion();
		} catch (IOException exception) {
			boardDisconnect();
			throw exception;
		}
		connectedPort = address;
	}

	public synchronized void boardDisconnect() throws IOException {
		connectedPort = null;
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
