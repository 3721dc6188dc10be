/*
 * Server replacement's IM part (stand-in for the chat backend's IM server, over UDP on 127.0.0.1).
 */
package stubserver;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class ImServer
{
	private final Store store;
	private final DatagramSocket socket;

	public ImServer(Store store, int port) throws Exception
	{
		this.store = store;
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
