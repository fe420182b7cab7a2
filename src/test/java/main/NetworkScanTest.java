/*
 * Runs the network scan twice on the closed test interface. The first scan runs against a board
 * process that answers, and that board must be listed. The second runs against a bare server
 * socket that accepts connections but never replies, and it must not be listed. Each scan sets its
 * port in NetworkScanner's static state, starts the scan and polls it until progress reaches 1.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import deviceDriver.NetworkScanner;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Board Manager's network scan. It runs only inside the closed test network of
 * ../shared/boardnet, where .ci/run starts it: the scan covers this side's subnet, 10.250.0.1/29,
 * and no other network.
 */
class NetworkScanTest
{
    /** Scans the closed network on a port and returns the boards found */
    private static List<InetAddress> scan(NetworkInterface closedNetwork, int port) throws Exception
    {
        NetworkScanner.setScanPort((short) port);
        NetworkScanner.startNetworkScan(closedNetwork);
        // The scan runs in the background; polling every 50 ms until progress reaches 1 makes the
        // result read below final.
        while (NetworkScanner.getScanProgress() < 1)
            Thread.sleep(50);
        return NetworkScanner.getScanResult();
    }

    @Test
    void scanListsTheBoardThatAnswersAndNoHostThatOnlyAcceptsTheConnection() throws Exception
    {
        InetAddress thisSide = InetAddress.getByName("10.250.0.1");
        NetworkInterface closedNetwork = NetworkInterface.getByInetAddress(thisSide);
        // On any other machine the test is skipped, not failed.
        assumeTrue(closedNetwork != null && closedNetwork.getName().equals("mrs-veth0"), "runs only inside ../shared/boardnet");
        // Long enough for the stand-in board's first answer
        NetworkScanner.setScanTimeout(300);

        Process board = FxTestSupport.startNetworkBoard();
        try
        {
            assertTrue(scan(closedNetwork, 8881).contains(thisSide));
        }
        finally
        {
            // waitFor makes sure the board process has ended before the second scan starts.
            board.destroy();
            board.waitFor();
        }

        // A host that accepts the connection but never answers the check command is no board
        try (ServerSocket silent = new ServerSocket(8882))
        {
            List<Socket> accepted = Collections.synchronizedList(new ArrayList<>());
            Thread acceptor = new Thread(() -> {
                try
                {
                    // Accepted sockets are kept in the list and never answered; the loop ends when
                    // closing the server makes accept throw.
                    while (true)
                        accepted.add(silent.accept());
                }
                catch (Exception closed)
                {
                }
            });
            acceptor.start();
            assertEquals(List.of(), scan(closedNetwork, 8882));
            // Proves the scan did reach the port, so the empty result comes from the missing
            // answer, not from a failed connection.
            assertFalse(accepted.isEmpty());
        }
    }
}
