/*
 * The part a caller plays: every job of shared.comms against a host, here the stand-in in stubs/.
 * Run against the built classes: java -cp target/classes examples/CommsExample.java HOST URL WORD...
 */
import shared.comms.Chars;
import shared.comms.CombinedSocketIO;
import shared.comms.NetBasicHTTPIOOutput;
import shared.comms.SocketDataEvent;
import shared.comms.SocketDataEventListener;
import shared.comms.UUIDGenerator;

/**
 * Prints every listener event, so a run shows the order of connect, send, receive and disconnect
 * steps.
 */
public class CommsExample implements SocketDataEventListener {
	public void receiveDataOccurred(SocketDataEvent e) { System.out.println("  received "+e.getDone()+" of "+e.getTotal()+" ("+e.getPerc()+"%)"); }
	public void sendDataOccurred(SocketDataEvent e) { System.out.println("  sending ("+e.getPerc()+"%)"); }
	public void progressOccurred(String progressValue, int value) { System.out.println("  progress "+value+": "+progressValue.replace('\n', ' ')); }
	public void connectingOccured() { System.out.println("  connecting"); }
	public void connectOccured() { System.out.println("  connected"); }
	public void disconnectingOccured() { System.out.println("  disconnecting"); }
	public void disconnectOccured() { System.out.println("  disconnected"); }
	public void writeOccured(String s) { System.out.println("  wrote "+s); }
	/**
	 * The interface paired with this instance, the same pair the tests' Recorder returns.
	 */
	public Object[] getSocketListeners() { return new Object[] {SocketDataEventListener.class, this}; }

	public static void main(String[] args) throws Exception {
		CommsExample listener=new CommsExample();
		// Port 0 leaves the choice to GetConnectionPort, which the tests expect to connect to the
		// first port the port server lists.
		CombinedSocketIO tcp=new CombinedSocketIO(args[0], 0);
		tcp.GetConnectionPort("ADM", listener);
		System.out.println("TCP connected on port "+tcp.getPort());
		// Arguments from index 2 on are words to send, and the stub echoes each one back.
		for (int i=2;i<args.length;i++) {
			System.out.println("TCP answer: "+tcp.writeLength(args[i], listener));
		}
		// The first listed port other than the current one gets a login; with the stub's two
		// sessions that is the second port, and if all match nothing is tried.
		for (String port : tcp.GetConnectPorts("ADM").split(Chars.VM+"")) {
			if (Integer.parseInt(port) != tcp.getPort()) {
				System.out.println("Login answer on port "+port+": "+tcp.ConnectSubPort(Integer.parseInt(port), listener));
				break;
			}
		}
		tcp.disconnect(listener);
		// args[1] is the URL, such as the stub's /unique/ADM.uni, and connect fills sessionId.
		NetBasicHTTPIOOutput http=new NetBasicHTTPIOOutput(args[1]);
		http.connect(listener);
		System.out.println("HTTP session "+http.sessionId);
		for (int i=2;i<args.length;i++) {
			System.out.println("HTTP answer: "+http.writeLength(args[i], listener));
		}
		// After disconnect the tests expect further writes to fail with an authorization error.
		http.disconnect(listener);
		// The tests expect 32 hex characters holding the local IPv4 address at characters 8 to 16.
		System.out.println("UUID: "+new UUIDGenerator(true).getUUID());
	}
}
