package com.renvovan.rainbowchat.logic.chat_friend.vv;

import static org.junit.Assert.fail;

import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Ui;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The call side of a test's other party: a client of the server replacement's P2P relay in its wire
 * format (stubs/server/stubserver/P2PRelay.java: int32 type, int64 from, int64 to, int32 code,
 * int32 extra1, int32 extra2, int32 len, payload), logged in as one account. It sends call events
 * (the event id the app is to get, as the call SDK's native side does) and keeps those it gets.
 */
class P2PPeer implements AutoCloseable
{
	/**
	 * Packet types of the relay's format.
	 */
	private static final int LOGIN = 1, LOGIN_ACK = 2, LOGOUT = 3, EVENT = 4;

	private final DatagramSocket socket;
	private final InetAddress relay;
	private final int port;
	private final long account;
	private final List<Integer> events = new ArrayList<>();
	/**
	 * Set by the receiving thread and read by the waiting one, hence volatile.
	 */
	private volatile boolean loggedIn = false;

	P2PPeer(String uid) throws Exception
	{
		// The relay addresses accounts as 64-bit numbers, so uid must parse as a long.
		account = Long.parseLong(uid);
		relay = InetAddress.getByName("127.0.0.1");
		port = App.server().p2p.port();
		socket = new DatagramSocket(0, relay);
		Thread t = new Thread(this::receive, "p2p-peer-" + uid);
		// Daemon, so a peer left unclosed never keeps the test JVM alive.
		t.setDaemon(true);
		t.start();
		send(LOGIN, 0, 0, "key".getBytes());
		// Blocks until the relay acknowledges the login with code 0.
		Ui.waitUntil("the P2P login of " + uid, () -> loggedIn);
	}

	/** Sends the event id `event` to the account of uid (extra1/extra2: this side's screen height, width). */
	void event(String toUid, int event)
	{
		send(EVENT, Long.parseLong(toUid), event, new byte[0]);
	}

	/** Waits for the event id from the other side (running the app's main looper). */
	void await(int event)
	{
		// Each awaited event is removed when taken, so an event that comes twice must be awaited
		// twice.
		Ui.waitUntil("P2P event " + event + " at " + account, () -> take(event));
	}

	/**
	 * Asks toUid with `event` once a second, as the call SDK repeats its request until it is
	 * answered, until the answer `reply` comes.
	 */
	void requestUntil(String toUid, int event, int reply)
	{
		// An array so the lambda can update it; starting at 0 sends the first request at once.
		long[] last = {0};
		Ui.waitUntil("P2P answer " + reply + " at " + account, () -> {
			if(take(reply))
				return true;
			if(System.currentTimeMillis() - last[0] > 1000)
			{
				event(toUid, event);
				last[0] = System.currentTimeMillis();
			}
			return false;
		});
	}

	private boolean take(int event)
	{
		synchronized(events)
		{
			// Boxed, so the event is removed by value; remove(int) would remove by index.
			return events.remove(Integer.valueOf(event));
		}
	}

	private void send(int type, long to, int code, byte[] payload)
	{
		// Header of 5 int32 and 2 int64 fields: 20 + 16 = 36 bytes. The login's "key" payload
		// makes 39.
		ByteBuffer b = ByteBuffer.allocate(36 + payload.length);
		// 800 and 480 are the fixed screen height and width sent in extra1 and extra2.
		b.putInt(type).putLong(account).putLong(to).putInt(code).putInt(800).putInt(480).putInt(payload.length).put(payload);
		try
		{
			socket.send(new DatagramPacket(b.array(), b.capacity(), relay, port));
		}
		catch(Exception e)
		{
			fail("P2P peer could not send: " + e);
		}
	}

	private void receive()
	{
		// 65536 bytes holds any UDP datagram.
		byte[] buf = new byte[65536];
		while(!socket.isClosed())
		{
			try
			{
				// The timeout lets the loop notice close() within a second.
				socket.setSoTimeout(1000);
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				socket.receive(dp);
				ByteBuffer b = ByteBuffer.wrap(dp.getData(), 0, dp.getLength());
				int type = b.getInt();
				// from and to are skipped; extras and payload are never read.
				b.getLong();
				b.getLong();
				int code = b.getInt();
				if(type == LOGIN_ACK && code == 0)
					loggedIn = true;
				else if(type == EVENT)
				{
					synchronized(events)
					{
						events.add(code);
					}
				}
			}
			catch(SocketTimeoutException ignored)
			{
			}
			catch(Exception e)
			{
				// close() makes a blocked receive throw; such errors are expected and not printed.
				if(!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	@Override
	public void close()
	{
		// Logout goes out before the socket closes, since sending afterwards would fail.
		send(LOGOUT, 0, 0, new byte[0]);
		socket.close();
	}
}
