/*
 * Server replacement's state (part of the stand-in for the chat backend): accounts, friends,
 * friend requests, groups, the chat messages the server has seen (for their status and for
 * collections), the messages kept for users who are offline, SMS codes (stand-in for the SMS
 * gateway), wallets, red packets, gifts and profile files. Shared by the HTTP API and the IM server.
 */
package stubserver;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store
{
	/** uid of the system account every roster holds (messages a user sends to himself / system notices) */
	public static final String SYSTEM_UID = "000000";
	/** gid of the world channel: every user is a member */
	public static final String WORLD_GID = "-1";
	/** how long an SMS code stays valid */
	public static final long SMS_CODE_TTL = 10 * 60 * 1000L;
	/** a pending friend request older than this shows as expired */
	public static final long FRIEND_REQ_TTL = 7 * 24 * 3600 * 1000L;

	public static class User
	{
		public String uid;
		/** issued by the HTTP login, checked by the IM login */
		public String token;
		public boolean online;
		public final Set<String> friends = new LinkedHashSet<>();

		public String phoneArea;
		public String phone;
		/** md5 (hex) of the password */
		public String pswMd5;
		/** token for the "user_finger" login (auto-login after an SMS login), issued at login */
		public String finger;
		public String snid;
		public String nickname;
		/** "1" man, "0" woman */
		public String sex = "1";
		public String mail;
		public String area;
		public String whatsUp;
		public String userDesc;
		public String avatarFileName;
		public long registerTime;
		public long latestLoginTime;
		/** friend uid -> my remark for him */
		public final Map<String, String> remarks = new HashMap<>();
		public final Set<String> blacklist = new LinkedHashSet<>();
		/** how many friends he may have */
		public int maxFriend = 1000;
		/** wallet balance in cents (only a test's own call tops it up) */
		public long balance;
		/** gift score (only a test's own call or gifts exchanged raise it) */
		public int score;
		/** gift ident -> count of received gifts not yet exchanged */
		public final Map<String, Integer> giftPackage = new LinkedHashMap<>();
		public final List<Collected> collections = new ArrayList<>();
		public final List<Bill> bills = new ArrayList<>();
		public final List<BankCard> bankCards = new ArrayList<>();
		/** profile photos (type 0) and voices (type 1) */
		public final List<ProfileRes> resources = new ArrayList<>();
		public final List<String> spreads = new ArrayList<>();
	}

	public static class Group
	{
		public String gid;
		public String name;
		public String ownerUid;
		public final Set<String> members = new LinkedHashSet<>();
		public long createTime;
		/** flag text: char 0 "0" members can't see each other, char 1 "1" everyone muted */
		public String privacy = "10";
		/** member uid -> his nickname in this group */
		public final Map<String, String> nicknames = new HashMap<>();
	}

	/** A message the IM server could not deliver because its target was offline. */
	public static class OfflineMsg
	{
		public String toUid;
		public String fromUid;
		/** the IM message type (typeu) */
		public int typeu;
		public String dataContent;
		public String fingerprint;
		public long time;
	}

	/** A chat message the server has seen (recorded by the IM part). */
	public static class Msg
	{
		public String fingerprint;
		public String fromUid;
		/** receiver uid, or gid for a group message */
		public String toUid;
		public int typeu;
		public String dataContent;
		public long time;
		/** 1 the server got it (delivered or kept offline), 4 read by the receiver */
		public int status = 1;
	}

	public static class FriendReq
	{
		public String fromUid;
		public String toUid;
		public String desc;
		public long time;
		/** 0 pending, 1 agreed, 2 rejected */
		public int state;
	}

	public static class SmsCode
	{
		public String code;
		public String type;
		public long time;
	}

	public static class Collected
	{
		public String fingerprint;
		public int msgType;
		public String msgContent;
		public long addTime;
	}

	public static class Bill
	{
		/** "0" balance, "1" bank card */
		public String type;
		/** cents, negative for money going out */
		public long amount;
		public String desc;
		/** the user the money came from or went to (null for a group's packet) */
		public String peerUid;
		public long time;
	}

	public static class BankCard
	{
		public String cardNo;
		public String holder;
		public String bankName;
	}

	public static class ProfileRes
	{
		public String id;
		/** 0 photo, 1 voice */
		public int type;
		public String fileName;
		public long size;
		public int viewCount;
		public long time;
	}

	public static class RedPacket
	{
		public String id;
		public String senderUid;
		/** friend uid (chat_type 1) or gid */
		public String targetId;
		public int chatType;
		public String desc;
		public long amount;
		public int number;
		/** the amounts not yet taken */
		public final List<Long> left = new ArrayList<>();
		public final List<String[]> taken = new ArrayList<>();
		public long time;
	}

	public static class Gift
	{
		public String ident;
		public String name;
		public int price;
		public String resDrawableId;

		Gift(String ident, String name, int price, String resDrawableId)
		{
			this.ident = ident;
			this.name = name;
			this.price = price;
			this.resDrawableId = resDrawableId;
		}
	}

	/** Delivers a message from the server to an online user over IM; set by the IM part. */
	public interface Pusher
	{
		/** @return false when the user is not online (the message is then kept offline) */
		boolean push(String toUid, String fromUid, int typeu, String dataContent, String fingerprint);
	}

	/** where uploaded files are kept */
	public final File dataDir;
	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final List<OfflineMsg> offline = new ArrayList<>();
	public final Map<String, Msg> msgs = new LinkedHashMap<>();
	public final List<FriendReq> friendReqs = new ArrayList<>();
	/** "area phone" -> the latest code sent */
	public final Map<String, SmsCode> smsCodes = new HashMap<>();
	public final Map<String, RedPacket> redPackets = new LinkedHashMap<>();
	public final Map<String, Gift> gifts = new LinkedHashMap<>();
	/** key shared by all clients for the message-body encryption (sent at login as ex14) */
	public final String msgKey;
	public volatile Pusher pusher;

	private final SecureRandom random = new SecureRandom();
	private int nextUid = 400001;
	private int nextGid = 100001;
	private int nextId = 1;

	public Store(File dataDir)
	{
		this.dataDir = dataDir;
		dataDir.mkdirs();
		msgKey = randomHex(4);

		User sys = new User();
		sys.uid = SYSTEM_UID;
		sys.nickname = "系统消息";
		users.put(sys.uid, sys);

		gifts.put("1", new Gift("1", "鲜花", 10, "gift_flower"));
		gifts.put("2", new Gift("2", "蛋糕", 30, "gift_cake"));
		gifts.put("3", new Gift("3", "跑车", 100, "gift_car"));
		gifts.put("4", new Gift("4", "钻戒", 500, "gift_ring"));
	}

	public synchronized boolean checkToken(String uid, String token)
	{
		User u = users.get(uid);
		return u != null && u.token != null && u.token.equals(token);
	}

	public synchronized void setOnline(String uid, boolean online)
	{
		User u = users.get(uid);
		if(u != null)
			u.online = online;
	}

	public synchronized void addOffline(OfflineMsg m)
	{
		offline.add(m);
	}

	/** Takes (and removes) the kept messages for toUid, only those from fromUid when it isn't null. */
	public synchronized List<OfflineMsg> takeOffline(String toUid, String fromUid)
	{
		List<OfflineMsg> out = new ArrayList<>();
		offline.removeIf(m -> {
			boolean hit = m.toUid.equals(toUid) && (fromUid == null || fromUid.equals(m.fromUid));
			if(hit)
				out.add(m);
			return hit;
		});
		return out;
	}

	//------------------------------------------------------------------ accounts

	/** Creates an account (phone and area may be null for accounts made by a test). */
	public synchronized User addUser(String phoneArea, String phone, String pswMd5, String nickname, String sex, String mail)
	{
		User u = new User();
		u.uid = String.valueOf(nextUid++);
		u.phoneArea = phoneArea;
		u.phone = phone;
		u.pswMd5 = pswMd5;
		u.nickname = nickname == null || nickname.isEmpty() ? u.uid : nickname;
		if(sex != null && !sex.isEmpty())
			u.sex = sex;
		u.mail = mail;
		u.snid = randomHex(8);
		u.registerTime = System.currentTimeMillis();
		users.put(u.uid, u);
		return u;
	}

	public synchronized User userByPhone(String phoneArea, String phone)
	{
		for(User u : users.values())
		{
			if(phone != null && phone.equals(u.phone) && samePhoneArea(phoneArea, u.phoneArea))
				return u;
		}
		return null;
	}

	public synchronized User userByMail(String mail)
	{
		for(User u : users.values())
		{
			if(mail != null && mail.equalsIgnoreCase(u.mail))
				return u;
		}
		return null;
	}

	/** "+86" and "86" are the same area. */
	static boolean samePhoneArea(String a, String b)
	{
		return strip(a).equals(strip(b));
	}

	private static String strip(String area)
	{
		return area == null ? "" : area.replace("+", "").trim();
	}

	/** The real accounts (not the system one). */
	public synchronized List<User> realUsers()
	{
		List<User> out = new ArrayList<>();
		for(User u : users.values())
		{
			if(!SYSTEM_UID.equals(u.uid))
				out.add(u);
		}
		return out;
	}

	//------------------------------------------------------------------ SMS gateway stand-in

	/** Makes and "sends" (prints) a fresh code for the phone. */
	public synchronized String newSmsCode(String phoneArea, String phone, String type)
	{
		SmsCode c = new SmsCode();
		c.code = String.format("%06d", random.nextInt(1000000));
		c.type = type;
		c.time = System.currentTimeMillis();
		smsCodes.put(strip(phoneArea) + " " + phone, c);
		System.out.println("SMS code for " + phoneArea + " " + phone + ": " + c.code);
		return c.code;
	}

	/** The latest code sent to the phone (for tests), or null. */
	public synchronized String smsCode(String phoneArea, String phone)
	{
		SmsCode c = smsCodes.get(strip(phoneArea) + " " + phone);
		return c == null ? null : c.code;
	}

	/** Checks a code; a right one is used up. @return 0 right, 1 none sent, 2 wrong, 3 expired */
	public synchronized int checkSmsCode(String phoneArea, String phone, String code)
	{
		String key = strip(phoneArea) + " " + phone;
		SmsCode c = smsCodes.get(key);
		if(c == null)
			return 1;
		if(System.currentTimeMillis() - c.time > SMS_CODE_TTL)
			return 3;
		if(!c.code.equals(code))
			return 2;
		smsCodes.remove(key);
		return 0;
	}

	//------------------------------------------------------------------ friends

	public synchronized boolean areFriends(String a, String b)
	{
		User u = users.get(a);
		return u != null && u.friends.contains(b);
	}

	public synchronized void makeFriends(String a, String b)
	{
		User ua = users.get(a), ub = users.get(b);
		if(ua == null || ub == null || a.equals(b))
			return;
		ua.friends.add(b);
		ub.friends.add(a);
	}

	public synchronized void removeFriends(String a, String b)
	{
		User ua = users.get(a), ub = users.get(b);
		if(ua != null)
			ua.friends.remove(b);
		if(ub != null)
			ub.friends.remove(a);
	}

	/** Keeps a friend request (a newer one from the same user replaces the older one). */
	public synchronized FriendReq addFriendReq(String fromUid, String toUid, String desc)
	{
		friendReqs.removeIf(r -> r.fromUid.equals(fromUid) && r.toUid.equals(toUid));
		FriendReq r = new FriendReq();
		r.fromUid = fromUid;
		r.toUid = toUid;
		r.desc = desc;
		r.time = System.currentTimeMillis();
		friendReqs.add(r);
		return r;
	}

	/**
	 * The receiver (toUid) agrees or rejects the request of fromUid; agreeing makes them friends.
	 *
	 * @return the request, or null when there was none
	 */
	public synchronized FriendReq processFriendReq(String fromUid, String toUid, boolean agree)
	{
		for(FriendReq r : friendReqs)
		{
			if(r.fromUid.equals(fromUid) && r.toUid.equals(toUid))
			{
				r.state = agree ? 1 : 2;
				if(agree)
					makeFriends(fromUid, toUid);
				return r;
			}
		}
		return null;
	}

	//------------------------------------------------------------------ messages

	/** Records a chat message the server got (its status becomes 1). */
	public synchronized Msg recordMsg(String fingerprint, String fromUid, String toUid, int typeu, String dataContent)
	{
		Msg m = new Msg();
		m.fingerprint = fingerprint;
		m.fromUid = fromUid;
		m.toUid = toUid;
		m.typeu = typeu;
		m.dataContent = dataContent;
		m.time = System.currentTimeMillis();
		if(fingerprint != null)
			msgs.put(fingerprint, m);
		return m;
	}

	/** Sets the status of a recorded message (4 when its receiver has read it). */
	public synchronized void setMsgStatus(String fingerprint, int status)
	{
		Msg m = msgs.get(fingerprint);
		if(m != null)
			m.status = status;
	}

	/**
	 * Sends a server-made message to a user over IM, or keeps it offline when he can't get it now.
	 * Call it without holding the Store's lock.
	 */
	public void push(String toUid, String fromUid, int typeu, String dataContent)
	{
		String fp = "srv" + randomHex(8);
		Pusher p = pusher;
		if(p == null || !p.push(toUid, fromUid, typeu, dataContent, fp))
		{
			OfflineMsg m = new OfflineMsg();
			m.toUid = toUid;
			m.fromUid = fromUid;
			m.typeu = typeu;
			m.dataContent = dataContent;
			m.fingerprint = fp;
			m.time = System.currentTimeMillis();
			addOffline(m);
		}
	}

	//------------------------------------------------------------------ groups

	public synchronized Group addGroup(String name, String ownerUid)
	{
		Group g = new Group();
		g.gid = String.valueOf(nextGid++);
		g.name = name;
		g.ownerUid = ownerUid;
		g.members.add(ownerUid);
		g.createTime = System.currentTimeMillis();
		groups.put(g.gid, g);
		return g;
	}

	/** The members of a group ("-1": every real user), or null when it doesn't exist. */
	public synchronized Set<String> members(String gid)
	{
		if(WORLD_GID.equals(gid))
		{
			Set<String> all = new LinkedHashSet<>();
			for(User u : realUsers())
				all.add(u.uid);
			return all;
		}
		Group g = groups.get(gid);
		return g == null ? null : g.members;
	}

	//------------------------------------------------------------------ helpers

	public synchronized String newId()
	{
		return String.valueOf(nextId++);
	}

	public synchronized String randomHex(int bytes)
	{
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	public synchronized long randomLong(long bound)
	{
		return bound <= 0 ? 0 : (random.nextLong() & Long.MAX_VALUE) % bound;
	}

	public static String md5(String text)
	{
		try
		{
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for(byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
