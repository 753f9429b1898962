/*
 * Carries transfer progress: bytes done, total bytes, and a rounded whole-number percentage.
 */
package shared.comms;

import java.util.EventObject;

public class SocketDataEvent extends EventObject {

		int percentage=0;
		int total=0;
		int done=0;

	public SocketDataEvent(Object source) {
		super(source);
	}
	public SocketDataEvent(Object source,int bytesDone, int totalBytes) {
		super(source);
		CalcPercentage(bytesDone, totalBytes); 
	}
	public int getPerc() {
		return percentage;
	}	
	public int getTotal() {
		return total;
	}
	/**
	 * Uses float division, so 3 of 13 gives 23. A zero total gives NaN (rounded to 0) for zero
	 * done, or Integer.MAX_VALUE for positive done.
	 */
	public void CalcPercentage(int bytesDone, int totalBytes) {
		percentage = Math.round((float)bytesDone/totalBytes*100);
		done = bytesDone;
		total = totalBytes;
	}	
	public int getDone() {
		return done;
	}

}
