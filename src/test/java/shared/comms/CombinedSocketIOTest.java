/*
 * Checks CombinedSocketIO against HostStub and against bare ServerSockets: listener events around
 * connect and disconnect, echoed answers to writes, port lookup through the port server with a
 * fallback port, sub-port login, and answers that arrive split over several reads. Each test sets
 * up its own servers, and stopStub closes any stub afterwards so its ports are free for the next
 * test.
 */
package shared.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import host.HostStub;

public class CombinedSocketIOTest {
	private HostStub stub;

	// Records what CombinedSocketIO tells its listener
	static class Recorder implements SocketDataEventListener {
		final List<String> events=new ArrayList<>();
		public void receiveDataOccurred(SocketDataEvent e) { events.add("receive "+e.getPerc()+"% "+e.getDone()+"/"+e.getTotal()); }
		public void sendDataOccurred(SocketDataEvent e) { events.add("send"); }
		public void progressOccurred(String progressValue, int value) { events.add("progress"); }
		public void connectingOccured() { events.add("connecting"); }
		public void connectOccured() { events.add("connect"); }
		public void disconnectingOccured() { events.add("disconnecting"); }
		public void disconnectOccured() { events.add("disconnect"); }
		public void writeOccured(String s) { events.add("write"); }
		public Object[] getSocketListeners() { return new Object[] {SocketDataEventListener.class, this}; }
	}

	/**
	 * JUnit makes a new instance per test, so stub stays null in the test that uses only bare
	 * ServerSockets.
	 */
	@After
	public void stopStub() {
		if (stub != null) {
			stub.close();
		}
	}

	@Test
	public void connectAndDisconnectTellTheListener() throws Exception {
		stub=new HostStub(1);
		Recorder recorder=new Recorder();
		CombinedSocketIO io=new CombinedSocketIO("localhost", stub.getSessionPorts()[0]);
		io.connect(recorder);
		assertTrue(io.IsConnected());
		io.disconnect(recorder);
		assertFalse(io.IsConnected());
		// Only these four events may appear, with each "-ing" event before its completed one.
		assertEquals(Arrays.asList("connecting", "connect", "disconnecting", "disconnect"), recorder.events);
	}

	@Test
	public void writeLengthAnswersEachRequestWithoutTheTextMark() throws Exception {
		stub=new HostStub(1);
		Recorder recorder=new Recorder();
		CombinedSocketIO io=new CombinedSocketIO("localhost", stub.getSessionPorts()[0]);
		// A null listener is accepted here, so only the writes below are recorded.
		io.connect(null);
		assertEquals("hello", io.writeLength("hello", recorder));
		assertEquals("hello world", io.writeLength("hello world", recorder));
		// "hello world" is 11 characters plus the text mark, and the stub sends "0000000012" then
		// those 12 characters, so the last event counts the 12 characters after the 10-digit
		// length.
		assertEquals("receive 100% 12/12", recorder.events.get(recorder.events.size()-1));
		io.disconnect(null);
	}

	@Test
	public void connectionPortComesFromThePortServer() throws Exception {
		// No port server runs yet, so the first message is expected; a stub with no sessions lists
		// just "0", which must give the second message.
		assertFailure("Unable to determine available ports", new CombinedSocketIO("localhost", 0));
		stub=new HostStub(0);
		assertFailure("Unable to determine connection ports - Please try again later", new CombinedSocketIO("localhost", 0));
		stub.close();
		stub=new HostStub(2);
		int[] ports=stub.getSessionPorts();
		CombinedSocketIO io=new CombinedSocketIO("localhost", 0);
		// With two sessions the list is both ports joined by VM, such as "40001" VM "40002".
		assertEquals(ports[0]+""+Chars.VM+ports[1], io.GetConnectPorts("ADM"));
		io.GetConnectionPort("ADM", null);
		assertTrue(io.IsConnected());
		assertEquals(ports[0], io.getPort());
		// Nothing listens on a port freePort has just released, so the test expects a fallback to
		// the first listed port that still answers writes.
		CombinedSocketIO fallback=new CombinedSocketIO("localhost", freePort());
		fallback.GetConnectionPort("ADM", null);
		assertEquals(ports[0], fallback.getPort());
		assertEquals("hello", fallback.writeLength("hello", null));
	}

	@Test
	public void connectSubPortLogsInOrAsksToReconnect() throws Exception {
		stub=new HostStub(2);
		CombinedSocketIO io=new CombinedSocketIO("localhost", stub.getSessionPorts()[0]);
		io.connect(null);
		assertEquals("Login", io.ConnectSubPort(stub.getSessionPorts()[1], null));
		// A port with no listener must give "reconnect" rather than an exception.
		assertEquals("reconnect", io.ConnectSubPort(freePort(), null));
	}

	@Test
	public void answersArrivingInPiecesAreJoined() throws Exception {
		try (ServerSocket session=new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// The 10-digit length "0000000006" is split over two writes, and the second also
			// carries the 6 characters "hello" plus TM, so the client must keep reading until all
			// of them arrive.
			answerInPieces(session, "00000", "00006hello"+Chars.TM);
			CombinedSocketIO io=new CombinedSocketIO("localhost", session.getLocalPort());
			io.connect(null);
			assertEquals("hello", io.writeLength("hello", null));
			io.disconnect(null);
		}
		// The test expects GetConnectPorts to query a port server listening on 2300, and the
		// newline ending the list only comes in the second piece.
		try (ServerSocket portServer=new ServerSocket(2300, 50, InetAddress.getLoopbackAddress())) {
			answerInPieces(portServer, "2301", Chars.VM+"2302\n");
			assertEquals("2301"+Chars.VM+"2302", new CombinedSocketIO("localhost", 0).GetConnectPorts("ADM"));
		}
	}

	// Takes one connection, reads its request and answers in the given pieces, a moment apart
	private static void answerInPieces(ServerSocket server, String... pieces) {
		new Thread(() -> {
			try (Socket peer=server.accept()) {
				// The request is read once, at most 100 bytes, and otherwise ignored.
				peer.getInputStream().read(new byte[100]);
				for (String piece : pieces) {
					peer.getOutputStream().write(piece.getBytes(CombinedSocketIO.SERVER_ENCODING));
					peer.getOutputStream().flush();
					// The pause makes each piece likely to reach the client in a read of its own.
					Thread.sleep(300);
				}
			} catch (Exception exc) {
				// the test fails on what it received
			}
		}).start();
	}

	/**
	 * fail throws an AssertionError, which catch (Exception) does not take, so a call that returns
	 * normally fails the test instead of being compared.
	 */
	private static void assertFailure(String message, CombinedSocketIO io) {
		try {
			io.GetConnectionPort("ADM", null);
			fail("connected");
		} catch (Exception exc) {
			assertEquals(message, exc.getMessage());
		}
	}

	/**
	 * Binds port 0 for an unused port and releases it at once, so nothing listens there
	 * afterwards.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s=new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
