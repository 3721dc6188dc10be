/*
 * Part of the server replacement (stand-in for the chat backend): builds the JSON shapes the app
 * parses (UserElementEntity, GroupEntity, GroupMemberEntity, group notice bodies) from the Store.
 * Callers hold the Store's lock.
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;

public class Dto
{
	/** A user as viewer sees him (UserElementEntity fields; ex12 is viewer's remark for him). */
	public static JSONObject user(Store store, Store.User u, String viewerUid)
	{
		JSONObject o = new JSONObject();
		o.put("user_uid", u.uid);
		o.put("user_snid", u.snid);
		o.put("nickname", u.nickname);
		o.put("user_sex", u.sex);
		o.put("user_mail", u.mail);
		o.put("phone_area", u.phoneArea);
		o.put("user_phone", u.phone);
		o.put("user_area", u.area);
		o.put("whatsUp", u.whatsUp);
		o.put("userDesc", u.userDesc);
		o.put("userAvatarFileName", u.avatarFileName);
		o.put("register_time", u.registerTime == 0 ? null : String.valueOf(u.registerTime));
		o.put("latest_login_time", u.latestLoginTime == 0 ? null : String.valueOf(u.latestLoginTime));
		o.put("liveStatus", u.online ? 1 : 0);
		Store.User viewer = viewerUid == null ? null : store.users.get(viewerUid);
		if(viewer != null)
			o.put("ex12", viewer.remarks.get(u.uid));
		return o;
	}

	/** A group as viewer sees it (GroupEntity fields). */
	public static JSONObject group(Store store, Store.Group g, String viewerUid)
	{
		JSONObject o = new JSONObject();
		o.put("g_id", g.gid);
		o.put("g_name", g.name);
		o.put("g_owner_user_uid", g.ownerUid);
		Store.User owner = store.users.get(g.ownerUid);
		o.put("g_owner_name", owner == null ? null : nameInGroup(store, g, owner.uid));
		o.put("g_member_count", String.valueOf(g.members.size()));
		o.put("g_privacy", g.privacy);
		o.put("create_time", String.valueOf(g.createTime));
		o.put("nickname_ingroup", g.nicknames.get(viewerUid));
		o.put("imIsInGroup", g.members.contains(viewerUid) ? "1" : "0");
		return o;
	}

	/** The world channel as a group. */
	public static JSONObject worldGroup(Store store)
	{
		JSONObject o = new JSONObject();
		o.put("g_id", Store.WORLD_GID);
		o.put("g_name", "世界频道");
		o.put("g_member_count", String.valueOf(store.realUsers().size()));
		o.put("g_privacy", "10");
		o.put("imIsInGroup", "1");
		return o;
	}

	/** A group member (GroupMemberEntity fields). */
	public static JSONObject member(Store store, String gid, String uid)
	{
		Store.User u = store.users.get(uid);
		Store.Group g = store.groups.get(gid);
		JSONObject o = new JSONObject();
		o.put("g_id", gid);
		o.put("user_uid", uid);
		o.put("nickname", u == null ? uid : u.nickname);
		o.put("nickname_ingroup", g == null ? null : g.nicknames.get(uid));
		o.put("userAvatarFileName", u == null ? null : u.avatarFileName);
		return o;
	}

	/** The name a member shows in a group: his nickname there, else his nickname. */
	public static String nameInGroup(Store store, Store.Group g, String uid)
	{
		String n = g == null ? null : g.nicknames.get(uid);
		if(n != null && !n.isEmpty())
			return n;
		Store.User u = store.users.get(uid);
		return u == null ? uid : u.nickname;
	}

	/** Body of a group system notice (types 47-50): a group message of type 90 from the server. */
	public static String groupNotice(String gid, String text)
	{
		return new Gson().toJson(MsgBody4Group.constructGroupSystenMsgBody(gid, text));
	}
}
