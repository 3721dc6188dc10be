/*
 * Server replacement's P2P relay (stand-in for the call SDK's server, on 127.0.0.1).
 */
package stubserver;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class P2PRelay
{
	private final DatagramSocket socket;

	public P2PRelay(int port) throws Exception
	{
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
	}

	public int port()
	{
		return socket.getLocalPort();
	}

	public void stop()
	{
		socket.close();
	}
}
