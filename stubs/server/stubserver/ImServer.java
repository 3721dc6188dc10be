/*
 * Server replacement's IM part (stand-in for the chat backend's IM server, over UDP on 127.0.0.1).
 * Speaks the wire format of the IM SDK stand-in (stubs/android net.openmob.mobileimsdk): one
 * Protocal as Gson JSON per datagram. It logs users in with the token of the HTTP login (a second
 * login of a user kicks the first with typeu 56), answers keep-alives, tells friends when a user
 * comes (typeu 1) and goes (typeu 2), relays messages between users (QoS acks go back to the
 * sender), keeps chat messages for offline users in the Store (the HTTP part hands them out), and
 * does what the app asks of the server ("0"): friend requests (5 -> 7 / 6), agreeing (8 -> 10 to
 * both) and rejecting (9 -> 12), group messages (44 -> 45 to every other member) and stranger chat
 * (42 -> 43). Messages the HTTP part makes (group notices...) reach users through Store.pusher.
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.im.dto.CMDBody4AddFriendRequest;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ImServer
{
	/** uid of the server in the messages */
	public static final String SERVER_UID = "0";
	/** answer code of a login with a wrong token */
	public static final int LOGIN_FAIL_TOKEN = 1;
	/** error code for a packet from a user who isn't logged in (here) */
	public static final int ERROR_NOT_LOGGED_IN = 301;
	/** a session that sent nothing for this long is dropped (the client sends keep-alives every 5 s) */
	static final long SESSION_TIMEOUT = 20000;
	/** a push not acknowledged this long is sent again */
	static final long RESEND_AFTER = 2000;
	/** sent again this many times, then kept offline */
	static final int MAX_RESENDS = 2;

	/** Message types the HTTP part hands out as offline messages; the others kept offline are sent at login. */
	private static boolean takenByHttp(int typeu)
	{
		return typeu == 3 || typeu == 42 || typeu == 43 || typeu == 44 || typeu == 45 || (typeu >= 47 && typeu <= 50);
	}

	private final Store store;
	private final DatagramSocket socket;
	private final Gson gson = new Gson();
	private final ScheduledExecutorService timer;

	private static class Session
	{
		final String uid;
		final SocketAddress addr;
		volatile long lastSeen = System.currentTimeMillis();

		Session(String uid, SocketAddress addr)
		{
			this.uid = uid;
			this.addr = addr;
		}
	}

	private static class Pending
	{
		final Protocal p;
		long sentAt = System.currentTimeMillis();
		int resends;

		Pending(Protocal p)
		{
			this.p = p;
		}
	}

	/** uid -> the session of his one logged-in client */
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** server-made QoS messages not yet acknowledged, by "uid|fingerprint" */
	private final Map<String, Pending> pending = new ConcurrentHashMap<>();
	/** fingerprints of the QoS requests to the server already handled (their resends are only acknowledged) */
	private final Map<String, Boolean> handled = new LinkedHashMap<String, Boolean>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest)
		{
			return size() > 10000;
		}
	};

	public ImServer(Store store, int port) throws Exception
	{
		this.store = store;
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		store.pusher = this::push;
		Thread receiver = new Thread(this::receiveLoop, "ImServer-receiver");
		receiver.setDaemon(true);
		receiver.start();
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "ImServer-timer");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::tick, 500, 500, TimeUnit.MILLISECONDS);
	}

	public int port()
	{
		return socket.getLocalPort();
	}

	public void stop()
	{
		store.pusher = null;
		timer.shutdownNow();
		socket.close();
	}

	//------------------------------------------------------------------ transport

	private void receiveLoop()
	{
		byte[] buf = new byte[65535];
		while(!socket.isClosed())
		{
			try
			{
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				socket.receive(dp);
				String json = new String(dp.getData(), dp.getOffset(), dp.getLength(), StandardCharsets.UTF_8);
				Protocal p = gson.fromJson(json, Protocal.class);
				if(p != null)
					handle(p, dp.getSocketAddress());
			}
			catch(IOException e)
			{
				// stopped
			}
			catch(RuntimeException e)
			{
				System.err.println("ImServer: " + e);
				e.printStackTrace();
			}
		}
	}

	private void send(SocketAddress addr, Protocal p)
	{
		byte[] b = gson.toJson(p).getBytes(StandardCharsets.UTF_8);
		try
		{
			socket.send(new DatagramPacket(b, b.length, addr));
		}
		catch(IOException e)
		{
			System.err.println("ImServer: send to " + addr + " failed: " + e);
		}
	}

	private void ack(Session s, String fp)
	{
		send(s.addr, new Protocal(Protocal.TYPE_RECEIVED, fp, SERVER_UID, s.uid, false, null, 0));
	}

	private void error(SocketAddress addr, int code, String msg)
	{
		JSONObject o = new JSONObject();
		o.put("errorCode", code);
		o.put("errorMsg", msg);
		send(addr, new Protocal(Protocal.TYPE_ERROR, o.toJSONString(), SERVER_UID, null, false, null, 0));
	}

	/** Sends a QoS data message to an online user and waits for his ack (sent again, then kept offline). */
	private void sendTracked(Session s, Protocal p)
	{
		if(p.isQoS() && p.getFp() != null)
			pending.put(s.uid + "|" + p.getFp(), new Pending(p));
		send(s.addr, p);
	}

	/**
	 * Store.Pusher: a message the server makes for a user.
	 *
	 * @return false when the user isn't online (the Store keeps it offline)
	 */
	private boolean push(String toUid, String fromUid, int typeu, String dataContent, String fingerprint)
	{
		Session s = sessions.get(toUid);
		if(s == null)
			return false;
		sendTracked(s, new Protocal(Protocal.TYPE_COMMON_DATA, dataContent, fromUid, toUid, true, fingerprint, typeu));
		return true;
	}

	/** A message for a user: sent when he is online, else kept offline when it's worth keeping. */
	private void deliver(String toUid, String fromUid, int typeu, String dataContent, String fp, boolean keepOffline)
	{
		Session s = sessions.get(toUid);
		if(s != null)
			sendTracked(s, new Protocal(Protocal.TYPE_COMMON_DATA, dataContent, fromUid, toUid, true, fp, typeu));
		else if(keepOffline)
			keep(toUid, fromUid, typeu, dataContent, fp);
	}

	private void keep(String toUid, String fromUid, int typeu, String dataContent, String fp)
	{
		Store.OfflineMsg m = new Store.OfflineMsg();
		m.toUid = toUid;
		m.fromUid = fromUid;
		m.typeu = typeu;
		m.dataContent = dataContent;
		m.fingerprint = fp;
		m.time = System.currentTimeMillis();
		store.addOffline(m);
	}

	/** Sends a message without QoS to an online user (status changes, kicks). */
	private void notify(String toUid, int typeu, String dataContent)
	{
		Session s = sessions.get(toUid);
		if(s != null)
			send(s.addr, new Protocal(Protocal.TYPE_COMMON_DATA, dataContent, SERVER_UID, toUid, false, null, typeu));
	}

	//------------------------------------------------------------------ packets

	private void handle(Protocal p, SocketAddress addr)
	{
		String from = p.getFrom();
		switch(p.getType())
		{
			case Protocal.TYPE_LOGIN:
				login(from, p.getDataContent(), addr);
				return;
			case Protocal.TYPE_LOGOUT:
			{
				Session s = sessionOf(from, addr);
				if(s != null)
					drop(s);
				return;
			}
			case Protocal.TYPE_KEEP_ALIVE:
			{
				// 没有会话时不应答：客户端超时后会重新登录
				Session s = sessionOf(from, addr);
				if(s != null)
					send(addr, new Protocal(Protocal.TYPE_KEEP_ALIVE_RESPONSE, null, SERVER_UID, from, false, null, 0));
				return;
			}
			case Protocal.TYPE_RECEIVED:
			{
				Session s = sessionOf(from, addr);
				if(s == null)
					return;
				String fp = p.getDataContent();
				// 服务端发出的和转发的消息（应答给发送方）都一样：应答到了就不再重发，也不留离线
				pending.remove(from + "|" + fp);
				if(!SERVER_UID.equals(p.getTo()))
				{
					// 接收方的应答转给发送方
					Session to = sessions.get(p.getTo());
					if(to != null)
						send(to.addr, new Protocal(Protocal.TYPE_RECEIVED, fp, from, to.uid, false, null, 0));
				}
				return;
			}
			case Protocal.TYPE_COMMON_DATA:
			{
				Session s = sessionOf(from, addr);
				if(s == null)
				{
					error(addr, ERROR_NOT_LOGGED_IN, "未登录");
					return;
				}
				if(SERVER_UID.equals(p.getTo()))
					toServer(s, p);
				else
					relay(s, p);
				return;
			}
			default:
				System.err.println("ImServer: unknown packet type " + p.getType());
		}
	}

	/** The session of uid when the packet came from its address, else null; refreshes it. */
	private Session sessionOf(String uid, SocketAddress addr)
	{
		Session s = uid == null ? null : sessions.get(uid);
		if(s == null || !s.addr.equals(addr))
			return null;
		s.lastSeen = System.currentTimeMillis();
		return s;
	}

	private void login(String uid, String token, SocketAddress addr)
	{
		if(uid == null || !store.checkToken(uid, token))
		{
			send(addr, new Protocal(Protocal.TYPE_LOGIN_RESPONSE, String.valueOf(LOGIN_FAIL_TOKEN), SERVER_UID, uid, false, null, 0));
			return;
		}
		Session old = sessions.get(uid);
		if(old != null && !old.addr.equals(addr))
		{
			// 同一帐号在别处登录：踢掉原来的
			send(old.addr, new Protocal(Protocal.TYPE_COMMON_DATA, "您的帐号已在其它设备登录", SERVER_UID, uid, false, null, 56));
			dropPending(uid);
		}
		sessions.put(uid, new Session(uid, addr));
		store.setOnline(uid, true);
		send(addr, new Protocal(Protocal.TYPE_LOGIN_RESPONSE, "0", SERVER_UID, uid, false, null, 0));

		if(old == null)
		{
			for(String f : friendsOf(uid))
				notify(f, 1, uid);
		}

		// 留给IM通道的离线消息（聊天消息由HTTP接口取走）
		List<Store.OfflineMsg> kept = new ArrayList<>();
		synchronized(store)
		{
			for(Iterator<Store.OfflineMsg> i = store.offline.iterator(); i.hasNext(); )
			{
				Store.OfflineMsg m = i.next();
				if(m.toUid.equals(uid) && !takenByHttp(m.typeu))
				{
					kept.add(m);
					i.remove();
				}
			}
		}
		for(Store.OfflineMsg m : kept)
			deliver(uid, m.fromUid, m.typeu, m.dataContent, m.fingerprint, true);
	}

	private void drop(Session s)
	{
		if(!sessions.remove(s.uid, s))
			return;
		dropPending(s.uid);
		store.setOnline(s.uid, false);
		for(String f : friendsOf(s.uid))
			notify(f, 2, s.uid);
	}

	/** Forgets the pushes waiting for uid's ack, keeping them offline. */
	private void dropPending(String uid)
	{
		for(Iterator<Map.Entry<String, Pending>> i = pending.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry<String, Pending> e = i.next();
			if(e.getKey().startsWith(uid + "|"))
			{
				i.remove();
				Protocal p = e.getValue().p;
				if(p.getTypeu() != 56)
					keep(uid, p.getFrom(), p.getTypeu(), p.getDataContent(), p.getFp());
			}
		}
	}

	private List<String> friendsOf(String uid)
	{
		synchronized(store)
		{
			Store.User u = store.users.get(uid);
			return u == null ? new ArrayList<>() : new ArrayList<>(u.friends);
		}
	}

	/** Resends the unacknowledged pushes, drops silent sessions. */
	private void tick()
	{
		try
		{
			long now = System.currentTimeMillis();
			for(Iterator<Map.Entry<String, Pending>> i = pending.entrySet().iterator(); i.hasNext(); )
			{
				Map.Entry<String, Pending> e = i.next();
				Pending pd = e.getValue();
				if(now - pd.sentAt < RESEND_AFTER)
					continue;
				Session s = sessions.get(pd.p.getTo());
				if(s != null && pd.resends < MAX_RESENDS)
				{
					pd.resends++;
					pd.sentAt = now;
					send(s.addr, pd.p);
				}
				else
				{
					i.remove();
					keep(pd.p.getTo(), pd.p.getFrom(), pd.p.getTypeu(), pd.p.getDataContent(), pd.p.getFp());
				}
			}
			for(Session s : new ArrayList<>(sessions.values()))
			{
				if(now - s.lastSeen > SESSION_TIMEOUT)
					drop(s);
			}
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	//------------------------------------------------------------------ messages between users

	/** A message from a user to another user: relayed (the receiver's ack goes back to the sender). */
	private void relay(Session s, Protocal p)
	{
		String to = p.getTo();
		int typeu = p.getTypeu();
		if(typeu == 3)
		{
			if(Store.SYSTEM_UID.equals(to) || s.uid.equals(to))
			{
				store.recordMsg(p.getFp(), s.uid, to, typeu, p.getDataContent());
				if(p.isQoS())
					ack(s, p.getFp());
				return;
			}
			if(!store.areFriends(s.uid, to))
			{
				// 对方不是好友：消息未送达（先通知，再应答，客户端按丢失处理）
				notify(s.uid, 54, gson.toJson(p));
				if(p.isQoS())
					ack(s, p.getFp());
				return;
			}
			store.recordMsg(p.getFp(), s.uid, to, typeu, p.getDataContent());
		}
		else if(typeu == 60)
		{
			// 已读回执：内容为消息指纹列表
			try
			{
				String[] fps = gson.fromJson(p.getDataContent(), String[].class);
				if(fps != null)
				{
					for(String fp : fps)
						store.setMsgStatus(fp, 4);
				}
			}
			catch(RuntimeException e)
			{
				System.err.println("ImServer: bad read receipt: " + p.getDataContent());
			}
		}

		Session target = sessions.get(to);
		if(target != null)
			send(target.addr, new Protocal(Protocal.TYPE_COMMON_DATA, p.getDataContent(), s.uid, to, p.isQoS(), p.getFp(), typeu));
		else
		{
			// 对方不在线：聊天消息和已读回执留着，其它（通话信令）作废；服务端代为应答
			if(typeu == 3 || typeu == 60)
				keep(to, s.uid, typeu, p.getDataContent(), p.getFp());
			if(p.isQoS())
				ack(s, p.getFp());
		}
	}

	//------------------------------------------------------------------ requests to the server

	private void toServer(Session s, Protocal p)
	{
		if(p.isQoS() && p.getFp() != null)
		{
			boolean again;
			synchronized(handled)
			{
				again = handled.put(p.getFp(), Boolean.TRUE) != null;
			}
			if(again)
			{
				ack(s, p.getFp());
				return;
			}
		}
		try
		{
			switch(p.getTypeu())
			{
				case 5:
					addFriendRequest(s, gson.fromJson(p.getDataContent(), CMDBody4AddFriendRequest.class));
					break;
				case 8:
				case 9:
					processFriendRequest(s, gson.fromJson(p.getDataContent(), CMDBody4ProcessFriendRequest.class), p.getTypeu() == 8);
					break;
				case 44:
					groupMessage(s, p);
					break;
				case 42:
					guestMessage(s, p);
					break;
				default:
					System.err.println("ImServer: unknown request typeu " + p.getTypeu() + " from " + s.uid);
			}
		}
		finally
		{
			if(p.isQoS())
				ack(s, p.getFp());
		}
	}

	/** typeu 5: asks the friend (typeu 7; an offline one finds it through the HTTP part), errors are typeu 6. */
	private void addFriendRequest(Session s, CMDBody4AddFriendRequest req)
	{
		String to = req == null ? null : req.getFriendUserUid();
		String text;
		synchronized(store)
		{
			Store.User target = to == null ? null : store.users.get(to);
			if(target == null || Store.SYSTEM_UID.equals(to))
				text = null;
			else if(to.equals(s.uid))
				text = "不能添加自己为好友";
			else if(store.areFriends(s.uid, to))
				text = "对方已经是你的好友";
			else
			{
				Store.FriendReq r = store.addFriendReq(s.uid, to, req.getDesc());
				JSONObject o = Dto.user(store, store.users.get(s.uid), to);
				o.put("ex1", r.desc);
				o.put("ex10", String.valueOf(r.time));
				o.put("ex11", "0");
				text = o.toJSONString();
			}
		}
		if(text == null)
			notify(s.uid, 6, "用户" + to + "不存在");
		else if(text.startsWith("{"))
			deliver(to, SERVER_UID, 7, text, Protocal.genFingerPrint(), false);
		else
			notify(s.uid, 6, text);
	}

	/** typeu 8 / 9: agreeing makes them friends and tells both (typeu 10); rejecting tells the asker (12). */
	private void processFriendRequest(Session s, CMDBody4ProcessFriendRequest req, boolean agree)
	{
		String asker = req == null ? null : req.getSrcUserUid();
		String toAsker, toMe = null;
		synchronized(store)
		{
			Store.FriendReq r = asker == null ? null : store.processFriendReq(asker, s.uid, agree);
			if(r == null)
				toAsker = null;
			else
			{
				toAsker = Dto.user(store, store.users.get(s.uid), asker).toJSONString();
				if(agree)
					toMe = Dto.user(store, store.users.get(asker), s.uid).toJSONString();
			}
		}
		if(toAsker == null)
		{
			notify(s.uid, 6, "好友请求不存在或已过期");
			return;
		}
		deliver(asker, SERVER_UID, agree ? 10 : 12, toAsker, Protocal.genFingerPrint(), true);
		if(agree)
			deliver(s.uid, SERVER_UID, 10, toMe, Protocal.genFingerPrint(), true);
	}

	/** typeu 44: a group message goes to every other member as typeu 45 (kept offline for those away). */
	private void groupMessage(Session s, Protocal p)
	{
		MsgBodyRoot body = MsgBodyRoot.parseFromSender(p.getDataContent());
		String gid = body == null ? null : body.getT();
		List<String> members;
		synchronized(store)
		{
			Set<String> m = gid == null ? null : store.members(gid);
			members = m == null ? null : new ArrayList<>(m);
		}
		if(members == null || !members.contains(s.uid))
		{
			notify(s.uid, 6, "您已不在该群组中");
			return;
		}
		store.recordMsg(p.getFp(), s.uid, gid, 44, p.getDataContent());
		for(String m : members)
		{
			if(!m.equals(s.uid))
				deliver(m, s.uid, 45, p.getDataContent(), p.getFp(), true);
		}
	}

	/** typeu 42: a stranger's message goes to its receiver as typeu 43. */
	private void guestMessage(Session s, Protocal p)
	{
		MsgBodyRoot body = MsgBodyRoot.parseFromSender(p.getDataContent());
		String to = body == null ? null : body.getT();
		boolean known;
		synchronized(store)
		{
			known = to != null && store.users.get(to) != null;
		}
		if(!known)
		{
			notify(s.uid, 6, "用户" + to + "不存在");
			return;
		}
		store.recordMsg(p.getFp(), s.uid, to, 42, p.getDataContent());
		deliver(to, s.uid, 43, p.getDataContent(), p.getFp(), true);
	}
}
