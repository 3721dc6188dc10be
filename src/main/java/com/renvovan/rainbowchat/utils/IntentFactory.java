/*
 * Builds the Intent for each app screen and reads values back from the Intents those screens
 * receive. Keys come from the EXTRA_ constants, except a few screens that use literal keys such as
 * "data", "latitude" or "chat_type"; those literals must stay in step with the screen that reads
 * them. Callers of a parse method pick values by list index, so reordering the adds breaks them
 * silently. A missing extra comes back as the default each getter is given here: null for strings
 * and serializable objects, false for booleans, 0 for longs, and -1 or 0 for ints. Several screens
 * share keys such as EXTRA_UID, so one parse method can read Intents built by different create
 * methods.
 */
package com.renvovan.rainbowchat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selsatec.android.shortvideo.ShortVideoRecordActivity;
import com.welrilix.baselib.activity.coutry.CountryActivity;
import com.renvovan.rainbowchat.bean.CollectionBean;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity_Recycleview;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.BigFileViewerActivity;
import com.renvovan.rainbowchat.logic.chat_friend.sendlocation.LocationActivity;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VideoCallComeActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VideoCallOutActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VoiceCallComeActivity;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity_Recyclerview;
import com.renvovan.rainbowchat.logic.chat_guest.TempChattingActivity;
import com.renvovan.rainbowchat.logic.contacts.MobileContactsActivity;
import com.renvovan.rainbowchat.logic.contacts.SystemMessageActivity;
import com.renvovan.rainbowchat.logic.launch.HelpActivity;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.more.CommonWebActivity;
import com.renvovan.rainbowchat.logic.more.InputContentActivity;
import com.renvovan.rainbowchat.logic.more.UpdatePhoneActivity;
import com.renvovan.rainbowchat.logic.more.UserSelectLocationActivity;
import com.renvovan.rainbowchat.logic.more.collection.MsgDesActivity;
import com.renvovan.rainbowchat.logic.profile.photo.PhotosViewActivity;
import com.renvovan.rainbowchat.logic.profile.voice.PVoiceViewActivity;
import com.renvovan.rainbowchat.logic.redpacket.RedPacketActivity;
import com.renvovan.rainbowchat.logic.redpacket.RedPacketRecondsActvity;
import com.renvovan.rainbowchat.logic.register.ForgetPasswordActivity;
import com.renvovan.rainbowchat.logic.register.RegisterActivity;
import com.renvovan.rainbowchat.logic.safety.BlacklistActivity;
import com.renvovan.rainbowchat.logic.safety.ReChangePwdActivity;
import com.renvovan.rainbowchat.logic.sns.AddFriendActivity;
import com.renvovan.rainbowchat.logic.sns.FindFriendActivity;
import com.renvovan.rainbowchat.logic.sns.FindFriendFormActivity;
import com.renvovan.rainbowchat.logic.sns.FindFriendResultActivity2;
import com.renvovan.rainbowchat.logic.sns.FriendInfoActivity;
import com.renvovan.rainbowchat.logic.sns.FriendReqProcessActivity;
import com.renvovan.rainbowchat.logic.sns.InviteFriendActivity;
import com.renvovan.rainbowchat.logic.sns.VerificationsActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupInfoActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupMemberActivity;

import java.util.ArrayList;

/**
 * 本应用各界面的Intent构造（create*）与解析（parse*）工具。
 * <p>
 * 同一界面的 create 与 parse 使用相同的extra键；parse 方法按固定顺序把数据放在列表中返回。
 */
public class IntentFactory
{
	/** 登录界面：登录名（手机号） */
	public final static String EXTRA_LOGIN_NAME = "__loginName__";
	/** 登录界面：密码 */
	public final static String EXTRA_LOGIN_PSW = "__loginPsw__";

	/** 用户信息（UserElementEntity） */
	public final static String EXTRA_FRIEND_INFO = "__friendInfo__";
	/** 打开好友信息界面的来源：1表示从群中打开 */
	public final static String EXTRA_INITIATOR = "__initiator__";
	/** 群id */
	public final static String EXTRA_GID = "__gid__";
	/** 群名称 */
	public final static String EXTRA_GNAME = "__gname__";
	/** 群信息（GroupEntity） */
	public final static String EXTRA_GROUP_INFO = "__groupInfo__";
	/** 聊天记录查询的来源：0单聊、1群聊 */
	public final static String EXTRA_ORIGIN_FLAG = "flag";

	/** 群成员界面：用途 */
	public final static String EXTRA_USED_FOR = "__usedFor__";
	/** 群成员界面：当前用户是否群主 */
	public final static String EXTRA_IS_GROUP_OWNER = "__isGroupOwner__";

	/** 对方uid（聊天、音视频通话） */
	public final static String EXTRA_UID = "__uid__";
	/** 聊天界面：是否由实时语音来电启动 */
	public final static String EXTRA_BE_CALLED = "__beCalled__";
	/** 聊天界面：实时语音来电的时间 */
	public final static String EXTRA_CALL_TIME = "__callTime__";
	/** 临时聊天：对方昵称 */
	public final static String EXTRA_NICKNAME = "__nickname__";

	/** 查找好友结果：在线状态条件 */
	public final static String EXTRA_ONLINE_STATUS = "__onlineStatus__";
	/** 查找好友结果：性别条件 */
	public final static String EXTRA_GENDER = "__gender__";
	/** 邀请好友：对方邮件地址 */
	public final static String EXTRA_MAIL = "__mail__";

	/** 大文件查看：文件名 */
	public final static String EXTRA_FILE_NAME = "__fileName__";
	/** 大文件查看：文件所在目录 */
	public final static String EXTRA_FILE_DIR = "__fileDir__";
	/** 大文件查看：文件MD5 */
	public final static String EXTRA_FILE_MD5 = "__fileMd5__";
	/** 大文件查看：文件长度 */
	public final static String EXTRA_FILE_LENGTH = "__fileLength__";
	/** 大文件查看：是否可下载 */
	public final static String EXTRA_CAN_DOWNLOAD = "__canDownload__";

	/** 个人照片/语音介绍界面：是否可管理（本人） */
	public final static String EXTRA_CAN_MGR = "__canMgr__";

	/** 帮助界面：类型（0 帮助，1 首次使用引导） */
	public final static String EXTRA_HELP_TYPE = "__helpType__";
	/** 帮助界面：是否显示返回按钮 */
	public final static String EXTRA_SHOW_BACK = "__showBack__";

	/** 网页界面：地址 */
	public final static String EXTRA_URL = "__url__";
	/** 网页、输入界面：标题 */
	public final static String EXTRA_TITLE = "__title__";

	/** 输入界面：初始内容 */
	public final static String EXTRA_INIT_CONTENT = "__initContent__";
	/** 输入界面：提示文字 */
	public final static String EXTRA_HINT = "__hint__";
	/** 输入界面：最大长度 */
	public final static String EXTRA_MAX_LENGTH = "__maxLength__";
	/** 输入界面：调用者的标记 */
	public final static String EXTRA_TAG = "__tag__";

	/** 地区选择界面：当前地区 */
	public final static String EXTRA_AREA = "__area__";

	/** 扫码入群：二维码中的JSON文本 */
	public final static String EXTRA_JOIN_GROUP_INFO = "__joinGroupInfo__";

	//------------------------------------------------------------------- 登录、注册、主界面

	/**
	 * 登录界面。
	 */
	public static Intent createLoginIntent(Context context)
	{
		// No extras are set, so parseLoginFormIntent on this Intent yields [null, null] because
		// getStringExtra returns null for absent keys.
		return new Intent(context, LoginActivity.class);
	}

	/**
	 * 带登录名和密码的登录界面Intent（注册成功后作为结果返回给登录界面，用于填充登录表单）。
	 */
	public static Intent createLoginIntent(Activity activity, String loginName, String loginPsw)
	{
		Intent intent = new Intent(activity, LoginActivity.class);
		// The name and password travel as plain String extras; parseLoginFormIntent reads these
		// same two keys back in this order.
		intent.putExtra(EXTRA_LOGIN_NAME, loginName);
		intent.putExtra(EXTRA_LOGIN_PSW, loginPsw);
		return intent;
	}

	/**
	 * @return [登录名, 密码]
	 */
	public static ArrayList<String> parseLoginFormIntent(Intent intent)
	{
		// Index 0 must stay the name and index 1 the password, since callers read by position;
		// either entry is null when its extra was never put.
		ArrayList<String> ret = new ArrayList<String>();
		ret.add(intent.getStringExtra(EXTRA_LOGIN_NAME));
		ret.add(intent.getStringExtra(EXTRA_LOGIN_PSW));
		return ret;
	}

	/**
	 * 注册界面（结果为 {@link #createLoginIntent(Activity, String, String)}）。
	 */
	public static Intent createRegisterIntent(Activity activity)
	{
		return new Intent(activity, RegisterActivity.class);
	}

	/**
	 * 忘记密码（通过手机验证码重设密码）界面。
	 */
	public static Intent createForgetPassWordIntent(Context context)
	{
		return new Intent(context, ForgetPasswordActivity.class);
	}

	/**
	 * 主界面。
	 */
	public static Intent createPortalIntent(Context context)
	{
		return new Intent(context, PortalActivity.class);
	}

	/**
	 * 帮助界面。
	 *
	 * @param helpType 0 帮助，1 首次使用引导
	 * @param showBack 是否显示返回按钮
	 */
	public static Intent createHelpActivityIntent(Context context, int helpType, boolean showBack)
	{
		Intent intent = new Intent(context, HelpActivity.class);
		intent.putExtra(EXTRA_HELP_TYPE, helpType);
		intent.putExtra(EXTRA_SHOW_BACK, showBack);
		return intent;
	}

	/**
	 * 国家和地区（电话区号）选择界面，结果extra为 countryName、countryNumber。
	 */
	public static Intent createCountryIntent(Activity activity)
	{
		// CountryActivity lives in the shared base library and gets no extras; the caller reads
		// its result Intent, not anything built here.
		return new Intent(activity, CountryActivity.class);
	}

	/**
	 * 网页界面。
	 */
	public static Intent createCommonWebActivityIntent(Context context, String url, String title)
	{
		Intent intent = new Intent(context, CommonWebActivity.class);
		// EXTRA_TITLE is also used by the text input screen; sharing the key is harmless because
		// each Intent targets only one activity.
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_TITLE, title);
		return intent;
	}

	//------------------------------------------------------------------- 个人信息

	/**
	 * 修改密码界面。
	 */
	public static Intent createRechargeIntent(Context context)
	{
		return new Intent(context, ReChangePwdActivity.class);
	}

	/**
	 * 更换手机号界面。
	 */
	public static Intent createUpdatePhoneActivityIntent(Context context)
	{
		return new Intent(context, UpdatePhoneActivity.class);
	}

	/**
	 * 黑名单界面。
	 */
	public static Intent createBlacklistActivityIntent(Context context)
	{
		return new Intent(context, BlacklistActivity.class);
	}

	/**
	 * 文本输入界面，结果extra为 content（输入的文本）。
	 *
	 * @param title 标题
	 * @param initContent 初始内容
	 * @param hint 提示文字
	 * @param maxLength 最大长度
	 * @param tag 调用者的标记（可为null）
	 */
	public static Intent createInputContentActivityIntent(Activity activity, String title, String initContent
			, String hint, int maxLength, String tag)
	{
		// maxLength is stored as an int, so the input screen has to read it with getIntExtra; a
		// getter of another type would fall back to its default.
		Intent intent = new Intent(activity, InputContentActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_INIT_CONTENT, initContent);
		intent.putExtra(EXTRA_HINT, hint);
		intent.putExtra(EXTRA_MAX_LENGTH, maxLength);
		// A null tag is stored as a null entry, which getStringExtra returns as null, the same as
		// if the key were absent.
		intent.putExtra(EXTRA_TAG, tag);
		return intent;
	}

	/**
	 * 所在地区选择界面，结果extra为 content（选择的地区）。
	 *
	 * @param area 当前地区
	 */
	public static Intent createUserSelectLocationActivityIntent(Activity activity, String area)
	{
		Intent intent = new Intent(activity, UserSelectLocationActivity.class);
		// Only the current area is passed in; the chosen area comes back in the result Intent
		// under "content", which this class does not read.
		intent.putExtra(EXTRA_AREA, area);
		return intent;
	}

	/**
	 * 个人照片界面。
	 *
	 * @param canMgr 是否可管理（本人的照片）
	 */
	public static Intent createPhotosViewActivityIntent(Context context, String uid, boolean canMgr)
	{
		Intent intent = new Intent(context, PhotosViewActivity.class);
		// The photo and voice screens use the same two keys, so parsePVoiceViewActivityIntent
		// reads an Intent from this method just as well.
		intent.putExtra(EXTRA_UID, uid);
		intent.putExtra(EXTRA_CAN_MGR, canMgr);
		return intent;
	}

	/**
	 * 个人语音介绍界面。
	 *
	 * @param canMgr 是否可管理（本人的语音）
	 */
	public static Intent createPVoiceViewActivityIntent(Context context, String uid, boolean canMgr)
	{
		Intent intent = new Intent(context, PVoiceViewActivity.class);
		intent.putExtra(EXTRA_UID, uid);
		intent.putExtra(EXTRA_CAN_MGR, canMgr);
		return intent;
	}

	/**
	 * @return [uid, 是否可管理(Boolean)]
	 */
	public static ArrayList<Object> parsePVoiceViewActivityIntent(Intent intent)
	{
		// canMgr falls back to false when the extra is absent; the Boolean sits at index 1 and
		// must be cast by the caller.
		ArrayList<Object> ret = new ArrayList<Object>();
		ret.add(intent.getStringExtra(EXTRA_UID));
		ret.add(intent.getBooleanExtra(EXTRA_CAN_MGR, false));
		return ret;
	}

	/**
	 * 收藏的消息详情界面。
	 */
	public static Intent createMsgDetailsIntent(Context context, CollectionBean bean)
	{
		Intent intent = new Intent(context, MsgDesActivity.class);
		// The bean goes under the literal key "data" rather than an EXTRA_ constant; this putExtra
		// call compiles only because CollectionBean is Serializable or Parcelable.
		intent.putExtra("data", bean);
		return intent;
	}

	//------------------------------------------------------------------- 好友

	/**
	 * 查找好友界面。
	 */
	public static Intent createFindFriendIntent(Activity activity)
	{
		return new Intent(activity, FindFriendActivity.class);
	}

	/**
	 * 添加好友（随机查找、按uid或邮箱精确查找）界面。
	 */
	public static Intent createFindFriendFormIntent(Activity activity)
	{
		return new Intent(activity, FindFriendFormActivity.class);
	}

	/**
	 * 手机通讯录界面。
	 */
	public static Intent createMobileContactsIntent(Activity activity)
	{
		return new Intent(activity, MobileContactsActivity.class);
	}

	/**
	 * 按条件查找到的用户列表界面。
	 */
	public static Intent createFriendInfoListIntent(Context context, String onlineStatus, String gender)
	{
		// Both criteria are Strings; parseFriendInfoListIntent returns them in this order, each
		// null if not set.
		Intent intent = new Intent(context, FindFriendResultActivity2.class);
		intent.putExtra(EXTRA_ONLINE_STATUS, onlineStatus);
		intent.putExtra(EXTRA_GENDER, gender);
		return intent;
	}

	/**
	 * @return [在线状态条件, 性别条件]
	 */
	public static ArrayList<Object> parseFriendInfoListIntent(Intent intent)
	{
		ArrayList<Object> ret = new ArrayList<Object>();
		ret.add(intent.getStringExtra(EXTRA_ONLINE_STATUS));
		ret.add(intent.getStringExtra(EXTRA_GENDER));
		return ret;
	}

	/**
	 * 用户信息界面。
	 *
	 * @param initiator 打开来源：1表示从群中打开（此时gid为该群id）
	 * @param gid 群id，可为null
	 */
	public static Intent createFriendInfoIntent(Context context, UserElementEntity friendInfo, int initiator, String gid)
	{
		// gid may be null, which is how callers that do not open the screen from a group pass "no
		// group"; initiator is stored as an int.
		Intent intent = new Intent(context, FriendInfoActivity.class);
		intent.putExtra(EXTRA_FRIEND_INFO, friendInfo);
		intent.putExtra(EXTRA_INITIATOR, initiator);
		intent.putExtra(EXTRA_GID, gid);
		return intent;
	}

	/**
	 * @return [用户信息(UserElementEntity), 打开来源(Integer，没有时为-1), 群id]
	 */
	public static ArrayList<Object> parseFriendInfoIntent(Intent intent)
	{
		// Index 0 is the raw result of getSerializableExtra and must be cast to UserElementEntity.
		// An Intent from createAddFriendIntent, which sets only EXTRA_FRIEND_INFO, parses to
		// [entity, -1, null].
		ArrayList<Object> ret = new ArrayList<Object>();
		ret.add(intent.getSerializableExtra(EXTRA_FRIEND_INFO));
		ret.add(intent.getIntExtra(EXTRA_INITIATOR, -1));
		ret.add(intent.getStringExtra(EXTRA_GID));
		return ret;
	}

	/**
	 * 加好友界面（数据由 {@link #parseFriendInfoIntent(Intent)} 读取）。
	 */
	public static Intent createAddFriendIntent(Context context, UserElementEntity friendInfo)
	{
		Intent intent = new Intent(context, AddFriendActivity.class);
		intent.putExtra(EXTRA_FRIEND_INFO, friendInfo);
		return intent;
	}

	/**
	 * 处理加好友请求界面。
	 */
	public static Intent createFriendReqProcessIntent(Context context, UserElementEntity friendInfo)
	{
		// Uses the same key as the friend info screen, so parseFriendReqProcessIntent and
		// parseFriendInfoIntent can both read it.
		Intent intent = new Intent(context, FriendReqProcessActivity.class);
		intent.putExtra(EXTRA_FRIEND_INFO, friendInfo);
		return intent;
	}

	/**
	 * @return [请求者信息(UserElementEntity)]
	 */
	public static ArrayList<Object> parseFriendReqProcessIntent(Intent intent)
	{
		ArrayList<Object> ret = new ArrayList<Object>();
		// The list always has exactly one element, null when the Intent carried no user info.
		ret.add(intent.getSerializableExtra(EXTRA_FRIEND_INFO));
		return ret;
	}

	/**
	 * 邀请好友（注册）界面。
	 */
	public static Intent createInviteFriendIntent(Activity activity, String mail)
	{
		Intent intent = new Intent(activity, InviteFriendActivity.class);
		intent.putExtra(EXTRA_MAIL, mail);
		return intent;
	}

	/**
	 * Reads back the address put by createInviteFriendIntent; null when the Intent has none.
	 */
	public static String parseInviteFriendIntent(Intent intent)
	{
		return intent.getStringExtra(EXTRA_MAIL);
	}

	/**
	 * 新的朋友（收到的加好友请求：待处理、已拒绝、已同意）界面。
	 */
	public static Intent createSystemMessageActivityIntent(Context context)
	{
		return new Intent(context, SystemMessageActivity.class);
	}

	/**
	 * 好友验证提醒（加好友请求列表）界面。
	 */
	public static Intent createVerificationRemindersActivityIntent(Context context)
	{
		return new Intent(context, VerificationsActivity.class);
	}

	//------------------------------------------------------------------- 聊天

	/**
	 * 与好友的聊天界面。
	 */
	public static Intent createChatIntent(Context context, String friendUid)
	{
		// Delegates with beCalled=false and callTime=0, so parseChatIntent yields [uid, false,
		// 0L], the same values it returns for an Intent without these extras.
		return createChatIntent(context, friendUid, false, 0);
	}

	/**
	 * 与好友的聊天界面。
	 *
	 * @param beCalled 是否由好友的实时语音请求启动
	 * @param callTime 实时语音请求的时间
	 */
	public static Intent createChatIntent(Context context, String friendUid, boolean beCalled, long callTime)
	{
		Intent intent = new Intent(context, ChatActivity_Recycleview.class);
		intent.putExtra(EXTRA_UID, friendUid);
		intent.putExtra(EXTRA_BE_CALLED, beCalled);
		// callTime is put as a long, matching the getLongExtra call in parseChatIntent; an int
		// value under this key would read back as the default 0.
		intent.putExtra(EXTRA_CALL_TIME, callTime);
		return intent;
	}

	/**
	 * @return [好友uid, 是否由实时语音请求启动(Boolean), 请求时间(Long)]
	 */
	public static ArrayList<Object> parseChatIntent(Intent intent)
	{
		ArrayList<Object> ret = new ArrayList<Object>();
		ret.add(intent.getStringExtra(EXTRA_UID));
		ret.add(intent.getBooleanExtra(EXTRA_BE_CALLED, false));
		// Index 2 is a boxed Long; 0 means no call time, both for an ordinary chat and for a
		// missing extra.
		ret.add(intent.getLongExtra(EXTRA_CALL_TIME, 0));
		return ret;
	}

	/**
	 * 与陌生人的临时聊天界面。
	 */
	public static Intent createTempChatIntent(Context context, String uid, String nickName)
	{
		// The uid shares EXTRA_UID with the friend chat and call screens; the nickname key is used
		// only by this screen.
		Intent intent = new Intent(context, TempChattingActivity.class);
		intent.putExtra(EXTRA_UID, uid);
		intent.putExtra(EXTRA_NICKNAME, nickName);
		return intent;
	}

	/**
	 * 群聊（含世界频道）界面。
	 */
	public static Intent createGroupChatIntent(Context context, String gid, String gname)
	{
		// gid and gname are read back by parseBBSChatIntent, which returns [gid, gname] with null
		// for any absent value.
		Intent intent = new Intent(context, GroupChattingActivity_Recyclerview.class);
		intent.putExtra(EXTRA_GID, gid);
		intent.putExtra(EXTRA_GNAME, gname);
		return intent;
	}

	/**
	 * @return [群id, 群名称]
	 */
	public static ArrayList<String> parseBBSChatIntent(Intent intent)
	{
		ArrayList<String> ret = new ArrayList<String>();
		ret.add(intent.getStringExtra(EXTRA_GID));
		ret.add(intent.getStringExtra(EXTRA_GNAME));
		return ret;
	}

	/**
	 * 聊天记录查询界面的来源（0单聊、1群聊，没有时为-1）。
	 */
	public static int parseOriginIntent(Intent intent)
	{
		// The "flag" key has no create method here; -1 for a missing extra keeps it apart from the
		// valid 0 and 1.
		return intent.getIntExtra(EXTRA_ORIGIN_FLAG, -1);
	}

	/**
	 * 大文件查看（下载、打开）界面。
	 */
	public static Intent createBigFileViewerIntent(Activity activity, String fileName, String fileDir
			, String fileMd5, long fileLength, boolean canDownload)
	{
		Intent intent = new Intent(activity, BigFileViewerActivity.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_FILE_DIR, fileDir);
		intent.putExtra(EXTRA_FILE_MD5, fileMd5);
		// fileLength is put as a long so that getLongExtra in parseBigFileViewerIntent matches it;
		// an int here would parse as 0.
		intent.putExtra(EXTRA_FILE_LENGTH, fileLength);
		intent.putExtra(EXTRA_CAN_DOWNLOAD, canDownload);
		return intent;
	}

	/**
	 * @return [文件名, 目录, MD5, 长度(Long), 是否可下载(Boolean)]
	 */
	public static ArrayList<Object> parseBigFileViewerIntent(Intent intent)
	{
		ArrayList<Object> ret = new ArrayList<Object>();
		ret.add(intent.getStringExtra(EXTRA_FILE_NAME));
		ret.add(intent.getStringExtra(EXTRA_FILE_DIR));
		ret.add(intent.getStringExtra(EXTRA_FILE_MD5));
		// Absent length becomes 0L and absent canDownload becomes false, so an incomplete Intent
		// yields a zero-length, non-downloadable entry at indexes 3 and 4.
		ret.add(intent.getLongExtra(EXTRA_FILE_LENGTH, 0));
		ret.add(intent.getBooleanExtra(EXTRA_CAN_DOWNLOAD, false));
		return ret;
	}

	/**
	 * 录制短视频界面（结果extra为 path、duration、reachedMaxRecordTime）。
	 */
	public static Intent createShortVideoRecordActivityIntent(Activity activity)
	{
		Intent intent = new Intent(activity, ShortVideoRecordActivity.class);
		// The save directory comes from ReceivedShortVideoHelper and goes under the literal key
		// "__saveDir__", which the recording screen must use to read it.
		intent.putExtra("__saveDir__", ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash());
		return intent;
	}

	/**
	 * 位置选择界面（结果extra为 address、latitude、longitude）。
	 *
	 * @param latitude 初始纬度（-1表示无）
	 * @param longitude 初始经度（-1表示无）
	 * @param address 初始地址
	 */
	public static Intent createLocationIntent(Context context, double latitude, double longitude, String address)
	{
		Intent intent = new Intent(context, LocationActivity.class);
		// These literal keys share their names with the result extras listed above, but this
		// Intent only carries the starting position into the screen.
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("address", address);
		return intent;
	}

	/**
	 * 用地图应用查看（导航到）指定位置。
	 */
	public static Intent createNavigationAmapIntent(Context context, double latitude, double longitude, String address)
	{
		// Builds a geo: URI whose query repeats the coordinates with the label in parentheses. For
		// latitude 31.2, longitude 121.5 and address "A B" the result is
		// "geo:31.2,121.5?q=31.2,121.5(A%20B)". Uri.encode escapes characters such as spaces and
		// parentheses so they cannot break the label. A null address becomes an empty label "()".
		Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude
				+ "(" + Uri.encode(address == null ? "" : address) + ")");
		// This is an implicit Intent with no component set; starting it throws
		// ActivityNotFoundException if no installed app handles geo: URIs.
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * 发红包界面（结果extra为 redPacketId、redPacketDescribe）。
	 *
	 * @param chatType 1 单聊，2 群聊
	 * @param misUserUid 红包的接收方（好友uid或群id）
	 */
	public static Intent createRedPacketIntent(Context context, int chatType, String misUserUid)
	{
		Intent intent = new Intent(context, RedPacketActivity.class);
		// chatType and receiver use literal keys that RedPacketActivity must read; the result
		// extras come back in a separate Intent.
		intent.putExtra("chat_type", chatType);
		intent.putExtra("mis_user_uid", misUserUid);
		return intent;
	}

	/**
	 * 红包领取记录界面。
	 *
	 * @param name 发红包者的名字
	 * @param desc 红包祝福语
	 */
	public static Intent createRedPacketRecordsIntent(Context context, String redPacketId, String name, String desc)
	{
		Intent intent = new Intent(context, RedPacketRecondsActvity.class);
		intent.putExtra("redpackid", redPacketId);
		// The sender's name goes under "mis_user_uid", the same literal key createRedPacketIntent
		// uses for a uid; they never clash because each Intent targets a different activity.
		intent.putExtra("mis_user_uid", name);
		intent.putExtra("desc", desc);
		return intent;
	}

	//------------------------------------------------------------------- 音视频通话

	/**
	 * 向好友发起视频通话的界面。
	 */
	public static Intent createVideoCallOutIntent(Activity activity, String friendUid)
	{
		Intent intent = new Intent(activity, VideoCallOutActivity.class);
		intent.putExtra(EXTRA_UID, friendUid);
		return intent;
	}

	/**
	 * Reads the same EXTRA_UID as parseAVCallComeIntent, so the two return the same value for any
	 * of the call Intents.
	 */
	public static String parseVideoCallOutIntent(Intent intent)
	{
		return intent.getStringExtra(EXTRA_UID);
	}

	/**
	 * 好友视频来电界面。
	 */
	public static Intent createVideoCallComeIntent(Activity activity, String friendUid)
	{
		// The video and voice incoming-call screens both put the uid under EXTRA_UID, so
		// parseAVCallComeIntent serves both.
		Intent intent = new Intent(activity, VideoCallComeActivity.class);
		intent.putExtra(EXTRA_UID, friendUid);
		return intent;
	}

	/**
	 * 好友语音来电界面。
	 */
	public static Intent createVoiceCallComeIntent(Activity activity, String friendUid)
	{
		Intent intent = new Intent(activity, VoiceCallComeActivity.class);
		intent.putExtra(EXTRA_UID, friendUid);
		return intent;
	}

	/**
	 * 音视频来电界面的来电好友uid。
	 */
	public static String parseAVCallComeIntent(Intent intent)
	{
		return intent.getStringExtra(EXTRA_UID);
	}

	//------------------------------------------------------------------- 群

	/**
	 * 群信息界面。
	 */
	public static Intent createGroupIdIntent(Context context, GroupEntity groupInfo)
	{
		Intent intent = new Intent(context, GroupInfoActivity.class);
		// The group entity travels as a Serializable extra under EXTRA_GROUP_INFO, which
		// parseGroupInfoIntent reads.
		intent.putExtra(EXTRA_GROUP_INFO, groupInfo);
		return intent;
	}

	/**
	 * @return [群信息(GroupEntity)]
	 */
	public static ArrayList<Object> parseGroupInfoIntent(Intent intent)
	{
		ArrayList<Object> ret = new ArrayList<Object>();
		// The caller casts index 0 to GroupEntity; it is null when the extra is absent.
		ret.add(intent.getSerializableExtra(EXTRA_GROUP_INFO));
		return ret;
	}

	/**
	 * 群成员界面（选择好友建群、查看或管理群成员等）。
	 *
	 * @param usedFor 用途
	 * @param gid 群id（建群时为null）
	 * @param isGroupOwner 当前用户是否为该群的群主
	 */
	public static Intent createGroupMemberActivityIntent(Context context, int usedFor, String gid, boolean isGroupOwner)
	{
		Intent intent = new Intent(context, GroupMemberActivity.class);
		// usedFor is an int code set by the caller; gid is put even when null, so parsing gives
		// null at index 1 for group creation.
		intent.putExtra(EXTRA_USED_FOR, usedFor);
		intent.putExtra(EXTRA_GID, gid);
		intent.putExtra(EXTRA_IS_GROUP_OWNER, isGroupOwner);
		return intent;
	}

	/**
	 * @return [用途(Integer), 群id, 是否群主(Boolean)]
	 */
	public static ArrayList<Object> parseGroupMemberActivityIntent(Intent intent)
	{
		ArrayList<Object> ret = new ArrayList<Object>();
		// usedFor falls back to 0, so an Intent without the extra cannot be told apart from one
		// with usedFor 0.
		ret.add(intent.getIntExtra(EXTRA_USED_FOR, 0));
		ret.add(intent.getStringExtra(EXTRA_GID));
		ret.add(intent.getBooleanExtra(EXTRA_IS_GROUP_OWNER, false));
		return ret;
	}

	/**
	 * @return [二维码中的入群JSON文本]
	 */
	public static ArrayList<Object> parseJoinGroupInfoIntent(Intent intent)
	{
		ArrayList<Object> ret = new ArrayList<Object>();
		// None of the create methods here put EXTRA_JOIN_GROUP_INFO; the Intent's sender sets it,
		// and the single entry is null when it is absent.
		ret.add(intent.getStringExtra(EXTRA_JOIN_GROUP_INFO));
		return ret;
	}
}
