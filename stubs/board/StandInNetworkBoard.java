/*
 * STAND-IN: takes the place of the maker's wireless board on the network, for the Board Manager's
 * scan and for the StandInWirelessBoard driver. It listens on TCP port 8881 (or the port given),
 * answers each check command ("\r9\r", the one NetworkScanner sends) with its firmware line, and keeps
 * every connection open until the other side closes it. The measurements themselves are made up by
 * the driver. Start it with:
 *
 *     java stubs/board/StandInNetworkBoard.java [port]
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInNetworkBoard {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8881;
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("Stand-in network board listening on port " + port);
			while (true) {
				Socket connection = server.accept();
				new Thread(() -> answer(connection)).start();
			}
		}
	}

	private static void answer(Socket connection) {
		try (connection) {
			InputStream input = connection.getInputStream();
			OutputStream output = connection.getOutputStream();
			StringBuilder command = new StringBuilder();
			int read;
			while ((read = input.read()) != -1) {
				if (read != '\r' && read != '\n') {
					command.append((char) read);
					continue;
				}
				if (command.toString().equals("9")) {
					output.write("Stand-in network board 1.0\r\n".getBytes());
				}
				command.setLength(0);
			}
		} catch (IOException exception) {
			// The other side went away
		}
	}
}
