/*
 * Part of the server replacement (stand-in for the chat backend): groups — lists, info, members,
 * create, remove/quit, invite, join by QR code, transfer, rename, my nickname in a group, dismiss,
 * the members-visible flag; the world channel "-1" holds every user. Members are told of changes
 * over IM (typeu 46 invited, 47 notice, 48 dismissed, 49 removed, 50 someone removed, 51 renamed).
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupProcessor extends JobProcessor
{
	public GroupProcessor(Store store)
	{
		super(store);
	}

	@Override
	protected String handle(int job, int action, JSONObject in, Out out)
	{
		String uid = in.getString("user_uid");
		String gid = in.getString("g_id");
		Store.Group g = gid == null ? null : store.groups.get(gid);
		switch(job)
		{
			case HttpRestHelper.JOB_GET_GROUPS:
			{
				JSONArray a = new JSONArray();
				for(Store.Group x : store.groups.values())
				{
					if(x.members.contains(uid))
						a.add(Dto.group(store, x, uid));
				}
				return a.toJSONString();
			}
			case HttpRestHelper.JOB_GET_GROUP_INFO:
				if(Store.WORLD_GID.equals(gid))
					return Dto.worldGroup(store).toJSONString();
				return g == null ? "" : Dto.group(store, g, uid).toJSONString();
			case HttpRestHelper.JOB_GET_GROUP_MEMBERS:
			{
				JSONArray a = new JSONArray();
				Set<String> members = store.members(gid);
				if(members != null)
				{
					for(String m : members)
						a.add(Dto.member(store, gid, m));
				}
				return a.toJSONString();
			}
			case HttpRestHelper.JOB_CREATE_GROUP:
				return create(in, out);
			case HttpRestHelper.JOB_REMOVE_MEMBERS_OR_QUIT:
				return removeOrQuit(g, uid, uids(in), out);
			case HttpRestHelper.JOB_INVITE_MEMBERS:
			{
				if(g == null || !g.members.contains(uid))
					return "0";
				List<String> added = addMembers(g, uids(in));
				if(!added.isEmpty())
				{
					String text = "\"" + Dto.nameInGroup(store, g, uid) + "\"邀请" + names(g, added) + "加入了群聊";
					noticeInvited(g, added, Dto.nameInGroup(store, g, uid), out);
					notice(g, 47, text, uid, added, out);
				}
				return "1";
			}
			case HttpRestHelper.JOB_JOIN_BY_QRCODE:
			{
				if(g == null)
					return "0";
				List<String> added = addMembers(g, uids(in));
				if(!added.isEmpty())
				{
					Store.User inviter = store.users.get(uid);
					String text = names(g, added) + "通过扫描\"" + (inviter == null ? uid : inviter.nickname) + "\"分享的二维码加入了群聊";
					notice(g, 47, text, null, added, out);
				}
				return "1";
			}
			case HttpRestHelper.JOB_TRANSFER_OWNER:
			{
				String to = in.getString("new_owner_uid");
				if(g == null || !uid.equals(g.ownerUid))
					return "2";
				if(!g.members.contains(to))
					return "3";
				g.ownerUid = to;
				notice(g, 47, "\"" + Dto.nameInGroup(store, g, uid) + "\"已将群主转让给\"" + Dto.nameInGroup(store, g, to) + "\"", uid, null, out);
				return "1";
			}
			case HttpRestHelper.JOB_RENAME_GROUP:
			{
				String name = in.getString("g_name");
				if(g == null || !g.members.contains(uid) || empty(name))
					return "0";
				g.name = name;
				JSONObject body = new JSONObject();
				body.put("typeu", 51);
				body.put("gid", g.gid);
				body.put("nickname", Dto.nameInGroup(store, g, uid));
				body.put("nnewGroupName", name);
				body.put("changedByUid", uid);
				body.put("notificationContent", "\"" + Dto.nameInGroup(store, g, uid) + "\"将群名称修改为\"" + name + "\"");
				for(String m : g.members)
				{
					if(!m.equals(uid))
						out.push(m, "0", 51, body.toJSONString());
				}
				return "1";
			}
			case HttpRestHelper.JOB_UPDATE_MY_NICKNAME_IN_GROUP:
			{
				if(g == null || !g.members.contains(uid))
					return "0";
				String nick = in.getString("nickname_ingroup");
				if(empty(nick))
					g.nicknames.remove(uid);
				else
					g.nicknames.put(uid, nick);
				return "1";
			}
			case HttpRestHelper.JOB_DISMISS_GROUP:
			{
				if(g == null || !uid.equals(g.ownerUid))
					return "0";
				store.groups.remove(g.gid);
				for(String m : g.members)
				{
					if(!m.equals(uid))
						out.push(m, "0", 48, Dto.groupNotice(g.gid, "群主已解散本群"));
				}
				return "1";
			}
			case HttpRestHelper.JOB_UPDATE_SEE_MEMBER_PERMISSION:
			{
				if(g == null || !uid.equals(g.ownerUid))
					return result(1, "仅群主可以设置", null);
				g.privacy = ("1".equals(in.getString("permission")) ? "1" : "0") + g.privacy.substring(1);
				return result(0, "设置成功", null);
			}
			default:
				throw unknownJob(job);
		}
	}

	private String create(JSONObject in, Out out)
	{
		String owner = in.getString("owner_uid");
		if(store.users.get(owner) == null)
			return "";
		Set<String> uids = new LinkedHashSet<>();
		uids.add(owner);
		JSONArray members = in.getJSONArray("members");
		if(members != null)
		{
			for(int i = 0; i < members.size(); i++)
			{
				String m = members.getString(i);
				if(store.users.get(m) != null && !Store.SYSTEM_UID.equals(m))
					uids.add(m);
			}
		}
		if(uids.size() < 2)
			return "";

		// 群名由前几个成员的昵称组成
		StringBuilder name = new StringBuilder();
		int n = 0;
		for(String m : uids)
		{
			if(n++ >= 3)
				break;
			if(name.length() > 0)
				name.append("、");
			name.append(store.users.get(m).nickname);
		}
		Store.Group g = store.addGroup(name.toString(), owner);
		List<String> added = addMembers(g, new ArrayList<>(uids));
		noticeInvited(g, added, Dto.nameInGroup(store, g, owner), out);
		return Dto.group(store, g, owner).toJSONString();
	}

	private String removeOrQuit(Store.Group g, String uid, List<String> uids, Out out)
	{
		if(g == null || !g.members.contains(uid) || uids.isEmpty())
			return "0";
		// 只有自己：退出本群
		if(uids.size() == 1 && uids.get(0).equals(uid))
		{
			String name = Dto.nameInGroup(store, g, uid);
			g.members.remove(uid);
			g.nicknames.remove(uid);
			if(g.members.isEmpty())
			{
				store.groups.remove(g.gid);
				return "1";
			}
			String text = "\"" + name + "\"退出了本群";
			if(uid.equals(g.ownerUid))
			{
				g.ownerUid = g.members.iterator().next();
				text += "，\"" + Dto.nameInGroup(store, g, g.ownerUid) + "\"成为新群主";
			}
			notice(g, 47, text, null, null, out);
			return "1";
		}
		// 群主移除成员
		if(!uid.equals(g.ownerUid))
			return "0";
		List<String> removed = new ArrayList<>();
		for(String m : uids)
		{
			if(!m.equals(uid) && g.members.contains(m))
				removed.add(m);
		}
		if(removed.isEmpty())
			return "0";
		String names = names(g, removed);
		for(String m : removed)
		{
			g.members.remove(m);
			g.nicknames.remove(m);
			out.push(m, "0", 49, Dto.groupNotice(g.gid, "你已被群主移出本群"));
		}
		notice(g, 50, names + "被群主移出了本群", uid, null, out);
		return "1";
	}

	/** Adds the users that exist and aren't members yet. @return the uids added */
	private List<String> addMembers(Store.Group g, List<String> uids)
	{
		List<String> added = new ArrayList<>();
		for(String m : uids)
		{
			if(store.users.get(m) != null && !Store.SYSTEM_UID.equals(m) && !g.members.contains(m))
			{
				g.members.add(m);
				added.add(m);
			}
		}
		return added;
	}

	/** Tells each new member he is in the group (typeu 46). */
	private void noticeInvited(Store.Group g, List<String> added, String byName, Out out)
	{
		for(String m : added)
		{
			JSONObject body = Dto.group(store, g, m);
			body.put("initveBeNickName", byName);
			out.push(m, "0", 46, body.toJSONString());
		}
	}

	/** Sends a group system notice to the members but `exceptUid` and `exceptUids`. */
	private void notice(Store.Group g, int typeu, String text, String exceptUid, List<String> exceptUids, Out out)
	{
		String body = Dto.groupNotice(g.gid, text);
		for(String m : g.members)
		{
			if(m.equals(exceptUid) || (exceptUids != null && exceptUids.contains(m)))
				continue;
			out.push(m, "0", typeu, body);
		}
	}

	private String names(Store.Group g, List<String> uids)
	{
		StringBuilder sb = new StringBuilder();
		for(String m : uids)
		{
			if(sb.length() > 0)
				sb.append("、");
			sb.append('"').append(Dto.nameInGroup(store, g, m)).append('"');
		}
		return sb.toString();
	}

	/** The uids of "members": rows [gid, uid, nickname]. */
	private static List<String> uids(JSONObject in)
	{
		List<String> out = new ArrayList<>();
		JSONArray rows = in.getJSONArray("members");
		if(rows != null)
		{
			for(int i = 0; i < rows.size(); i++)
			{
				JSONArray row = rows.getJSONArray(i);
				if(row != null && row.size() > 1)
					out.add(row.getString(1));
			}
		}
		return out;
	}
}
