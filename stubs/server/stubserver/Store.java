/*
 * Server replacement's state (part of the stand-in for the chat backend): accounts, friends,
 * groups and the messages kept for users who are offline. Shared by the HTTP API and the IM server.
 */
package stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store
{
	public static class User
	{
		public String uid;
		/** issued by the HTTP login, checked by the IM login */
		public String token;
		public boolean online;
		public final Set<String> friends = new LinkedHashSet<>();
	}

	public static class Group
	{
		public String gid;
		public String name;
		public String ownerUid;
		public final Set<String> members = new LinkedHashSet<>();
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

	/** where uploaded files are kept */
	public final File dataDir;
	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final List<OfflineMsg> offline = new ArrayList<>();

	public Store(File dataDir)
	{
		this.dataDir = dataDir;
		dataDir.mkdirs();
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
}
