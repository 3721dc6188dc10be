/*
 * Part of the server replacement (stand-in for the chat backend): chat messages over HTTP —
 * handing out the messages kept offline by the IM part (as OfflineMsgDTO rows), the status of sent
 * messages, deleting messages, and the user's collection of messages.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatProcessor extends JobProcessor
{
	/** Page size of the collection list. */
	public static final int COLLECTION_PAGE_SIZE = 20;

	public ChatProcessor(Store store)
	{
		super(store);
	}

	@Override
	protected String handle(int job, int action, JSONObject in, Out out)
	{
		String uid = in.getString("user_uid");
		switch(job)
		{
			case HttpRestHelper.JOB_GET_OFFLINE_MSGS:
				return takeOffline(uid, in.getString("from_user_uid")).toJSONString();
			case HttpRestHelper.JOB_GET_OFFLINE_MSGS2:
				return result(0, takeOffline(uid, null), null);
			case HttpRestHelper.JOB_GET_MSG_STATUS:
			{
				JSONObject map = new JSONObject();
				for(String fp : strings(in.get("fingerprint")))
				{
					Store.Msg m = store.msgs.get(fp);
					map.put(fp, m == null ? 0 : m.status);
				}
				return result(0, map, null);
			}
			case HttpRestHelper.JOB_DELETE_MSGS:
			{
				List<String> fps = strings(in.get("fingerprint"));
				for(String fp : fps)
					store.msgs.remove(fp);
				store.offline.removeIf(m -> fps.contains(m.fingerprint));
				return result(0, null, null);
			}
			case HttpRestHelper.JOB_GET_COLLECTIONS:
			{
				JSONArray a = new JSONArray();
				Store.User u = store.users.get(uid);
				if(u != null)
				{
					int from = Math.max(0, in.getIntValue("page")) * COLLECTION_PAGE_SIZE;
					// 最新的在前
					for(int i = u.collections.size() - 1 - from, n = 0; i >= 0 && n < COLLECTION_PAGE_SIZE; i--, n++)
					{
						Store.Collected c = u.collections.get(i);
						JSONObject o = new JSONObject();
						o.put("fingerprint", c.fingerprint);
						o.put("msg_type", c.msgType);
						o.put("msg_content", c.msgContent);
						o.put("add_time", String.valueOf(c.addTime));
						a.add(o);
					}
				}
				return result(0, a, null);
			}
			case HttpRestHelper.JOB_ADD_COLLECTION:
			{
				Store.User u = store.users.get(uid);
				if(u == null)
					return result(1, null, "用户不存在");
				int added = 0;
				for(String fp : strings(in.get("fingerprint")))
				{
					Store.Msg m = store.msgs.get(fp);
					if(m == null)
						continue;
					u.collections.removeIf(c -> c.fingerprint.equals(fp));
					MsgBodyRoot body = MsgBodyRoot.parseFromSender(m.dataContent);
					Store.Collected c = new Store.Collected();
					c.fingerprint = fp;
					c.msgType = body == null ? 0 : body.getTy();
					c.msgContent = body == null ? m.dataContent : body.getM();
					c.addTime = System.currentTimeMillis();
					u.collections.add(c);
					added++;
				}
				return added > 0 ? result(0, "收藏成功", null) : result(1, null, "消息不存在");
			}
			case HttpRestHelper.JOB_DELETE_COLLECTION:
			{
				Store.User u = store.users.get(uid);
				String fp = in.getString("fingerprint");
				boolean removed = u != null && u.collections.removeIf(c -> c.fingerprint.equals(fp));
				return removed ? result(0, "删除成功", null) : result(1, null, "收藏不存在");
			}
			default:
				throw unknownJob(job);
		}
	}

	/**
	 * Takes the chat messages kept for uid (only those from user or group `from` when it isn't
	 * null) as OfflineMsgDTO rows: friend chat (typeu 3), stranger chat (42/43), group chat and
	 * group notices (44, 45, 47-50). Other kept messages stay for the IM part.
	 */
	private JSONArray takeOffline(String uid, String from)
	{
		JSONArray a = new JSONArray();
		for(Iterator<Store.OfflineMsg> i = store.offline.iterator(); i.hasNext(); )
		{
			Store.OfflineMsg m = i.next();
			if(!m.toUid.equals(uid))
				continue;
			int t = m.typeu;
			boolean group = t == 44 || t == 45 || (t >= 47 && t <= 50);
			if(t != 3 && t != 42 && t != 43 && !group)
				continue;
			MsgBodyRoot body = MsgBodyRoot.parseFromSender(m.dataContent);
			if(body == null)
				continue;
			String gid = group ? body.getT() : null;
			if(from != null && !from.equals(m.fromUid) && !from.equals(gid))
				continue;
			i.remove();

			Store.User sender = store.users.get(m.fromUid);
			Store.Group g = gid == null ? null : store.groups.get(gid);
			JSONObject o = new JSONObject();
			o.put("user_uid", m.fromUid);
			// 服务端（"0"）发出的群通知没有昵称
			o.put("nickName", "0".equals(m.fromUid) ? "" : group ? Dto.nameInGroup(store, g, m.fromUid) : sender == null ? m.fromUid : sender.nickname);
			o.put("friend_user_uid", m.toUid);
			o.put("msg_type", body.getTy());
			o.put("msg_content", body.getM());
			o.put("history_time2", String.valueOf(m.time));
			o.put("chat_type", group ? "2" : t == 3 ? "0" : "1");
			if(group)
			{
				o.put("group_id", gid);
				o.put("group_name", Store.WORLD_GID.equals(gid) ? "世界频道" : g == null ? gid : g.name);
			}
			o.put("msg_content2", m.fingerprint);
			a.add(o);
		}
		return a;
	}

	/** The texts in a JSON value that may be one text, an array or nested arrays. */
	private static List<String> strings(Object v)
	{
		List<String> out = new ArrayList<>();
		if(v instanceof JSONArray)
		{
			for(Object x : (JSONArray)v)
				out.addAll(strings(x));
		}
		else if(v != null)
			out.add(String.valueOf(v));
		return out;
	}
}
