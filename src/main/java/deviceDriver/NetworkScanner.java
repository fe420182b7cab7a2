package deviceDriver;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Network scanning for wireless boards on user network. <br>
 * Class structure is purely static. <br><br>
 * Main functions to use are {@link #startNetworkScan(NetworkInterface)} and {@link #getScanResult()}.
 */
public class NetworkScanner {
	/** Board status check board network command */
	private static final String checkCommand = "\r9\r";

	/** Socket scanning attempts timeout in milliseconds */
	private static int scanTimeout = 5;

	/** Sockets scanned port, target port for wireless communication */
	private static short commPort = 8881;

	/** List of found network addresses supporting supported open socket */
	private static volatile ArrayList<InetAddress> scanResult = null;

	/** Current completion status of ongoing scan, <b>negative</b> if no scan has been issued */
	private static volatile double currentProgress = -1;

	/** Current ongoing scan thread, <b>null</b> if no scan has been issued */
	private static Thread scanThread = null;

	/**
	 * Starts supported wireless port scans on network to find devices.
	 * 
	 * @param interf Network connection interface to scan on (ie eth0)
	 * 
	 * @throws SocketException Interface does not exist or does not have a valid InetAddress
	 */
	public static void startNetworkScan(NetworkInterface interf) throws SocketException {
		if (interf == null) {
			// A null interface gives IllegalArgumentException rather than the declared
			// SocketException.
			throw new IllegalArgumentException("Passed network interface is null.");
		}

		// Get network address prefix over user main interface address
		InterfaceAddress interfaceIP = getMainIPAddress(interf);
		if (interfaceIP == null) {
			throw new SocketException("No valid IP address found on specified interface.");
		}
		byte[] netID = getNETID(interfaceIP);
		byte[] broadcast = getBroadcast(interfaceIP);

		// A previous scan thread is ended first, so that it can't write into the new scan's state.
		// State is reset before the thread starts, so pollers see 0 and an empty list instead of
		// the previous scan.
		cancelScan();
		currentProgress = 0;
		scanResult = new ArrayList<>();

		// Start scanning thread
		scanThread = new Thread(() -> separateScanThread(netID, broadcast));
		scanThread.start();
	}

	/**
	 * Separate thread body for device scanning
	 * 
	 * @param netID Target scanning network base address
	 * @param broadcast Target scanning network broadcast address
	 */
	private static void separateScanThread(byte[] netID, byte[] broadcast) {
		// A first pass counts the hosts so that progress can be expressed as a fraction: 254 for a
		// /24.
		byte[] currentIP = netID.clone();
		int totalIPAmount = 0;

		incrementValue(currentIP);

		// Counts hosts to offset progress to end when completely over
		while (!ipEquals(currentIP, broadcast)) {
			totalIPAmount++;
			incrementValue(currentIP);
		}

		// Progress stays at or below 0.99 until the loop ends, and only the final assignment sets
		// 1. For example, after 127 of 254 hosts it reads 0.495.
		int currentIPIterated = 0;
		currentIP = netID.clone();

		incrementValue(currentIP); // Avoid scanning base address

		while (!ipEquals(currentIP, broadcast)) {
			// Check interruption
			if (Thread.currentThread().isInterrupted()) {
				// Cancel and clear
				currentProgress = -1;
				// Reached after cancelScan interrupts the thread. -1 and null together mean no
				// scan is held.
				scanResult = null;

				return;
			}

			// Update scan completion (do not offset last digits with network amounts)
			currentProgress = ((double) currentIPIterated / (double) totalIPAmount) * 0.99;
			currentIPIterated++;

			// Extract IP object
			InetAddress currentAddress;
			try {
				currentAddress = InetAddress.getByAddress(currentIP);
			} catch (UnknownHostException exception) {
				// Skip to next address
				incrementValue(currentIP);
				continue;
			}

			// Check address is reachable, using scan timeout
			try (Socket socket = new Socket()) {
				// scanTimeout bounds the connect in milliseconds. Closed or silent hosts throw and
				// are skipped.
				socket.connect(new InetSocketAddress(currentAddress, commPort), scanTimeout);

				// Send communication check over input buffer
				socket.getOutputStream().write(checkCommand.getBytes());
				
				// Wait for return until read is valid or timeout has been reached
				long operationStart = System.nanoTime();
				// This busy-waits up to scanTimeout ms, converted to nanoseconds in int
				// arithmetic. The setter's 1000 ms limit keeps the product at most 1,000,000,000,
				// within int range.
				while (System.nanoTime() - operationStart < scanTimeout * 1000000 && socket.getInputStream().available() == 0) {}

				// Only a host that has answered the check command is a supported device
				if (socket.getInputStream().available() > 0) {
					// Add supporting ip to result map
					synchronized (NetworkScanner.class) {
						scanResult.add(currentAddress);
					}
				}
			} catch (IOException exception) {
				// Nothing special to do if failing to connect, just skip invalid address
			}

			// Increment address
			incrementValue(currentIP);
		}

		// Update scan completion
		currentProgress = 1;
	}

	/**
	 * Returns ongoing scan progression. <br>
	 * Scan must have been issued using {@link #startNetworkScan(NetworkInterface)} before.
	 * 
	 * @return Scan progression, between 0 and 1, or negative if no scan is saved
	 */
	public static double getScanProgress() {
		// -1 means no scan is held, 0 to 0.99 means running, and 1 means finished.
		return currentProgress;
	}

	/**
	 * Returns socket timeout that will be used in device scanning
	 * 
	 * @return Socket connection timeout in milliseconds
	 */
	public static int getScanTimeout() {
		return scanTimeout;
	}

	/**
	 * Returns port that will be used in device scanning
	 * 
	 * @return Scanned sockets port
	 */
	public static short getScanPort() {
		return commPort;
	}

	/**
	 * Sets target port for scanning
	 * 
	 * @param port New target scan port
	 */
	public static void setScanPort(short port) {
		// The port is a short, so only 0 to 32767 can be stored.
		if (port < 0) {			
			throw new IllegalArgumentException("Port parameter passed is negative.");
		}
		commPort = port;
	}

	/**
	 * Sets new socket timeout to use in scanning
	 * 
	 * @param newTimeout New active scanning timeout to use
	 * 
	 * @throws IllegalArgumentException New timeout is not contained between 1 to 1000
	 */
	public static void setScanTimeout(int newTimeout) throws IllegalArgumentException {
		if (newTimeout <= 0 || newTimeout > 1000) {
			throw new IllegalArgumentException("Invalid timeout specified, must be contained between 1 and 1000ms.");
		}
		scanTimeout = newTimeout;
	}

	/**
	 * Returns found devices in latest scan, in a list of {@link InetAddress}, see {@link #startNetworkScan(NetworkInterface)}. <br>
	 * Use {@link #getScanProgress()} to check if scan is over.<br><br>
	 * 
	 * Once the scan is complete, calling this method discards data from class memory. <br><br>
	 * <br>
	 * 
	 * @return List of supported network devices on target user network
	 */
	public static synchronized ArrayList<InetAddress> getScanResult() {
		// While running, this returns a copy of the list the scan thread is still filling. After
		// completion the first call clears state, so a second call returns null.
		if (currentProgress < 1) {

			// Scan not complete, data is kept
			ArrayList<InetAddress> foundSoFar = scanResult;
			return foundSoFar == null ? null : new ArrayList<>(foundSoFar);
		} else {			
			currentProgress = -1;
			ArrayList<InetAddress> savedResult = scanResult;
			scanResult = null;
			
			return savedResult;
		}
	}

	/**
	 * Cancels current ongoing device scan if any.
	 */
	public static void cancelScan() {
		if (scanThread != null && scanThread.isAlive()) {
			scanThread.interrupt();
		}
		
		if (scanThread != null) {
			try {
				// Waits until the thread has finished, including its own cleanup. This returns at
				// once if the thread already ended.
				scanThread.join();
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Returns default native interface for user network.<br> May fail and return <b>null</b> on various conditions.
	 * 
	 * @return Native interface for network, <b>null</b> if not found
	 */
	public static NetworkInterface getDefaultNetworkInterface() {
		// Try to get default network gateway
		InetAddress defaultGateway = null;
		try {			
			defaultGateway = DefaultGateway.getDefaultGateway();
		} catch (IOException exception) {
			// Fail on any exception
			return null;
		}

		if (defaultGateway == null) {
			return null;
		}

		// Iterate through all interfaces to get one on same net family as gateway
		ArrayList<NetworkInterface> networkInterfaces;
		try {
			networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		} catch (SocketException exception) {
			return null;
		}
		
		for (NetworkInterface current : networkInterfaces) {
			// The first interface whose main address shares the gateway's network is returned.
			if (isSameFamily(current, defaultGateway)) {
				return current;
			}
		}
		
		return null;
	}

	/**
	 * Checks if a network address family is the same on an interface. <br><br>
	 * 
	 * In order to use this feature, network interface must have at least a non loopback address (so not 127.0.0.1), 
	 * and not a link local address.
	 * 
	 * @param search Interface to check address on
	 * @param check Address to check for similarity
	 * @return <b>true</b> if address on similar interface netmask, <b>false</b> if not or unsure
	 */
	public static boolean isSameFamily(NetworkInterface search, InetAddress check) {
		InterfaceAddress mainAddress = getMainIPAddress(search);
		
		if (mainAddress == null) {
			// Can't perform check without netmask
			return false;
		}
		
		byte[] interfaceAddress = getNETID(mainAddress);
		byte[] checkAddress = getNETID(check.getAddress(), mainAddress.getNetworkPrefixLength());

		// Compare resulting addresses to check family
		return ipEquals(interfaceAddress, checkAddress);
	}

	/**
	 * Increments input network byte array value by one (e.g. 0xfe -> 0xff, 0x00ff -> 0x0100...)
	 * 
	 * @param input Input array to increment
	 */
	private static void incrementValue(byte[] input) {
		incrementByte(input, input.length - 1);
	}
	
	/**
	 * Increments rightest byte in byte array, and increments next rightest byte if needed
	 * 
	 * @param input Input array to search in
	 * @param index Rightest byte index to increment
	 */
	private static void incrementByte(byte[] input, int index) {
		if (index < 0) {
			return;
		}
		
		// -1 is 0xff as a signed byte. That byte wraps to 0 and carries left, e.g. {10,0,0,255}
		// becomes {10,0,1,0}. A carry out of the first byte is dropped.
		if (input[index] != -1) {
			input[index]++;
		} else {
			input[index] = 0;
			
			if (index > 0) {
				incrementByte(input, index - 1);
			}
		}
	}

	/**
	 * Equality testing for two ip arrays. <br>
	 * Uses custom function to avoid reverse name resolution being performed
	 * 
	 * @param ip1 1st IP to test
	 * @param ip2 2nd IP to test
	 * 
	 * @return <b>true</b> if both address arrays are equal on all bytes
	 */
	private static boolean ipEquals(byte[] ip1, byte[] ip2) {
		if (ip1.length != ip2.length) {
			return false;
		}

		for (int currentElement = 0; currentElement < ip1.length; currentElement++) {
			if (ip1[currentElement] != ip2[currentElement]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns a non loopback and non link local IPv4 address assigned to interface, if any. <br> 
	 * Result is that of first found valid address for interface.
	 * 
	 * @param interf Interface to get address from
	 * @return First valid interface address
	 */
	public static InterfaceAddress getMainIPAddress(NetworkInterface interf) {
		InterfaceAddress selectedAddress = null;

		for (InterfaceAddress currentAddress : interf.getInterfaceAddresses()) {
			// The first IPv4 match in the interface's order is taken: an IPv6 network holds far too
			// many hosts to scan.
			if (currentAddress.getAddress() instanceof Inet4Address && !currentAddress.getAddress().isLoopbackAddress() && !currentAddress.getAddress().isLinkLocalAddress()) {
				selectedAddress = currentAddress;
				break;
			}
		}

		return selectedAddress;
	}

	/**
	 * Returns netid part of a network address
	 * 
	 * @param input Address to process
	 * @return Stripped out netid as array of bytes
	 * @see #getNETID(byte[], int)
	 */
	private static byte[] getNETID(InterfaceAddress input) {
		return getNETID(input.getAddress().getAddress(), input.getNetworkPrefixLength());
	}

	/**
	 * Returns netid part of an network address, using specified CIDR parameter
	 * 
	 * @param rawInput Input network address as byte array
	 * @param CIDR Netmask CIDR notation value
	 * @return Resulting address with the remaining parts of the address (see netmask notation)
	 */
	private static byte[] getNETID(byte[] rawInput, int CIDR) {
		byte[] netid = rawInput.clone();

		// Stipping each elements
		for (int currentByte = 0; currentByte < netid.length; currentByte++) {
			if (CIDR < 8) {
				if (CIDR > 0) {
					// Keep the CIDR leading bits of the byte
					netid[currentByte] &= ~((int) Math.pow(2, 8 - CIDR) - 1);
				} else {
					netid[currentByte] = 0;
				}
			}

			// CIDR counts the prefix bits still left for the following bytes.
			CIDR -= 8;
		}

		return netid;
	}

	/**
	 * Returns broadcast address for input network address
	 * 
	 * @param input Source address to get broadcast from
	 * @return Address with host bits all set to 1
	 */
	private static byte[] getBroadcast(InterfaceAddress input) {
		byte[] rawInput = input.getAddress().getAddress();
		int CIDR = input.getNetworkPrefixLength();

		byte[] bcast = rawInput.clone();

		// Filling each elements
		for (int currentByte = 0; currentByte < bcast.length; currentByte++) {
			if (CIDR < 8) {
				if (CIDR > 0) {
					// Set the trailing host bits of the byte
					bcast[currentByte] |= (int) Math.pow(2, 8 - CIDR) - 1;
				} else {
					bcast[currentByte] = (byte) 0xff;
				}
			}

			CIDR -= 8;
		}

		return bcast;
	}
}
