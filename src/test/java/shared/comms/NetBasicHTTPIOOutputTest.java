/*
 * Checks NetBasicHTTPIOOutput against HostStub's HTTP endpoint and a bare HttpServer: connect
 * opens a session that echoes written requests, a write after disconnect must fail with an
 * authorization error, and an answer sent in pieces must come back joined.
 */
package shared.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import host.HostStub;

public class NetBasicHTTPIOOutputTest {

	@Test
	public void sessionAnswersRequestsUntilDisconnect() throws Exception {
		HostStub stub=new HostStub(0);
		try {
			// serveHttp(0) takes a free port, and this path is the only one the stub serves.
			NetBasicHTTPIOOutput io=new NetBasicHTTPIOOutput("http://localhost:"+stub.serveHttp(0)+"/unique/ADM.uni");
			io.connect(null);
			assertNotNull(io.sessionId);
			assertEquals("hello", io.writeLength("hello", null));
			assertEquals("hello world", io.writeLength("hello world", null));
			io.disconnect(null);
			try {
				io.writeLength("hello", null);
				fail("answered on a closed session");
			} catch (ConnectException exc) {
				// The stub answers 401 for a session it closed on Logoff, and the client is
				// expected to raise it as this ConnectException.
				assertEquals("HTTP Authorization failure", exc.getMessage());
			}
		} finally {
			stub.close();
		}
	}

	@Test
	public void answerArrivingInPiecesIsJoined() throws Exception {
		HttpServer server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> {
			x.getRequestBody().readAllBytes();
			// A length of 0 makes HttpServer send the body chunked, so each piece goes out as it
			// is flushed.
			x.sendResponseHeaders(200, 0);
			OutputStream out=x.getResponseBody();
			for (String piece : new String[] {"00000", "00006hello"+Chars.TM}) {
				out.write(piece.getBytes(NetBasicHTTPIOOutput.SERVER_ENCODING));
				out.flush();
				try {
					Thread.sleep(300);
				} catch (InterruptedException exc) {
					// answer the rest at once
				}
			}
			x.close();
		});
		server.start();
		try {
			// No connect here, since this server answers without any session.
			assertEquals("hello", new NetBasicHTTPIOOutput("http://localhost:"+server.getAddress().getPort()+"/").writeLength("hello", null));
		} finally {
			server.stop(0);
		}
	}
}
