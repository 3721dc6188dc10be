/*
 * Part of the server replacement (stand-in for the chat backend): accounts and profiles —
 * login (password, SMS code, login token, account id), logout, SMS codes, register, password reset,
 * phone change, password change, profile fields, profile photos/voices, spread info. The login
 * answer's update offer, must-update version and announcement come from the system properties
 * stub.apk.version, stub.apk.file, stub.must.version, stub.must.desc and stub.announcement.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.io.File;
import java.util.List;

public class AccountProcessor
{
	/** PROCESSOR_LOGIN: login, logout, SMS code, register, reset password, change phone. */
	public static class Login extends JobProcessor
	{
		/** the HTTP port, for the download address of the new client APK */
		private final int httpPort;

		public Login(Store store, int httpPort)
		{
			super(store);
			this.httpPort = httpPort;
		}

		@Override
		protected String handle(int job, int action, JSONObject in, Out out)
		{
			switch(job)
			{
				case HttpRestHelper.JOB_LOGIN:
					return login(in);
				case HttpRestHelper.JOB_LOGOUT:
				{
					Store.User u = store.users.get(in.getString("uid"));
					return u == null ? "0" : "1";
				}
				case HttpRestHelper.JOB_SEND_PHONE_CODE:
				{
					String area = in.getString("phone_area"), phone = in.getString("user_phone");
					if(!validPhone(area, phone))
						return code(1);
					store.newSmsCode(area, phone, in.getString("code_type"));
					return code(0);
				}
				case HttpRestHelper.JOB_REGISTER:
				{
					String area = in.getString("phone_area"), phone = in.getString("user_phone");
					if(!validPhone(area, phone))
						return "1";
					if(store.userByPhone(area, phone) != null)
						return "0";
					int c = store.checkSmsCode(area, phone, in.getString("code"));
					if(c != 0)
						return String.valueOf(c + 1);
					return store.addUser(area, phone, in.getString("user_psw"), in.getString("nickname")
							, in.getString("user_sex"), in.getString("user_mail")).uid;
				}
				case HttpRestHelper.JOB_RESET_PSW_BY_CODE:
				{
					String area = in.getString("phone_area"), phone = in.getString("user_phone");
					Store.User u = store.userByPhone(area, phone);
					if(!validPhone(area, phone) || u == null)
						return code(1);
					int c = store.checkSmsCode(area, phone, in.getString("code"));
					if(c != 0)
						return code(c + 6);
					u.pswMd5 = in.getString("user_psw");
					return code(0);
				}
				case HttpRestHelper.JOB_CHANGE_PHONE:
				{
					String area = in.getString("phone_area"), phone = in.getString("user_phone");
					Store.User u = store.users.get(in.getString("user_uid"));
					if(!validPhone(area, phone))
						return result(1, null, "手机号码无效");
					if(u == null)
						return result(2, null, "用户不存在");
					Store.User bound = store.userByPhone(area, phone);
					if(bound != null && bound != u)
						return result(10, null, "手机号已被绑定");
					int c = store.checkSmsCode(area, phone, in.getString("code"));
					if(c != 0)
						return result(c + 6, null, "验证码错误");
					u.phoneArea = area;
					u.phone = phone;
					return result(0, null, null);
				}
				default:
					throw unknownJob(job);
			}
		}

		private String login(JSONObject in)
		{
			String name = in.getString("loginName"), psw = in.getString("loginPsw"), finger = in.getString("userFinger");
			Store.User u;
			String area = null, phone = null;
			if(name != null && name.contains("$"))
			{
				area = name.substring(0, name.indexOf('$'));
				phone = name.substring(name.indexOf('$') + 1);
				u = store.userByPhone(area, phone);
			}
			else
				u = name == null ? null : store.users.get(name);

			if("1".equals(in.getString("loginType")))
			{
				if(!empty(finger))
				{
					// 登录令牌（短信登录后的自动登录）
					if(u == null || !finger.equals(u.finger))
						return login(4, null);
				}
				else
				{
					// 短信验证码登录
					if(phone == null || !validPhone(area, phone))
						return login(1, null);
					int c = store.checkSmsCode(area, phone, psw);
					if(c != 0)
						return login(c + 6, null);
					if(u == null)
						return login(4, null);
				}
			}
			else if(u == null || u.pswMd5 == null || psw == null || !u.pswMd5.equalsIgnoreCase(psw))
				return login(4, null);

			u.token = store.randomHex(16);
			if(u.finger == null)
				u.finger = store.randomHex(16);
			u.latestLoginTime = System.currentTimeMillis();

			JSONObject authed = Dto.user(store, u, u.uid);
			authed.put("token", u.token);
			authed.put("user_finger", u.finger);
			authed.put("maxFriend", String.valueOf(u.maxFriend));
			// 消息内容加密用的公共密钥
			authed.put("ex14", store.msgKey);
			// 管理员的设置（每次登录时读）：强制更新的版本和说明、公告、最新版本和它的安装包
			String announcement = System.getProperty("stub.announcement"), apk = System.getProperty("stub.apk.file");
			authed.put("mustVersion4A", System.getProperty("stub.must.version"));
			authed.put("mustVersionDesc4A", System.getProperty("stub.must.desc"));
			authed.put("editAnnouncement", 0);
			authed.put("showAnnouncement", announcement == null ? 0 : 1);
			authed.put("announcement", announcement == null ? "" : announcement);

			int latest = Integer.getInteger("stub.apk.version", 0);
			JSONObject update = new JSONObject();
			update.put("needUpdate", latest > in.getIntValue("clientVersion"));
			update.put("latestClientAPKVercionCode", latest);
			update.put("latestClientAPKFileSize", apk == null ? 0 : new File(apk).length());
			update.put("latestClientAPKURL", apk == null ? "" : "http://127.0.0.1:" + httpPort + HttpApi.ROUTE + "ClientApkDownloader");

			JSONObject v = new JSONObject();
			v.put("update_info", update);
			v.put("authed_info", authed);
			return login(0, v);
		}

		private static String login(int code, JSONObject value)
		{
			JSONObject o = new JSONObject();
			o.put("resultCode", code);
			o.put("errMessage", code == 0 ? "" : "登录失败");
			o.put("resultValue", value);
			return o.toJSONString();
		}

		private static String code(int code)
		{
			JSONObject o = new JSONObject();
			o.put("resultCode", code);
			return o.toJSONString();
		}
	}

	/** PROCESSOR_USER: password, profile fields, profile photos and voices, spread info. */
	public static class User extends JobProcessor
	{
		public User(Store store)
		{
			super(store);
		}

		@Override
		protected String handle(int job, int action, JSONObject in, Out out)
		{
			Store.User u = store.users.get(in.getString("user_uid"));
			switch(job)
			{
				case HttpRestHelper.JOB_CHANGE_PSW:
				{
					if(u == null)
						return "0";
					String old = in.getString("old_psw"), psw = in.getString("psw");
					if(old == null || psw == null || u.pswMd5 == null || !u.pswMd5.equalsIgnoreCase(Store.md5(old)))
						return "2";
					u.pswMd5 = Store.md5(psw);
					return "1";
				}
				case HttpRestHelper.JOB_UPDATE_BASE_INFO:
					if(u == null)
						return "0";
					u.nickname = in.getString("nickname");
					u.sex = in.getString("user_sex");
					u.area = in.getString("user_area");
					return "1";
				case HttpRestHelper.JOB_UPDATE_WHATSUP:
					if(u == null)
						return "0";
					u.whatsUp = in.getString("whatsUp");
					return "1";
				case HttpRestHelper.JOB_UPDATE_OTHER_CAPTION:
					if(u == null)
						return "0";
					u.userDesc = in.getString("userDesc");
					return "1";
				case HttpRestHelper.JOB_QUERY_PROFILE_RESOURCES:
				{
					JSONArray rows = new JSONArray();
					if(u != null)
					{
						int type = in.getIntValue("res_type");
						boolean preview = "1".equals(in.getString("preview"));
						List<Store.ProfileRes> list = u.resources;
						// 最新的在前
						for(int i = list.size() - 1; i >= 0; i--)
						{
							Store.ProfileRes r = list.get(i);
							if(r.type != type)
								continue;
							JSONArray row = new JSONArray();
							row.add(r.fileName);
							row.add(r.id);
							row.add(String.valueOf(r.size));
							row.add(humanSize(r.size));
							row.add(String.valueOf(r.viewCount));
							row.add(String.valueOf(r.time));
							rows.add(row);
							if(preview && rows.size() >= 4)
								break;
						}
					}
					return rows.toJSONString();
				}
				case HttpRestHelper.JOB_DELETE_PROFILE_RESOURCE:
				{
					if(u == null)
						return "0";
					String id = in.getString("resource_id"), name = in.getString("res_file_name");
					for(Store.ProfileRes r : u.resources)
					{
						if(r.id.equals(id) || r.fileName.equals(name))
						{
							u.resources.remove(r);
							new File(new File(store.dataDir, r.type == 0 ? FileControllers.DIR_PHOTO : FileControllers.DIR_PVOICE), r.fileName).delete();
							return "1";
						}
					}
					return "0";
				}
				case HttpRestHelper.JOB_SUBMIT_SPREAD:
					if(u == null)
						return result(1, null, "用户不存在");
					u.spreads.add(in.getString("type") + ":" + in.getString("content"));
					return result(0, null, "提交成功");
				default:
					throw unknownJob(job);
			}
		}

		static String humanSize(long size)
		{
			if(size < 1024)
				return size + "B";
			if(size < 1024 * 1024)
				return String.format("%.1fKB", size / 1024.0);
			return String.format("%.1fMB", size / 1024.0 / 1024.0);
		}
	}
}
