package shared.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.net.ConnectException;

import org.junit.Test;

import host.HostStub;

public class NetBasicHTTPIOOutputTest {

	@Test
	public void sessionAnswersRequestsUntilDisconnect() throws Exception {
		HostStub stub=new HostStub(0);
		try {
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
				assertEquals("HTTP Authorization failure", exc.getMessage());
			}
		} finally {
			stub.close();
		}
	}
}
