/*
 * Callbacks for the connection lifecycle, transfer progress and written text; getSocketListeners
 * supplies the Class-then-listener pairs that the sender searches.
 */
package shared.comms;

import java.util.EventListener;

public interface SocketDataEventListener  extends EventListener {

	public abstract void receiveDataOccurred(SocketDataEvent e) ;
	public abstract void sendDataOccurred(SocketDataEvent e) ;
	public abstract void progressOccurred(String progressValue, int value);
	public abstract void connectingOccured();
	public abstract void connectOccured();
	public abstract void disconnectingOccured();
	public abstract void disconnectOccured();
	public abstract void writeOccured(String s);
	public abstract Object[] getSocketListeners();

}
