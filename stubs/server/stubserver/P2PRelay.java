/*
 * Server replacement's P2P relay (stand-in for the call SDK's server, on 127.0.0.1): keeps each
 * account's UDP address from its login and forwards every other packet to the account it names.
 * Wire format (shared with stubs/native/P2PController.c), network byte order, one datagram each:
 * int32 type, int64 from, int64 to, int32 code, int32 extra1, int32 extra2, int32 len, payload.
 * Types: 1 LOGIN (from = account) answered by 2 LOGIN_ACK (to = account, code 0 ok, 1 refused);
 * 3 LOGOUT (from); 4 EVENT, 5 VIDEO, 6 FILE are forwarded as they are to `to` (dropped while
 * `to` is not logged in: the requester's SDK asks again).
 */
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class P2PRelay
{
	static final int LOGIN = 1, LOGIN_ACK = 2, LOGOUT = 3;
	static final int HEADER = 36;

	private final DatagramSocket socket;
	/** account -> its UDP address (from the last login) */
	private final Map<Long, SocketAddress> accounts = new ConcurrentHashMap<>();

	public P2PRelay(int port) throws Exception
	{
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::serve, "p2p-relay");
		t.setDaemon(true);
		t.start();
	}

	public int port()
	{
		return socket.getLocalPort();
	}

	public void stop()
	{
		socket.close();
	}

	private void serve()
	{
		byte[] buf = new byte[65536];
		while (!socket.isClosed())
		{
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			try
			{
				socket.receive(in);
				handle(in);
			}
			catch (IOException e)
			{
				if (!socket.isClosed())
					System.err.println("p2p relay: " + e);
			}
		}
	}

	private void handle(DatagramPacket in) throws IOException
	{
		if (in.getLength() < HEADER)
			return;
		ByteBuffer b = ByteBuffer.wrap(in.getData(), in.getOffset(), in.getLength());
		int type = b.getInt();
		long from = b.getLong();
		long to = b.getLong();
		switch (type)
		{
			case LOGIN:
			{
				boolean ok = from > 0;
				if (ok)
					accounts.put(from, in.getSocketAddress());
				ByteBuffer ack = ByteBuffer.allocate(HEADER);
				ack.putInt(LOGIN_ACK).putLong(0).putLong(from).putInt(ok ? 0 : 1).putInt(0).putInt(0).putInt(0);
				socket.send(new DatagramPacket(ack.array(), HEADER, in.getSocketAddress()));
				break;
			}
			case LOGOUT:
				accounts.remove(from, in.getSocketAddress());
				break;
			default:
			{
				SocketAddress target = accounts.get(to);
				if (target != null)
					socket.send(new DatagramPacket(in.getData(), in.getOffset(), in.getLength(), target));
				break;
			}
		}
	}
}
