/*
 * Maps each server operation of the chat client onto a pair of numeric ids and a JSON text
 * payload, and turns the text that comes back into Java objects. Each public submit method picks
 * one PROCESSOR_* constant and one JOB_* constant, then builds its payload with obj, with
 * groupMembersOp, with a hand-built fastjson object, or by Gson serialization of a bean. It passes
 * all of this to the private submit. Job ids restart at 1 under each processor, so a job id means
 * nothing without its processor. The parse methods take the returnValue text; fromJson and
 * listFromJson turn empty text into null or an empty list instead of failing.
 */
package com.renvovan.rainbowchat.network.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GiftProcessResult;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.selsatec.android.HttpServiceFactory4A;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.selsatec.framework.dto.LogoutInfo;
import com.welrilix.baselib.bean.LoginBean;
import com.welrilix.baselib.bean.UserRegisterBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 与服务端HTTP接口交互的辅助类。
 * <p>
 * 所有 submit* / query* 方法都以同步方式把一个 {@link DataFromClient}（处理器id + 作业id + 动作id +
 * JSON文本数据）提交到 {@link MyApplication#HTTP_COMMON_CONTROLLER_URL} 下的 rest_post，并返回服务端的
 * {@link DataFromServer}，成功时它的 returnValue 就是调用者要解析的文本（JSON、或者"1"这样的简单结果码）。
 * 这些方法会阻塞调用线程，只能在后台线程（如AsyncTask的doInBackground）中调用。
 * <p>
 * 所有 parse* 方法把上述返回文本解析成调用者需要的对象。
 */
public class HttpRestHelper
{
	//------------------------------------------------------------------ 处理器id（processorId）
	/** 处理器：登录、注销、验证码、注册、找回密码、换绑手机 */
	public final static int PROCESSOR_LOGIN = 1000;
	/** 处理器：个人资料、修改密码、个人相册与声音 */
	public final static int PROCESSOR_USER = 1001;
	/** 处理器：好友、好友请求、黑名单、查找用户 */
	public final static int PROCESSOR_SNS = 1002;
	/** 处理器：群组 */
	public final static int PROCESSOR_GROUP = 1003;
	/** 处理器：离线消息、消息状态、消息删除、收藏 */
	public final static int PROCESSOR_MSG = 1004;
	/** 处理器：红包、账单、银行卡 */
	public final static int PROCESSOR_WALLET = 1005;
	/** 处理器：礼物与积分 */
	public final static int PROCESSOR_GIFT = 1006;
	/** 处理器：大文件（断点续传）信息 */
	public final static int PROCESSOR_FILE = 1007;

	//------------------------------------------------------------------ 作业id（jobDispatchId）
	// PROCESSOR_LOGIN
	public final static int JOB_LOGIN = 1;
	/**
	 * Job ids reuse the same small values across processors, so each must be sent with the
	 * processor named in the group comment above it.
	 */
	public final static int JOB_LOGOUT = 2;
	public final static int JOB_SEND_PHONE_CODE = 3;
	public final static int JOB_REGISTER = 4;
	public final static int JOB_RESET_PSW_BY_CODE = 5;
	public final static int JOB_CHANGE_PHONE = 6;
	// PROCESSOR_USER
	public final static int JOB_CHANGE_PSW = 1;
	/**
	 * This 2 equals JOB_LOGOUT and JOB_GET_FRIEND_INFO; only the processor id sent alongside tells
	 * the server which job is meant.
	 */
	public final static int JOB_UPDATE_BASE_INFO = 2;
	public final static int JOB_UPDATE_WHATSUP = 3;
	public final static int JOB_UPDATE_OTHER_CAPTION = 4;
	public final static int JOB_QUERY_PROFILE_RESOURCES = 5;
	public final static int JOB_DELETE_PROFILE_RESOURCE = 6;
	public final static int JOB_SUBMIT_SPREAD = 7;
	// PROCESSOR_SNS
	public final static int JOB_GET_ROSTER = 1;
	public final static int JOB_GET_FRIEND_INFO = 2;
	public final static int JOB_FIND_FRIEND = 3;
	public final static int JOB_RANDOM_FIND_FRIENDS = 4;
	public final static int JOB_INVITE_FRIEND_BY_MAIL = 5;
	public final static int JOB_GET_OFFLINE_ADD_FRIEND_REQS = 6;
	public final static int JOB_GET_ADD_FRIEND_REQ_HISTORY = 7;
	public final static int JOB_UPDATE_FRIEND_REMARK = 8;
	public final static int JOB_ADD_OR_REMOVE_BLACKLIST = 9;
	public final static int JOB_DELETE_FRIEND = 10;
	// PROCESSOR_GROUP
	public final static int JOB_GET_GROUPS = 1;
	public final static int JOB_GET_GROUP_INFO = 2;
	public final static int JOB_GET_GROUP_MEMBERS = 3;
	public final static int JOB_CREATE_GROUP = 4;
	public final static int JOB_REMOVE_MEMBERS_OR_QUIT = 5;
	public final static int JOB_INVITE_MEMBERS = 6;
	public final static int JOB_JOIN_BY_QRCODE = 7;
	public final static int JOB_TRANSFER_OWNER = 8;
	public final static int JOB_RENAME_GROUP = 9;
	public final static int JOB_UPDATE_MY_NICKNAME_IN_GROUP = 10;
	public final static int JOB_DISMISS_GROUP = 11;
	public final static int JOB_UPDATE_SEE_MEMBER_PERMISSION = 12;
	// PROCESSOR_MSG
	public final static int JOB_GET_OFFLINE_MSGS = 1;
	public final static int JOB_GET_OFFLINE_MSGS2 = 2;
	public final static int JOB_GET_MSG_STATUS = 3;
	public final static int JOB_DELETE_MSGS = 4;
	public final static int JOB_GET_COLLECTIONS = 5;
	public final static int JOB_ADD_COLLECTION = 6;
	public final static int JOB_DELETE_COLLECTION = 7;
	// PROCESSOR_WALLET
	public final static int JOB_SEND_RED_PACKET = 1;
	public final static int JOB_OPEN_RED_PACKET = 2;
	public final static int JOB_GET_RED_PACKET_RECORDS = 3;
	public final static int JOB_GET_BILLS = 4;
	public final static int JOB_ADD_BANK_CARD = 5;
	public final static int JOB_GET_BANK_CARDS = 6;
	// PROCESSOR_GIFT
	public final static int JOB_SEND_GIFT = 1;
	public final static int JOB_GIFTS_TO_SCORE = 2;
	public final static int JOB_GET_SCORE = 3;
	public final static int JOB_GET_GIFTS = 4;
	public final static int JOB_GET_GIFTS_IN_PACKAGE = 5;
	// PROCESSOR_FILE
	public final static int JOB_GET_BIG_FILE_INFO = 1;

	//------------------------------------------------------------------ 登录与账号

	/**
	 * 提交手机号/账号登录（密码、短信验证码或指纹令牌方式）。
	 *
	 * @return 成功时returnValue为JSON：{resultCode, errMessage, resultValue:{update_info, authed_info}}
	 */
	public static DataFromServer submitPhoneLoginToServer(LoginBean loginBean)
	{
		// Gson writes each non-null field of the bean under its Java field name, so the JSON keys
		// follow LoginBean. actionId stays 0 here, unlike the phone-code calls, which forward the
		// caller's action.
		return submit(PROCESSOR_LOGIN, JOB_LOGIN, 0, new Gson().toJson(loginBean));
	}

	/**
	 * 解析登录成功后服务端返回的用户信息（authed_info）。
	 */
	public static UserElementEntity parseLoginFromServer(String authedInfo)
	{
		// Returns null for null or empty text without calling Gson. Text that is not valid JSON
		// makes Gson throw, and that exception reaches the caller.
		return fromJson(authedInfo, UserElementEntity.class);
	}

	/**
	 * 注销登录。
	 */
	public static DataFromServer submitLogoutToServer(LogoutInfo logoutInfo)
	{
		return submit(PROCESSOR_LOGIN, JOB_LOGOUT, 0, new Gson().toJson(logoutInfo));
	}

	/**
	 * 请求服务端向手机发送验证码。
	 *
	 * @param params {phone_area, user_phone, code_type："1"登录、"2"找回密码、"3"换绑手机}
	 * @param action 调用者的动作码（作为actionId提交）
	 * @return 成功时returnValue为JSON：{resultCode}，0表示已发送，1表示手机号无效
	 */
	public static DataFromServer submitPhoneCodeToServer(JSONObject params, int action)
	{
		// The caller's fastjson object is sent exactly as it serializes, so params must not be
		// null.
		return submit(PROCESSOR_LOGIN, JOB_SEND_PHONE_CODE, action, params.toJSONString());
	}

	/**
	 * 用短信验证码重设密码。
	 *
	 * @param params {phone_area, user_phone, user_psw（md5）, code}
	 * @param action 调用者的动作码（作为actionId提交）
	 * @return 成功时returnValue为JSON：{resultCode}
	 */
	public static DataFromServer submitPhoneUpdatePswToServer(JSONObject params, int action)
	{
		return submit(PROCESSOR_LOGIN, JOB_RESET_PSW_BY_CODE, action, params.toJSONString());
	}

	/**
	 * 提交手机注册信息。
	 *
	 * @return 成功时returnValue为文本：出错时是结果码（"0"手机号已注册、"1"手机号无效、"2"没有验证码、
	 * "3"验证码不正确、"4"验证码已过期），注册成功时是新用户的uid
	 */
	public static DataFromServer submitPhoneRegisterToServer(UserRegisterBean registerBean)
	{
		return submit(PROCESSOR_LOGIN, JOB_REGISTER, 0, new Gson().toJson(registerBean));
	}

	/**
	 * 解析注册结果。
	 */
	public static String parseRegisterFromServer(String result)
	{
		// Trimming lets a reply padded with spaces or a trailing newline compare equal to a code
		// such as "2"; null passes through unchanged.
		return result == null ? null : result.trim();
	}

	/**
	 * 换绑手机号码（需要新号码的短信验证码）。
	 *
	 * @return 成功时returnValue为ResultBean的JSON
	 */
	public static DataFromServer submitUpdatePhoneToServer(UserRegisterBean registerBean)
	{
		return submit(PROCESSOR_LOGIN, JOB_CHANGE_PHONE, 0, new Gson().toJson(registerBean));
	}

	//------------------------------------------------------------------ 个人资料

	/**
	 * 用旧密码修改密码（明文提交，由服务端做md5）。
	 *
	 * @return "1"成功，"2"旧密码不正确
	 */
	public static DataFromServer submitUserPasswordModifiyToServer(String oldPsw, String newPsw, String uid)
	{
		return submit(PROCESSOR_USER, JOB_CHANGE_PSW, 0
				, obj("old_psw", oldPsw, "psw", newPsw, "user_uid", uid));
	}

	/**
	 * 修改基本资料（昵称、性别、地区）。
	 *
	 * @return "1"表示成功
	 */
	public static DataFromServer submitUserBaseInfoModifiyToServer(String nickname, String sex, String uid, String area)
	{
		return submit(PROCESSOR_USER, JOB_UPDATE_BASE_INFO, 0
				, obj("nickname", nickname, "user_sex", sex, "user_uid", uid, "user_area", area));
	}

	/**
	 * 修改个性签名。
	 *
	 * @return "1"表示成功
	 */
	public static DataFromServer submitUserWhatsUpModifiyToServer(String whatsUp, String uid)
	{
		return submit(PROCESSOR_USER, JOB_UPDATE_WHATSUP, 0, obj("whatsUp", whatsUp, "user_uid", uid));
	}

	/**
	 * 修改其它说明。
	 *
	 * @return "1"表示成功
	 */
	public static DataFromServer submitUserOtherCaptionModifiyToServer(String userDesc, String uid)
	{
		return submit(PROCESSOR_USER, JOB_UPDATE_OTHER_CAPTION, 0, obj("userDesc", userDesc, "user_uid", uid));
	}

	/**
	 * 查询用户相册照片的预览列表。
	 *
	 * @return 成功时returnValue为JSON二维数组，每行第0列为照片文件名
	 */
	public static DataFromServer queryPhotosPreviewListFromServer(String uid)
	{
		// Shares JOB_QUERY_PROFILE_RESOURCES with queryProfileResourcesFromServer. The extra
		// preview key set to "1", with res_type fixed at "0", is what marks this as a
		// photo-preview request.
		return submit(PROCESSOR_USER, JOB_QUERY_PROFILE_RESOURCES, 0, obj("user_uid", uid, "res_type", "0", "preview", "1"));
	}

	/**
	 * 查询用户的个人相册照片（resType 0）或个人声音（resType 1）。
	 *
	 * @return 成功时returnValue为JSON二维数组，每行：[resource_id, res_file_name, res_size, res_human_size, view_count, create_time]
	 */
	public static DataFromServer queryProfileResourcesFromServer(String uid, int resType)
	{
		// obj accepts only strings, so resType is sent as text: 1 becomes "1".
		return submit(PROCESSOR_USER, JOB_QUERY_PROFILE_RESOURCES, 0, obj("user_uid", uid, "res_type", String.valueOf(resType)));
	}

	/**
	 * 删除自己的一张个人照片或一条个人声音。
	 *
	 * @return "1"表示成功
	 */
	public static DataFromServer submitDeleteProfileResourceToServer(String uid, String resourceId, String fileName)
	{
		return submit(PROCESSOR_USER, JOB_DELETE_PROFILE_RESOURCE, 0
				, obj("user_uid", uid, "resource_id", resourceId, "res_file_name", fileName));
	}

	/**
	 * 提交推广信息。
	 *
	 * @return 成功时returnValue为ResultBean的JSON
	 */
	public static DataFromServer submitSpreadToServer(String uid, String content, Integer type)
	{
		return submit(PROCESSOR_USER, JOB_SUBMIT_SPREAD, 0
				, obj("user_uid", uid, "content", content, "type", String.valueOf(type)));
	}

	//------------------------------------------------------------------ 好友

	/**
	 * 获取好友列表（type为"0"）或黑名单（type为"1"）。
	 *
	 * @return 成功时returnValue为UserElementEntity的JSON数组
	 */
	public static DataFromServer submitGetRosterToServer(String uid, String type)
	{
		// type is passed through unchecked; values other than "0" and "1" reach the server as
		// given.
		return submit(PROCESSOR_SNS, JOB_GET_ROSTER, 0, obj("user_uid", uid, "type", type));
	}

	/**
	 * 解析用户列表（好友列表、黑名单、好友请求记录）。
	 */
	public static ArrayList<UserElementEntity> parseGetRosterFromServer(String json)
	{
		// The anonymous TypeToken subclass keeps the element type at run time, so Gson builds
		// UserElementEntity objects instead of generic maps. Empty text or a JSON null gives an
		// empty list, never null.
		return listFromJson(json, new TypeToken<ArrayList<UserElementEntity>>(){}.getType());
	}

	/**
	 * 按邮箱或uid查询用户信息。
	 *
	 * @return 成功时returnValue为UserElementEntity的JSON，用户不存在时为空文本
	 */
	public static DataFromServer submitGetFriendInfoToServer(boolean useMail, String mail, String uid, String myUid)
	{
		// The boolean is flattened to "1" or "0" because obj takes only strings. Mail and uid are
		// both sent whatever the flag is, so the server chooses between them by use_mail.
		return submit(PROCESSOR_SNS, JOB_GET_FRIEND_INFO, 0
				, obj("use_mail", useMail ? "1" : "0", "user_mail", mail, "user_uid", uid, "my_uid", myUid));
	}

	/**
	 * 按uid（type 0）或手机号（type 1，内容为"区号$号码"）查找用户。
	 *
	 * @return 与 {@link #submitGetFriendInfoToServer(boolean, String, String, String)} 相同
	 */
	public static DataFromServer submitFindFriendToServer(int type, String value, String myUid)
	{
		// For type 1, value must already hold the area code and the number joined by a dollar
		// sign; nothing here builds or checks that form.
		return submit(PROCESSOR_SNS, JOB_FIND_FRIEND, 0, obj("type", String.valueOf(type), "value", value, "my_uid", myUid));
	}

	/**
	 * 解析查询到的用户信息。
	 *
	 * @return 用户不存在时返回null
	 */
	public static UserElementEntity parseGetFriendInfoFromServer(String json)
	{
		// Empty text, which the server returns for an unknown user, becomes null through fromJson.
		return fromJson(json, UserElementEntity.class);
	}

	/**
	 * 随机查找用户。
	 *
	 * @param sex "1"男、"0"女、"-1"不限
	 * @param online "1"在线、"0"离线、"-1"不限
	 * @return 成功时returnValue为UserElementEntity的JSON数组
	 */
	public static DataFromServer submitGetRandomFindFriendsToServer(String uid, String sex, String online)
	{
		return submit(PROCESSOR_SNS, JOB_RANDOM_FIND_FRIENDS, 0, obj("user_uid", uid, "user_sex", sex, "online", online));
	}

	public static ArrayList<UserElementEntity> parseGetRandomFindFriendsFromServer(String json)
	{
		// Parses exactly like parseGetRosterFromServer; an empty reply gives an empty list.
		return listFromJson(json, new TypeToken<ArrayList<UserElementEntity>>(){}.getType());
	}

	/**
	 * 邀请朋友（发邀请邮件）。
	 *
	 * @return "1"表示已受理
	 */
	public static DataFromServer submitInviteFriendToServer(String toMail, String myNickname, String myMail, String myUid)
	{
		return submit(PROCESSOR_SNS, JOB_INVITE_FRIEND_BY_MAIL, 0
				, obj("to_mail", toMail, "nickname", myNickname, "user_mail", myMail, "user_uid", myUid));
	}

	/**
	 * 获取尚未处理的加好友请求（每项的ex1为验证说明、ex10为请求时间、ex11为处理状态）。
	 *
	 * @return 成功时returnValue为UserElementEntity的JSON数组
	 */
	public static DataFromServer submitGetOfflineAddFriendsReqToServer(String uid)
	{
		return submit(PROCESSOR_SNS, JOB_GET_OFFLINE_ADD_FRIEND_REQS, 0, obj("user_uid", uid));
	}

	public static ArrayList<UserElementEntity> parseGetOfflineAddFriendsReqFromServer(String json)
	{
		return listFromJson(json, new TypeToken<ArrayList<UserElementEntity>>(){}.getType());
	}

	/**
	 * 获取收到的全部加好友请求记录（新朋友列表）。
	 *
	 * @return 成功时returnValue为ResultBean的JSON，其resultValue为UserElementEntity的JSON数组
	 */
	public static DataFromServer submitRequestFriendToServer(String uid, String page)
	{
		// page is forwarded as the caller's text, with no conversion or range check.
		return submit(PROCESSOR_SNS, JOB_GET_ADD_FRIEND_REQ_HISTORY, 0, obj("user_uid", uid, "page", page));
	}

	/**
	 * 修改好友备注。
	 *
	 * @return 成功时returnValue为JSON：{resultCode}，0表示成功
	 */
	public static DataFromServer submitRechargeFriendRemark2Server(String myUid, String friendUid, String remark)
	{
		// The reply here is a resultCode JSON where 0 means success, unlike the plain "1" text
		// that most profile and group calls return, so callers must test the matching form.
		return submit(PROCESSOR_SNS, JOB_UPDATE_FRIEND_REMARK, 0
				, obj("user_uid", myUid, "friend_user_uid", friendUid, "remark", remark));
	}

	/**
	 * 把用户加入（flag为"1"）或移出（flag为"0"）自己的黑名单；加入黑名单同时解除好友关系。
	 *
	 * @return 成功时returnValue为ResultBean的JSON，resultValue为提示文本
	 */
	public static DataFromServer submitAddOrRemoveBlacklistToServer(String myUid, String uid, String flag)
	{
		return submit(PROCESSOR_SNS, JOB_ADD_OR_REMOVE_BLACKLIST, 0
				, obj("user_uid", myUid, "black_user_uid", uid, "flag", flag));
	}

	/**
	 * 删除好友（双方互删）。
	 *
	 * @return 成功时returnValue为ResultBean的JSON
	 */
	public static DataFromServer submitDeleteFriendToServer(String myUid, String friendUid)
	{
		return submit(PROCESSOR_SNS, JOB_DELETE_FRIEND, 0, obj("user_uid", myUid, "friend_user_uid", friendUid));
	}

	//------------------------------------------------------------------ 群组

	/**
	 * 获取我所在的群列表。
	 *
	 * @return 成功时returnValue为GroupEntity的JSON数组
	 */
	public static DataFromServer submitGetGroupsListFromServer(String uid)
	{
		return submit(PROCESSOR_GROUP, JOB_GET_GROUPS, 0, obj("user_uid", uid));
	}

	public static ArrayList<GroupEntity> parseGetGroupsListFromServer(String json)
	{
		// Expects a bare JSON array; Gson fills GroupEntity fields by name.
		return listFromJson(json, new TypeToken<ArrayList<GroupEntity>>(){}.getType());
	}

	/**
	 * 查询群信息（imIsInGroup表示我是否仍在群内）。
	 *
	 * @return 成功时returnValue为GroupEntity的JSON，群不存在时为空文本
	 */
	public static DataFromServer submitGetGroupInfoToServer(String gid, String myUid)
	{
		return submit(PROCESSOR_GROUP, JOB_GET_GROUP_INFO, 0, obj("g_id", gid, "user_uid", myUid));
	}

	public static GroupEntity parseGetGroupInfoFromServer(String json)
	{
		// An empty reply for a missing group yields null, so callers must check for null before
		// reading any field.
		return fromJson(json, GroupEntity.class);
	}

	/**
	 * 获取群成员列表。
	 *
	 * @return 成功时returnValue为GroupMemberEntity的JSON数组
	 */
	public static DataFromServer submitGetGroupMembersListFromServer(String gid)
	{
		return submit(PROCESSOR_GROUP, JOB_GET_GROUP_MEMBERS, 0, obj("g_id", gid));
	}

	public static ArrayList<GroupMemberEntity> parseGetGroupMembersListFromServer(String json)
	{
		return listFromJson(json, new TypeToken<ArrayList<GroupMemberEntity>>(){}.getType());
	}

	/**
	 * 创建群（群名由服务端按成员昵称生成）。
	 *
	 * @param members 初始成员（含创建者自己）
	 * @return 成功时returnValue为新群GroupEntity的JSON，失败时为空文本
	 */
	public static DataFromServer submitCreateGroupToServer(String ownerUid, String ownerNickname, ArrayList<GroupMemberEntity> members)
	{
		// Built by hand because members is a JSON array, which obj cannot express. Only the
		// user_uid of each member is sent; the rest of each GroupMemberEntity is dropped.
		JSONObject o = new JSONObject();
		o.put("owner_uid", ownerUid);
		o.put("owner_nickname", ownerNickname);
		JSONArray uids = new JSONArray();
		// A null members list still sends an empty members array rather than leaving the key out.
		if(members != null)
		{
			// Each element must be non-null, since getUser_uid is called on it.
			for(GroupMemberEntity m : members)
				uids.add(m.getUser_uid());
		}
		o.put("members", uids);
		return submit(PROCESSOR_GROUP, JOB_CREATE_GROUP, 0, o.toJSONString());
	}

	public static GroupEntity parseCreateGroupFromServer(String json)
	{
		return fromJson(json, GroupEntity.class);
	}

	/**
	 * 把成员移出群（群主操作）；成员列表只含自己时为退出该群。
	 *
	 * @param members 每项为 [gid, uid, nickname]
	 * @return "1"表示成功
	 */
	public static DataFromServer submitDeleteOrQuitGroupToServer(String myUid, String myNickname, String gid, ArrayList members)
	{
		// enterType is null, so groupMembersOp leaves enter_type out. Whether this removes others
		// or quits depends only on whether the list holds just the caller.
		return submit(PROCESSOR_GROUP, JOB_REMOVE_MEMBERS_OR_QUIT, 0, groupMembersOp(myUid, myNickname, gid, members, null));
	}

	/**
	 * 邀请好友入群。
	 *
	 * @param members 每项为 [gid, uid, nickname]
	 * @return "1"表示成功
	 */
	public static DataFromServer submitInviteToGroupToServer(String myUid, String myNickname, String gid, ArrayList members)
	{
		// The payload has the same shape as a removal; only JOB_INVITE_MEMBERS tells the server to
		// add rather than remove.
		return submit(PROCESSOR_GROUP, JOB_INVITE_MEMBERS, 0, groupMembersOp(myUid, myNickname, gid, members, null));
	}

	/**
	 * 扫群二维码入群。
	 *
	 * @param inviterUid 二维码的分享者
	 * @param members 每项为 [gid, uid, nickname]（入群的人）
	 * @param enterType 入群方式
	 * @return "1"表示成功
	 */
	public static DataFromServer submitInviteQRcodeToGroupToServer(String inviterUid, String inviterNickname, String gid, ArrayList members, String enterType)
	{
		// The inviter's uid and nickname fill the user_uid and nickname keys that other group
		// calls use for the acting user. enter_type is added when enterType is non-null.
		return submit(PROCESSOR_GROUP, JOB_JOIN_BY_QRCODE, 0, groupMembersOp(inviterUid, inviterNickname, gid, members, enterType));
	}

	/**
	 * 转让群主。
	 *
	 * @return "1"成功，"2"我已不是群主，"3"对方不在群内
	 */
	public static DataFromServer submitTransferGroupToServer(String myUid, String newOwnerUid, String newOwnerNickname, String gid)
	{
		return submit(PROCESSOR_GROUP, JOB_TRANSFER_OWNER, 0
				, obj("user_uid", myUid, "new_owner_uid", newOwnerUid, "new_owner_nickname", newOwnerNickname, "g_id", gid));
	}

	/**
	 * 修改群名称（群主操作）。
	 *
	 * @return "1"表示成功
	 */
	public static DataFromServer submitRenameGroupToServer(String myUid, String myNickname, String gid, String newName)
	{
		return submit(PROCESSOR_GROUP, JOB_RENAME_GROUP, 0
				, obj("user_uid", myUid, "nickname", myNickname, "g_id", gid, "g_name", newName));
	}

	/**
	 * 修改我在群中的昵称。
	 *
	 * @return "1"表示成功
	 */
	public static DataFromServer submitUpdateMyNicknameInGroupToServer(String myUid, String nicknameInGroup, String gid)
	{
		return submit(PROCESSOR_GROUP, JOB_UPDATE_MY_NICKNAME_IN_GROUP, 0
				, obj("user_uid", myUid, "nickname_ingroup", nicknameInGroup, "g_id", gid));
	}

	/**
	 * 解散群（群主操作）。
	 *
	 * @return "1"表示成功
	 */
	public static DataFromServer submitDismissGroupToServer(String myUid, String myNickname, String gid)
	{
		return submit(PROCESSOR_GROUP, JOB_DISMISS_GROUP, 0, obj("user_uid", myUid, "nickname", myNickname, "g_id", gid));
	}

	/**
	 * 设置群成员之间能否互相查看资料（群主操作，改变g_privacy的第1位）。
	 *
	 * @param permission 1可以查看，0不可查看
	 * @return 成功时returnValue为ResultBean的JSON，resultValue为提示文本
	 */
	public static DataFromServer submitUpdateSeeMemberPermissionToServer(String myUid, String myNickname, String gid, int permission)
	{
		// permission is sent as text, so 0 becomes "0"; values other than 0 and 1 are not rejected
		// here.
		return submit(PROCESSOR_GROUP, JOB_UPDATE_SEE_MEMBER_PERMISSION, 0
				, obj("user_uid", myUid, "nickname", myNickname, "g_id", gid, "permission", String.valueOf(permission)));
	}

	//------------------------------------------------------------------ 消息

	/**
	 * 读取离线消息（读取后服务端不再保留）。
	 *
	 * @param fromUid 非null时只读取来自该用户的消息
	 * @return 成功时returnValue为OfflineMsgDTO的JSON数组（msg_content2为消息指纹）
	 */
	public static DataFromServer submitGetOfflineChatMessagesToServer(String uid, String fromUid)
	{
		// When fromUid is null, obj stores a null value, and fastjson's default output leaves
		// from_user_uid out of the text.
		return submit(PROCESSOR_MSG, JOB_GET_OFFLINE_MSGS, 0, obj("user_uid", uid, "from_user_uid", fromUid));
	}

	/**
	 * 读取离线消息（另一种返回格式）。
	 *
	 * @return 成功时returnValue为ResultBean的JSON，其resultValue为OfflineMsgDTO的JSON数组
	 */
	public static DataFromServer submitGetOffline2ChatMessagesToServer(String uid)
	{
		// This uses a different job id from JOB_GET_OFFLINE_MSGS, and its reply wraps the array in
		// a ResultBean. parseGetOfflineChatMessagesFromServer can only read it after the caller
		// unwraps resultValue.
		return submit(PROCESSOR_MSG, JOB_GET_OFFLINE_MSGS2, 0, obj("user_uid", uid));
	}

	public static ArrayList<OfflineMsgDTO> parseGetOfflineChatMessagesFromServer(String json)
	{
		// Expects a bare JSON array of OfflineMsgDTO, the form returned by JOB_GET_OFFLINE_MSGS.
		return listFromJson(json, new TypeToken<ArrayList<OfflineMsgDTO>>(){}.getType());
	}

	/**
	 * 查询自己发出的消息的状态。
	 *
	 * @return 成功时returnValue为ResultBean的JSON，其resultValue为 {指纹: 状态}（0服务端没有收到，1已送达，4对方已读）
	 */
	public static DataFromServer submitRequestMsgStatusToServer(List<String> fingerPrints)
	{
		JSONObject o = new JSONObject();
		// A null list is replaced by an empty one, so the fingerprint key always holds a JSON
		// array, for example [], and is never missing.
		o.put("fingerprint", fingerPrints == null ? new ArrayList<String>() : fingerPrints);
		return submit(PROCESSOR_MSG, JOB_GET_MSG_STATUS, 0, o.toJSONString());
	}

	/**
	 * 在服务端删除消息。
	 *
	 * @param params {fingerprint: [指纹...]}
	 * @return 成功时returnValue为ResultBean的JSON
	 */
	public static DataFromServer submitMessageDeleteToServer(JSONObject params)
	{
		// The caller supplies the whole payload, including the fingerprint array, so params must
		// not be null.
		return submit(PROCESSOR_MSG, JOB_DELETE_MSGS, 0, params.toJSONString());
	}

	/**
	 * 分页读取我的收藏（每页20条，最新的在前，page从0开始）。
	 *
	 * @return 成功时returnValue为ResultBean的JSON，其resultValue为CollectionBean的JSON数组
	 */
	public static DataFromServer submitRequestCollectionToServer(String uid, int page)
	{
		// page is an int converted to text, so the first page is sent as "0".
		return submit(PROCESSOR_MSG, JOB_GET_COLLECTIONS, 0, obj("user_uid", uid, "page", String.valueOf(page)));
	}

	/**
	 * 收藏消息（按消息指纹）。
	 *
	 * @return 成功时returnValue为ResultBean的JSON
	 */
	public static DataFromServer submitCollectionToServer(String uid, String... fingerPrints)
	{
		JSONObject o = new JSONObject();
		o.put("user_uid", uid);
		// The varargs array serializes as a JSON array of strings; a call with no fingerprints
		// sends an empty array.
		o.put("fingerprint", fingerPrints);
		return submit(PROCESSOR_MSG, JOB_ADD_COLLECTION, 0, o.toJSONString());
	}

	/**
	 * 删除一条收藏。
	 *
	 * @return 成功时returnValue为ResultBean的JSON
	 */
	public static DataFromServer submitCollectionDeleteToServer(String uid, String fingerPrint)
	{
		return submit(PROCESSOR_MSG, JOB_DELETE_COLLECTION, 0, obj("user_uid", uid, "fingerprint", fingerPrint));
	}

	//------------------------------------------------------------------ 红包、账单、银行卡

	/**
	 * 发红包（从余额扣除）。
	 *
	 * @return 成功时returnValue为ResultBean的JSON：0时resultValue为红包id，3表示余额不足
	 */
	public static DataFromServer submitSendRedPacketToServer(RedPacketBean redPacket)
	{
		// Sending, opening and the record lookup all serialize the same RedPacketBean with Gson;
		// the job id alone selects the operation.
		return submit(PROCESSOR_WALLET, JOB_SEND_RED_PACKET, 0, new Gson().toJson(redPacket));
	}

	/**
	 * 抢（领）红包。
	 *
	 * @return 成功时returnValue为ResultBean的JSON：0且resultValue含result=1表示本次抢到，
	 * 0且不含result表示只能查看记录，6表示已经抢过，其它表示红包不可领取（已抢完等）
	 */
	public static DataFromServer submitGetRedPacketToServer(RedPacketBean redPacket)
	{
		return submit(PROCESSOR_WALLET, JOB_OPEN_RED_PACKET, 0, new Gson().toJson(redPacket));
	}

	/**
	 * 查询红包领取记录。
	 *
	 * @return 成功时returnValue为ResultBean的JSON，其resultValue为 {amount, number, record:[...]}（金额单位为分）
	 */
	public static DataFromServer submitRedPacketRecondsToServer(RedPacketBean redPacket)
	{
		return submit(PROCESSOR_WALLET, JOB_GET_RED_PACKET_RECORDS, 0, new Gson().toJson(redPacket));
	}

	/**
	 * 查询账单。
	 *
	 * @param type "0"余额、"1"银行卡、"2"全部
	 * @return 成功时returnValue为ResultBean的JSON，其resultValue为账单的JSON数组
	 */
	public static DataFromServer findBill(String uid, String type)
	{
		// type is forwarded as text without checking that it is "0", "1" or "2".
		return submit(PROCESSOR_WALLET, JOB_GET_BILLS, 0, obj("user_uid", uid, "type", type));
	}

	/**
	 * 绑定银行卡。
	 *
	 * @return 成功时returnValue为ResultBean的JSON
	 */
	public static DataFromServer submitBankCardToServer(String uid, String cardNo, String holder, String bankName)
	{
		return submit(PROCESSOR_WALLET, JOB_ADD_BANK_CARD, 0
				, obj("user_uid", uid, "card_no", cardNo, "holder", holder, "bank_name", bankName));
	}

	/**
	 * 查询已绑定的银行卡。
	 *
	 * @return 成功时returnValue为ResultBean的JSON，其resultValue为CardBean的JSON数组
	 */
	public static DataFromServer submitGetBankCardsToServer(String uid)
	{
		return submit(PROCESSOR_WALLET, JOB_GET_BANK_CARDS, 0, obj("user_uid", uid));
	}

	//------------------------------------------------------------------ 礼物与积分

	/**
	 * 赠送礼物（按礼物价格扣除赠送者的积分，礼物进入对方的背包）。
	 *
	 * @return 成功时returnValue为GiftProcessResult的JSON
	 */
	public static DataFromServer submitSendGifToFriendFromServer(String srcUid, String destUid, String giftIdent)
	{
		return submit(PROCESSOR_GIFT, JOB_SEND_GIFT, 0, obj("src_uid", srcUid, "dest_uid", destUid, "gift_ident", giftIdent));
	}

	/**
	 * 把背包中的礼物全部兑换为积分。
	 *
	 * @return 成功时returnValue为GiftProcessResult的JSON
	 */
	public static DataFromServer submitGiftToJifenFromServer(String uid)
	{
		return submit(PROCESSOR_GIFT, JOB_GIFTS_TO_SCORE, 0, obj("user_uid", uid));
	}

	public static GiftProcessResult parseSendGifToFriendFromServer(String json)
	{
		// Reads the replies of both JOB_SEND_GIFT and JOB_GIFTS_TO_SCORE, which share the
		// GiftProcessResult shape; empty text gives null.
		return fromJson(json, GiftProcessResult.class);
	}

	/**
	 * 查询用户积分。
	 *
	 * @return 成功时returnValue为积分的文本
	 */
	public static DataFromServer queryUserScoreFromServer(String uid)
	{
		// The reply is plain score text, not JSON, and no parse method in this class applies to
		// it.
		return submit(PROCESSOR_GIFT, JOB_GET_SCORE, 0, obj("user_uid", uid));
	}

	/**
	 * 查询可赠送的礼物清单。
	 *
	 * @return 成功时returnValue为JSON数组，每项：{gift_ident, gift_name, price, res_drawable_id}
	 */
	public static DataFromServer queryGiftsFromServer()
	{
		// The job takes no parameters, but an empty JSON object is still sent as the payload.
		return submit(PROCESSOR_GIFT, JOB_GET_GIFTS, 0, "{}");
	}

	/**
	 * 查询用户背包中的礼物。
	 *
	 * @return 成功时returnValue为JSON数组，每项：{gift_ident, gift_count}
	 */
	public static DataFromServer queryGiftsInPackageFromServer(String uid)
	{
		return submit(PROCESSOR_GIFT, JOB_GET_GIFTS_IN_PACKAGE, 0, obj("user_uid", uid));
	}

	//------------------------------------------------------------------ 大文件

	/**
	 * 查询大文件（fileType 0）或短视频（fileType 1）在服务端的上传情况（用于断点续传）。
	 *
	 * @return 成功时returnValue为JSON：{retCode："1"已完整存在、"2"已传了一部分、"0"没有传过, chunkCount：已有的块数}
	 */
	public static DataFromServer queryBigFileInfoFromServer(String fileMd5, String uid, int fileType)
	{
		// fileType is sent as text, so 1 (short video) becomes "1"; file_md5 is the key the server
		// uses to find earlier chunks.
		return submit(PROCESSOR_FILE, JOB_GET_BIG_FILE_INFO, 0
				, obj("file_md5", fileMd5, "user_uid", uid, "file_type", String.valueOf(fileType)));
	}

	public static JSONObject parseBigFileInfoFromServer(String json)
	{
		// Parsed with fastjson rather than Gson, so the caller reads retCode and chunkCount by key
		// with no DTO class.
		return JSON.parseObject(json);
	}

	//------------------------------------------------------------------ 内部方法

	/**
	 * 同步提交一个请求到服务端。
	 */
	private static DataFromServer submit(int processorId, int jobDispatchId, int actionId, String newData)
	{
		// Fills the four values every request carries: processor, job, action and payload text.
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(processorId)
				.setJobDispatchId(jobDispatchId)
				.setActionId(actionId)
				.setNewData(newData);
		// The service is obtained from the factory on every call. sendObjToServer blocks until it
		// returns, and its DataFromServer is handed back without inspection, so callers check
		// success themselves.
		return HttpServiceFactory4A.createHttpService(MyApplication.HTTP_COMMON_CONTROLLER_URL).sendObjToServer(dfc);
	}

	/**
	 * 用成对的键、值构造一个JSON对象文本。
	 */
	private static String obj(String... keysAndValues)
	{
		JSONObject o = new JSONObject();
		// Walks the arguments in pairs. An odd trailing key has no value and is skipped, so five
		// arguments give two entries. A repeated key keeps the later value, and a null value is
		// left out by fastjson's default toJSONString.
		for(int i = 0; i + 1 < keysAndValues.length; i += 2)
			o.put(keysAndValues[i], keysAndValues[i + 1]);
		return o.toJSONString();
	}

	/**
	 * 构造群成员操作的提交数据。
	 */
	private static String groupMembersOp(String uid, String nickname, String gid, ArrayList members, String enterType)
	{
		JSONObject o = new JSONObject();
		o.put("user_uid", uid);
		o.put("nickname", nickname);
		o.put("g_id", gid);
		// A null member list becomes an empty array, so members is always present in the text.
		o.put("members", members == null ? new ArrayList() : members);
		// Only the QR-code join passes a non-null enterType; the other callers leave the key out.
		if(enterType != null)
			o.put("enter_type", enterType);
		return o.toJSONString();
	}

	private static <T> T fromJson(String json, Class<T> clazz)
	{
		// TextUtils.isEmpty is true for both null and "", so neither reaches Gson.
		if(TextUtils.isEmpty(json))
			return null;
		return new Gson().fromJson(json, clazz);
	}

	/**
	 * 解析JSON数组，数据为空时返回空列表。
	 */
	private static <T> ArrayList<T> listFromJson(String json, Type type)
	{
		ArrayList<T> list = null;
		if(!TextUtils.isEmpty(json))
			list = new Gson().fromJson(json, type);
		// Gson returns null for the text null. This guard, like the empty-text check, makes the
		// result an empty list rather than null.
		return list == null ? new ArrayList<T>() : list;
	}
}
