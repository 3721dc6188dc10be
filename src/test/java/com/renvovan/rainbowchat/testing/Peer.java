package com.renvovan.rainbowchat.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.Gson;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import stubserver.Store;

/**
 * The other party of a test: a second IM client logged in to the server replacement, speaking its
 * UDP wire format (one Protocal as JSON per datagram). It acknowledges each QoS message it gets and
 * keeps them for the test to read.
 */
public class Peer implements AutoCloseable
{
	private final Gson gson = new Gson();
	private final DatagramSocket socket;
	private final InetAddress server;
	private final int port;
	public final String uid;
	private final List<Protocal> received = new ArrayList<>();
	private volatile boolean running = true;

	/** Logs uid in to the IM server (with a token the server issues for it, as its HTTP login would). */
	public Peer(Store.User user) throws Exception
	{
		this.uid = user.uid;
		Store store = App.server().store;
		synchronized(store)
		{
			if(user.token == null)
				user.token = UUID.randomUUID().toString();
		}
		socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		server = InetAddress.getByName("127.0.0.1");
		port = App.server().im.port();
		Thread t = new Thread(this::receive, "peer-" + uid);
		t.setDaemon(true);
		t.start();
		send(new Protocal(Protocal.TYPE_LOGIN, user.token, uid, "0", false, null, 0));
		Protocal answer = await("login answer", p -> p.getType() == Protocal.TYPE_LOGIN_RESPONSE);
		assertEquals("0", answer.getDataContent());
	}

	/** Sends a QoS data message (typeu) to toUid ("0" is the server); returns its fingerprint. */
	public String send(String toUid, int typeu, String dataContent)
	{
		String fp = Protocal.genFingerPrint();
		send(new Protocal(Protocal.TYPE_COMMON_DATA, dataContent, uid, toUid, true, fp, typeu));
		return fp;
	}

	/** Waits for a received data message of typeu; returns it. */
	public Protocal awaitData(int typeu)
	{
		return await("typeu " + typeu, p -> p.getType() == Protocal.TYPE_COMMON_DATA && p.getTypeu() == typeu);
	}

	/** Waits (running the app's main looper meanwhile) for a received packet that matches. */
	public Protocal await(String what, Predicate<Protocal> match)
	{
		Protocal[] hit = new Protocal[1];
		Ui.waitUntil("peer " + uid + " to receive " + what, () -> {
			synchronized(received)
			{
				for(Protocal p : received)
					if(match.test(p))
					{
						received.remove(p);
						hit[0] = p;
						return true;
					}
			}
			return false;
		});
		return hit[0];
	}

	/** The data messages received so far and not yet taken. */
	public List<Protocal> pending()
	{
		synchronized(received)
		{
			return new ArrayList<>(received);
		}
	}

	private void send(Protocal p)
	{
		try
		{
			byte[] b = gson.toJson(p).getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(b, b.length, server, port));
		}
		catch(Exception e)
		{
			fail("peer " + uid + " could not send: " + e);
		}
	}

	private void receive()
	{
		byte[] buf = new byte[65536];
		long lastKeepAlive = System.currentTimeMillis();
		while(running)
		{
			try
			{
				socket.setSoTimeout(1000);
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				try
				{
					socket.receive(dp);
					Protocal p = gson.fromJson(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8), Protocal.class);
					if(p.getType() == Protocal.TYPE_COMMON_DATA && p.isQoS() && p.getFp() != null)
						send(new Protocal(Protocal.TYPE_RECEIVED, p.getFp(), uid, p.getFrom(), false, null, 0));
					synchronized(received)
					{
						received.add(p);
					}
				}
				catch(java.net.SocketTimeoutException ignored)
				{
				}
				if(System.currentTimeMillis() - lastKeepAlive > 5000)
				{
					send(new Protocal(Protocal.TYPE_KEEP_ALIVE, null, uid, "0", false, null, 0));
					lastKeepAlive = System.currentTimeMillis();
				}
			}
			catch(Exception e)
			{
				if(running)
					e.printStackTrace();
			}
		}
	}

	@Override
	public void close()
	{
		send(new Protocal(Protocal.TYPE_LOGOUT, null, uid, "0", false, null, 0));
		running = false;
		socket.close();
	}
}
