/*
 * Checks UUIDGenerator ids: 32 lower-case hex characters with the local IPv4 address at characters
 * 8 to 16, a new value on each call, and still produced in a child JVM where no host name
 * resolves.
 */
package shared.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;

public class UUIDGeneratorTest {

	@Test
	public void idsAreHexWithTheLocalAddressAndDiffer() throws Exception {
		byte[] a=InetAddress.getLocalHost().getAddress();
		String address=String.format("%02x%02x%02x%02x", a[0], a[1], a[2], a[3]);
		for (boolean secure : new boolean[] {true, false}) {
			UUIDGenerator generator=new UUIDGenerator(secure);
			String id=generator.getUUID();
			assertTrue(id, id.matches("[0-9a-f]{32}"));
			assertEquals(address, id.substring(8, 16));
			assertNotEquals(id, generator.getUUID());
		}
	}

	@Test
	public void idsStillComeWhenTheHostNameDoesNotResolve() throws Exception {
		File noHosts=File.createTempFile("hosts", "");
		noHosts.deleteOnExit();
		// An empty jdk.net.hosts.file makes the child JVM resolve names only from that file, so
		// the local host name cannot resolve; the child runs this class's main.
		Process run=new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-Djdk.net.hosts.file="+noHosts,
				"-cp", System.getProperty("java.class.path"), UUIDGeneratorTest.class.getName()).redirectErrorStream(true).start();
		String id=new String(run.getInputStream().readAllBytes());
		// Errors are merged into the output, so a stack trace shows in the message and fails the
		// hex check.
		assertEquals(id, 0, run.waitFor());
		assertTrue(id, id.matches("[0-9a-f]{32}"));
	}

	// Prints one id, for the run above where no host name resolves
	public static void main(String[] args) {
		System.out.print(new UUIDGenerator(true).getUUID());
	}
}
