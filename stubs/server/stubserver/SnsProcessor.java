/*
 * Part of the server replacement (stand-in for the chat backend): friends — roster and blacklist,
 * user lookups, random finds, mail invitations (logged: stand-in for the mail gateway), friend
 * requests kept for their receiver, remarks, deleting friends.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SnsProcessor extends JobProcessor
{
	public SnsProcessor(Store store)
	{
		super(store);
	}

	@Override
	protected String handle(int job, int action, JSONObject in, Out out)
	{
		String uid = in.getString("user_uid");
		Store.User me = store.users.get(uid);
		switch(job)
		{
			case HttpRestHelper.JOB_GET_ROSTER:
			{
				JSONArray a = new JSONArray();
				if(me != null)
				{
					if("1".equals(in.getString("type")))
					{
						for(String b : me.blacklist)
							addUser(a, b, uid);
					}
					else
					{
						addUser(a, Store.SYSTEM_UID, uid);
						for(String f : me.friends)
							addUser(a, f, uid);
					}
				}
				return a.toJSONString();
			}
			case HttpRestHelper.JOB_GET_FRIEND_INFO:
			{
				Store.User u = "1".equals(in.getString("use_mail")) ? store.userByMail(in.getString("user_mail"))
						: store.users.get(in.getString("user_uid"));
				return userOrEmpty(u, in.getString("my_uid"));
			}
			case HttpRestHelper.JOB_FIND_FRIEND:
			{
				String value = in.getString("value");
				Store.User u = null;
				if("1".equals(in.getString("type")))
				{
					if(value != null && value.contains("$"))
						u = store.userByPhone(value.substring(0, value.indexOf('$')), value.substring(value.indexOf('$') + 1));
				}
				else
					u = value == null ? null : store.users.get(value);
				return userOrEmpty(u, in.getString("my_uid"));
			}
			case HttpRestHelper.JOB_RANDOM_FIND_FRIENDS:
			{
				String sex = in.getString("user_sex"), online = in.getString("online");
				List<Store.User> found = new ArrayList<>();
				for(Store.User u : store.realUsers())
				{
					if(u.uid.equals(uid))
						continue;
					if(!empty(sex) && !"-1".equals(sex) && !sex.equals(u.sex))
						continue;
					if(!empty(online) && !"-1".equals(online) && ("1".equals(online) != u.online))
						continue;
					found.add(u);
				}
				Collections.shuffle(found, new Random(store.randomLong(Long.MAX_VALUE)));
				JSONArray a = new JSONArray();
				for(int i = 0; i < found.size() && i < 20; i++)
					a.add(Dto.user(store, found.get(i), uid));
				return a.toJSONString();
			}
			case HttpRestHelper.JOB_INVITE_FRIEND_BY_MAIL:
				// 邮件网关的替身：只记到日志里
				System.out.println("Invite mail to " + in.getString("to_mail") + " from " + in.getString("nickname")
						+ " (" + uid + ", " + in.getString("user_mail") + ")");
				return "1";
			case HttpRestHelper.JOB_GET_OFFLINE_ADD_FRIEND_REQS:
			case HttpRestHelper.JOB_GET_ADD_FRIEND_REQ_HISTORY:
			{
				boolean pendingOnly = job == HttpRestHelper.JOB_GET_OFFLINE_ADD_FRIEND_REQS;
				long now = System.currentTimeMillis();
				JSONArray a = new JSONArray();
				for(int i = store.friendReqs.size() - 1; i >= 0; i--)
				{
					Store.FriendReq r = store.friendReqs.get(i);
					Store.User from = store.users.get(r.fromUid);
					if(!r.toUid.equals(uid) || from == null)
						continue;
					int state = r.state == 0 && now - r.time > Store.FRIEND_REQ_TTL ? 3 : r.state;
					if(pendingOnly && state != 0)
						continue;
					JSONObject o = Dto.user(store, from, uid);
					o.put("ex1", r.desc);
					o.put("ex10", String.valueOf(r.time));
					o.put("ex11", String.valueOf(state));
					a.add(o);
				}
				return pendingOnly ? a.toJSONString() : result(0, a, null);
			}
			case HttpRestHelper.JOB_UPDATE_FRIEND_REMARK:
			{
				String friend = in.getString("friend_user_uid");
				JSONObject o = new JSONObject();
				if(me == null || !me.friends.contains(friend))
					o.put("resultCode", 1);
				else
				{
					String remark = in.getString("remark");
					if(empty(remark))
						me.remarks.remove(friend);
					else
						me.remarks.put(friend, remark);
					o.put("resultCode", 0);
				}
				return o.toJSONString();
			}
			case HttpRestHelper.JOB_ADD_OR_REMOVE_BLACKLIST:
			{
				String other = in.getString("black_user_uid");
				if(me == null || store.users.get(other) == null || other.equals(uid))
					return result(1, null, "用户不存在");
				if("1".equals(in.getString("flag")))
				{
					me.blacklist.add(other);
					store.removeFriends(uid, other);
					return result(0, "已加入黑名单", null);
				}
				me.blacklist.remove(other);
				return result(0, "已移出黑名单", null);
			}
			case HttpRestHelper.JOB_DELETE_FRIEND:
			{
				String friend = in.getString("friend_user_uid");
				if(me == null || !me.friends.contains(friend))
					return result(1, null, "对方不是你的好友");
				store.removeFriends(uid, friend);
				me.remarks.remove(friend);
				return result(0, "删除成功", null);
			}
			default:
				throw unknownJob(job);
		}
	}

	private void addUser(JSONArray a, String uid, String viewerUid)
	{
		Store.User u = store.users.get(uid);
		if(u != null)
			a.add(Dto.user(store, u, viewerUid));
	}

	private String userOrEmpty(Store.User u, String viewerUid)
	{
		return u == null || Store.SYSTEM_UID.equals(u.uid) ? "" : Dto.user(store, u, viewerUid).toJSONString();
	}
}
