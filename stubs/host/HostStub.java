/*
 * A plain stand-in for the host application server, for tests and the README example; not the real host.
 * Session listeners answer length-prefixed requests by echoing them, and a port server on the first free
 * port of 2300-2309 lists the session ports. Over HTTP, /unique/ADM.uni opens a session (its id in the Session
 * header), echoes requests for an open session (401 for any other) and closes it on Logoff.
 * Run on its own with: java stubs/host/HostStub.java [sessions] [httpPort]
 */
package host;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HostStub {
	// The same marks as shared.comms.Chars, so that the stand-in runs without the library
	static final char TM = 251;
	static final char VM = 253;
	static final String ENCODING = "ISO-8859-1";

	private final List<ServerSocket> sessions = new ArrayList<>();
	private ServerSocket portServer;
	private final String portList;
	private HttpServer http;
	private final Set<String> httpSessions = ConcurrentHashMap.newKeySet();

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
		if (http != null) {
			http.stop(0);
		}
	}

	// Serves /unique/ADM.uni on the given port (0 for a free one) and returns the port
	public int serveHttp(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/unique/ADM.uni", this::exchange);
		http.start();
		return http.getAddress().getPort();
	}

	private void exchange(HttpExchange x) throws IOException {
		String session = null, logoff = null;
		String query = x.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals("Session")) {
				session = kv[1];
			} else if (kv[0].equals("Logoff")) {
				logoff = kv[1];
			}
		}
		String request = new String(x.getRequestBody().readAllBytes(), ENCODING);
		byte[] reply = new byte[0];
		int status = 200;
		if (logoff != null) {
			httpSessions.remove(logoff);
		} else if (session == null) {
			String id = UUID.randomUUID().toString().replace("-", "");
			httpSessions.add(id);
			x.getResponseHeaders().set("Session", id);
		} else if (httpSessions.contains(session)) {
			reply = answer(request.substring(10));
		} else {
			status = 401;
		}
		x.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		x.getResponseBody().write(reply);
		x.close();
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
		int httpPort = stub.serveHttp(args.length > 1 ? Integer.parseInt(args[1]) : 8280);
		System.out.println("Port server on " + stub.getPortServerPort() + ", sessions on "
				+ java.util.Arrays.toString(stub.getSessionPorts()) + ", HTTP on " + httpPort);
		Thread.currentThread().join();
	}
}
