/*
 * Builds id strings from four parts, each formatted by ConvertUtils.hexFormat with width 8. The
 * parts are the low bits of the current time, the local IP address, this object's identity hash,
 * and a random int. The middle two are fixed per instance in the constructor; only time and random
 * change per call.
 */
package shared.comms;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

import shared.utils.ConvertUtils;

public class UUIDGenerator 
{
	private Random rand;
	private SecureRandom secureRand;
	private  String midValue;

	public UUIDGenerator(boolean secure)
	{
		try 
		{
			InetAddress inet = InetAddress.getLocalHost();
			byte[] bytes = inet.getAddress();
			String hexInetAddress = ConvertUtils.hexFormat(ConvertUtils.getInt(bytes),8);
			String thisHashCode = ConvertUtils.hexFormat(System.identityHashCode(this),8);
			midValue = hexInetAddress + thisHashCode;
			if (secure)
			{
				secureRand = new SecureRandom();
				// The first nextInt makes the SecureRandom seed itself during construction rather
				// than on the first getUUID call.
				secureRand.nextInt();
			}
			else
			{
				rand = new Random();
			}
		} 
		catch (UnknownHostException e) 
		{
			// the host name does not resolve: the loopback address stands in, so that getUUID still works
			midValue = ConvertUtils.hexFormat(ConvertUtils.getInt(InetAddress.getLoopbackAddress().getAddress()),8)
				+ ConvertUtils.hexFormat(System.identityHashCode(this),8);
			// The secure flag decides which generator is created; exactly one of rand and
			// secureRand is non-null.
			if (secure) secureRand = new SecureRandom(); else rand = new Random();
		}
	}
	
	public String getUUID()
	{
		long timeNow = System.currentTimeMillis();
		// The int cast keeps the low 32 bits of the millisecond clock; as an int, the mask
		// 0xFFFFFFFF keeps all 32 of them.
		int timeLow = (int) timeNow & 0xFFFFFFFF;
		int node = (rand == null ? secureRand.nextInt() : rand.nextInt()); 

		// first 8 chars
		String timeLowStr = ConvertUtils.hexFormat(timeLow, 8);

		// last 8 chars
		String nodeStr = ConvertUtils.hexFormat(node, 8);
		
		StringBuffer sb = new StringBuffer(timeLowStr);
		sb.append(midValue);
		sb.append(nodeStr);
		return sb.toString();
	}

}
