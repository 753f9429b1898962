/*
 * A plain stand-in for the host application server, for tests and the README example; not the real host.
 * Session listeners answer length-prefixed requests by echoing them, and a port server on the first free
 * port of 2300-2309 lists the session ports. Run on its own with: java stubs/host/HostStub.java [sessions]
 */
package host;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class HostStub {
	// The same marks as shared.comms.Chars, so that the stand-in runs without the library
	static final char TM = 251;
	static final char VM = 253;
	static final String ENCODING = "ISO-8859-1";

	private final List<ServerSocket> sessions = new ArrayList<>();
	private ServerSocket portServer;
	private final String portList;

	public HostStub(int sessionCount) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		String ports = "";
		for (int i = 0; i < sessionCount; i++) {
			ServerSocket session = new ServerSocket(0, 50, loopback);
			sessions.add(session);
			ports += (i == 0 ? "" : VM + "") + session.getLocalPort();
			accept(session, false);
		}
		portList = sessionCount == 0 ? "0" : ports;
		for (int port = 2300; port <= 2309 && portServer == null; port++) {
			try {
				portServer = new ServerSocket(port, 50, loopback);
			} catch (IOException exc) {
				// taken, try the next one
			}
		}
		if (portServer == null) {
			close();
			throw new IOException("No free port server port in 2300-2309");
		}
		accept(portServer, true);
	}

	public int[] getSessionPorts() {
		return sessions.stream().mapToInt(ServerSocket::getLocalPort).toArray();
	}

	public int getPortServerPort() {
		return portServer.getLocalPort();
	}

	public void close() {
		for (ServerSocket s : sessions) {
			closeQuietly(s);
		}
		closeQuietly(portServer);
	}

	private void accept(ServerSocket server, boolean portServer) {
		start(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					start(() -> serve(client, portServer));
				} catch (IOException exc) {
					// closed
				}
			}
		});
	}

	private void serve(Socket client, boolean portServer) {
		try (Socket c = client) {
			OutputStream out = c.getOutputStream();
			if (portServer) {
				new BufferedReader(new InputStreamReader(c.getInputStream(), ENCODING)).readLine();
				out.write((portList + "\n").getBytes(ENCODING));
				return;
			}
			DataInputStream in = new DataInputStream(c.getInputStream());
			while (true) {
				byte[] length = new byte[10];
				in.readFully(length);
				byte[] request = new byte[Integer.parseInt(new String(length, ENCODING))];
				in.readFully(request);
				out.write(answer(new String(request, ENCODING)));
			}
		} catch (IOException exc) {
			// the client went away
		}
	}

	// The 10-digit length, the reply (here the request echoed) and the text mark, in one piece
	static byte[] answer(String request) throws IOException {
		String reply = request + TM;
		return (String.format("%010d", reply.length()) + reply).getBytes(ENCODING);
	}

	private static void start(Runnable job) {
		Thread t = new Thread(job);
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(ServerSocket s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException exc) {
			// already closed
		}
	}

	public static void main(String[] args) throws Exception {
		HostStub stub = new HostStub(args.length > 0 ? Integer.parseInt(args[0]) : 2);
		System.out.println("Port server on " + stub.getPortServerPort() + ", sessions on "
				+ java.util.Arrays.toString(stub.getSessionPorts()));
		Thread.currentThread().join();
	}
}
