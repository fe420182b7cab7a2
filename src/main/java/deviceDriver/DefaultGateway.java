package deviceDriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Utility class to retreive local network default gateway. <br><br>
 * Requires valid OS calls for Windows / Linux / Mac systems.
 */
public class DefaultGateway {
	/**
	 * Retreive default local network gateway using OS route listing. <br>
	 * Note : this function returns the FIRST valid default gateway found. <br>
	 * Behaviour is undefined if multiple default gateways exists on machine. <br>
	 * Throws an exception if no default gateway is found.
	 * 
	 * @return IP address of found gateway, throws exception if not found
	 * @throws IOException
	 */
	public static InetAddress getDefaultGateway() throws IOException {
		// Get default OS route command
		OS currentPlatform = getCurrentOS();
		// On Linux the IPv4 and IPv6 tables are listed in one call. The ';' separator needs a
		// shell, so the command goes through sh -c below.
		String runningCommand;
		if (currentPlatform == OS.LINUX) {
			runningCommand = "ip route list;ip -6 route list"; 
		} else {
			// Same command for windows and mac
			runningCommand = "netstat -rn"; 
		}

		ProcessBuilder processBuilder;
		// Start native command
		if (currentPlatform == OS.WINDOWS) {
			// cmd /c runs the single string and then exits, so the output stream ends and readLine
			// eventually returns null.
			processBuilder = new ProcessBuilder("cmd", "/c", runningCommand);
		} else {
			// Same command for linux and mac
			processBuilder = new ProcessBuilder("sh", "-c", runningCommand);
		}

		// Execute command
		Process process = processBuilder.start();
		
		// Read output of command
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		} catch (UnsupportedOperationException exception) {
			throw new IOException(
					"Exception occurred while sending the system command:\n" + exception);
		}

		while (true) {
			// Read lines
			String currentLine;
			try {
				currentLine = reader.readLine();
			} catch (IOException exception) {
				reader.close();
				throw new IOException("Exception occurred while reading command output:\n" + exception);
			}	

			if (currentLine == null) {
				break;
			}

			// Checks if line is default route
			StringTokenizer tokenized = new StringTokenizer(currentLine);
			// Blank lines have no tokens and are skipped.
			if (tokenized.hasMoreTokens()) {
				String firstToken = tokenized.nextToken();

				// Line must start with "default" keyword or have a default route (0.0.0.0 or ::) in its first tokens
				if (!firstToken.equals("default") && 
						(!isDefaultRoute(firstToken)) &&
						(!tokenized.hasMoreTokens() || (!isDefaultRoute(tokenized.nextToken())))
						&& (!tokenized.hasMoreTokens() || (!isDefaultRoute(tokenized.nextToken())))) {
					continue;
				}

				// Simply scan line for first valid address
				InetAddress foundAddress = searchValidIP(tokenized);
				// null means the rest of this line held no usable address, so scanning continues
				// with the next line.
				if (foundAddress != null) {
					// Valid default network address found
					reader.close();

					// Allow command to exit
					try {
						// The child process is waited for before returning. An interrupt is
						// restored on the thread rather than swallowed, and the found address is
						// still returned.
						process.waitFor();
					} catch (InterruptedException exception) {
						Thread.currentThread().interrupt();
					}
					
					return foundAddress;
				}
			}
		}

		// Allow command to exit
		try {
			process.waitFor();
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
		}

		// Also reached when the command printed nothing.
		reader.close();
		process.getErrorStream().close();
		throw new IOException("No valid default gateway found");
	}

	/**
	 * Returns first valid network address found on line
	 * 
	 * @param line Line to scan on
	 * @return First {@link InetAddress} found convertable in line
	 */
	private static InetAddress searchValidIP(StringTokenizer line) {
		while (line.hasMoreTokens()) {
			String currentIP = line.nextToken();

			// Iterate until valid address convertable by getByName is found in line
			try {
				// Tokens that are not literal addresses, such as "via" or interface names, go
				// through host name resolution here and usually end in UnknownHostException.
				InetAddress conversion = InetAddress.getByName(currentIP);
				// All-zero and loopback addresses are skipped, so the destination column itself is
				// never returned as the gateway.
				if (!isDefaultRoute(conversion) && !conversion.isLoopbackAddress()) {
					return conversion;
				}
			} catch (UnknownHostException exception) {
				continue;
			}
		}

		return null;
	}
	
	/**
	 * Converts String to network address, using regex to discard non-address Strings to avoid reverse DNS lookups. <br>
	 * Handles both IPV6 and IPV4 addresses.
	 * 
	 * @param input String to convert
	 * @return Converted InetAddress
	 * @throws IllegalArgumentException String is not a valid address
	 */
	private static InetAddress strToAddress(String input) {
		// Valid classic ipv4 or ipv6
		if (!input.matches("((25[0-5]|(2[0-4]|1{0,1}[0-9]){0,1}[0-9])\\.){3,3}(25[0-5]|(2[0-4]|1{0,1}[0-9]){0,1}[0-9])") &&
				!input.matches("(::)?[0-9a-fA-F]{1,4}(::?[0-9a-fA-F]{1,4}){1,7}(::)?") && !input.equals("::")) {
			// The pattern check runs before getByName so that words are rejected without a name
			// lookup. "::" alone is accepted separately because the IPv6 pattern needs at least
			// two groups.
			throw new IllegalArgumentException("Value passed is not a valid address");
		}
		
		try {
			return InetAddress.getByName(input);
		} catch (UnknownHostException exception) {
			throw new IllegalArgumentException("Invalid address string passed:\n" + exception);
		}
	}
	
	/**
	 * Checks if a string is a default route on any OS, invalid strings considered as non matching. <br>
	 * See {@link #isDefaultRoute(InetAddress)} for more details.
	 * 
	 * @param input String to examine
	 * @return <b>true</b> if string represented a default route
	 */
	private static boolean isDefaultRoute(String input) {
		// Remove prefix length and zone parts
		if (input.contains("/")) {
			// A prefix length is removed, e.g. "::/0" becomes "::".
			input = input.split("/")[0];
		}
		
		if (input.contains("%")) {
			// A zone suffix is removed, e.g. "fe80::1%eth0" becomes "fe80::1".
			input = input.split("%")[0];
		}
		
		InetAddress conversion;
		try {
			conversion = strToAddress(input);
		} catch(IllegalArgumentException exception) {
			// String does not contain valid address
			return false;
		}
		
		// Process as address
		return isDefaultRoute(conversion);
	}

	/**
	 * Checks if an address represents a default route, i.e. all its bits are zeros <br>
	 * Example ips : 0.0.0.0, ::
	 * 
	 * @param input {@link InetAddress} to examine
	 * @return <b>true</b> if address represents a default route
	 */
	private static boolean isDefaultRoute(InetAddress input) {
		for (byte current : input.getAddress()) {
			if (current != 0) {
				return false;
			}
		}

		return true;
	}

	private static enum OS {
		WINDOWS, MAC, LINUX
	}

	/**
	 * Returns running OS using system variables
	 * 
	 * @return OS running code
	 */
	private static OS getCurrentOS() {
		String osString = System.getProperty("os.name").toLowerCase();

		// "win" is tested before "mac". Any other name falls through to LINUX and therefore uses
		// the ip command.
		if (osString.contains("win")) {
			return OS.WINDOWS;
		} else if (osString.contains("mac")) {
			return OS.MAC;
		}

		// Default to linux if returned string not valid
		return OS.LINUX;
	}
}
