/*
 * Static handlers, one per server message type, each parse a raw payload with GMessageHelper and
 * update local state. For group messages, the id in t is resolved to the built-in world-chat
 * entity or to the local groups provider. Messages for groups not found locally are logged and
 * dropped. A hit records the message in the group's chat list and then does the type's own step:
 * deleting a revoked message, removing the group, refreshing member avatars, renaming or changing
 * privacy. The nickname handlers update the roster, the alarm list and group member names in
 * SQLite and in memory, except for friends whose ex12 is set. One static GroupPrivacyCallback, set
 * through setListener, is shared by the MT47 and MT59 paths.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.epc.common.util.CommonUtils;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rainbowchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsMessagesProvider;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.network.http.async.QueryGroupInfo;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.GroupPrivacyCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 消息事件代码处理类：负责处理来自服务端的群聊消息及各类系统指令/通知，
 * 并派发给具体的逻辑处理模块。
 */
public class ChatTransDataEventProcessor{
	/**
	 * Log tag shared by all handlers.
	 */
	private static final String TAG = ChatTransDataEventProcessor.class.getSimpleName();

	/**
	 * Static, so whichever instance last called setListener decides the callback for every static
	 * handler; null turns the privacy notifications off.
	 */
	private static GroupPrivacyCallback groupPrivacyCallback;

	/**
	 * Although an instance method, it writes the static field and so affects all handlers.
	 */
	public void setListener(GroupPrivacyCallback listener) {
		groupPrivacyCallback = listener;
	}

	/**
	 * MT45：群聊消息。
	 * 
	 * @param dataContentFromServer 来自服务端的原始数据内容
	 */
	public static void processMT45_OF_GROUP$CHAT$MSG_SERVER$TO$B(Context context, String dataContentFromServer,String targetId) {
		// 解析服务端发过来的群聊消息内容（即收到的消息对象）
		Log.d(TAG, GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContentFromServer).toString());
		
		// The parsed body carries the group id in t, the sender in f, the type in ty and the
		// content in m.
		MsgBody4Group groupMsg = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContentFromServer);//取得群聊消息内容

		// 群消息内容需要进行解密处理
		String decryptedText = DESEncryptUtil.decode(BaseLibCache.getEncryp(),groupMsg.getM());
		// If decryption gives an empty result, m keeps its original content, so the stored message
		// holds the text as received.
		if (!TextUtils.isEmpty(decryptedText)){
			groupMsg.setM(decryptedText);
		}

		// The group id used for the world-chat check and the local lookup.
		final String groupId = groupMsg.getT();

        GroupEntity ge = null;

		// The world-chat group is not looked up in the groups provider; its fixed default entity
		// is used instead.
		if(GroupEntity.isWorldChat(groupId)){
    	    ge = GroupsProvider.getDefaultWorldChatEntity();
    	}
    	else{
    		// 尝试从数据提供者里获得本群的本地数据
    		ge = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(
    				groupId);
    	}
		
		// 不在本地群列表里的群消息将被忽略
		if(ge != null){
			if (groupMsg != null){
				// Type 10 is a revoke. Its m holds JSON naming the withdrawn message, e.g.
				// {"fingerprint":"abc"} deletes the group message with fingerprint "abc".
				if (groupMsg.getTy() == 10){//特殊处理 撤回
					JSONObject revokeJson = null;
					try {
						// m has already been replaced by its decrypted text here, so the JSON is
						// parsed from the plain content.
						revokeJson=new JSONObject(groupMsg.getM());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ChatMsgEntity entity = new ChatMsgEntity();
					// If the JSON does not parse, the entity keeps no fingerprint, yet the delete
					// call below still runs with it.
					if (revokeJson!=null)
						entity.setFingerPrintOfProtocal(revokeJson.optString("fingerprint",""));
					// The delete is keyed by the resolved entity's group id and the fingerprint
					// only.
					MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().deleteMessageByFingerPrint(context, ge.getG_id(),entity);
				}
			}
			// Reached for every message whose group resolved, revoke messages included, so the
			// revoke notice itself is also added to the chat list.
			GChatDataHelper.addChatMessageData(context,ge.getG_id(), ge.getG_name(), groupMsg, 0L, true,true,targetId);
		}else{
			// Dropped messages are logged with the sender from f and the unresolved group id.
			Log.w(TAG, "来自userid="+groupMsg.getF()+"的群聊消息虽收到，但目标群"+groupId+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	/**
	 * MT46：你被添加到某群了。
	 * 
	 * @param dataContentFromServer 来自服务端的原始数据内容
	 */
	public static void processMT46_OF_GROUP$SYSCMD_MYSELF$BE$INVITE_FROM$SERVER(Context context, String dataContentFromServer) {

		// 解析服务端发过来的加群成功通知（即收到的消息对象）
		CMDBody4MyselfBeInvitedGroupResponse response = GMessageHelper.parseResponse4GroupSysCMD4MyselfBeInvited(dataContentFromServer);
		// The ternary logs the parsed object only when parsing succeeded.
		Log.d(TAG, response!=null ? response.toString() : null);
		
		// A null parse result is logged and dropped, and no group is added.
		if(response != null){
			// 本地群列表里添加该群
			MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().putGroup(response);
			
			// Notification通知
			NotificationPromptHelper.showMyselfBeInvitedGroupNotivication(context, response.getG_name(), response.getG_id());

			// 将此通知消息也加入到群消息列表里--“某某邀请你加入了群聊”
			String tips = "\""+ response.getInitveBeNickName()+"\"邀请您加入了群聊";
			// The invite tip is stored as a system entry under the new group's id and name, right
			// after the group is added to the local list.
			GChatDataHelper.addSystemInfoData(context,response.getG_id(), response.getG_name(), tips, 0L, true,true);
		}else{
			Log.w(TAG, "加群成功后通知解析失败，本条通知将被忽略！！");
		}

	}

	/**
	 * MT47：群聊中的系统指令或通知。
	 * 
	 * @param dataContentFromServer 来自服务端的原始数据内容
	 */
	public static void processMT47_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER(Context context, String uid,String dataContentFromServer) {

		// 解析服务端发过来的群聊消息内容（即收到的消息对象）
		MsgBody4Group gpsysnotification = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContentFromServer);
		// Uses the same group chat message parser as MT45, with no decryption step.
		Log.d(TAG, gpsysnotification!=null ? gpsysnotification.toString() : null);
		
		// The target group id comes from the t field of the parsed body.
		final String groupId = gpsysnotification.getT();//目标群id
		
		 GroupEntity ge = null;
         if(GroupEntity.isWorldChat(groupId)){
     	    ge = GroupsProvider.getDefaultWorldChatEntity();
     	}
     	else{
     		// 尝试从数据提供者里获得本群的本地数据
     		ge = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(
     				groupId);
     	}
		
		// 不在本地群列表里的通知将被忽略
		if(ge != null){
		
			// 将此通知消息加入到群消息列表里
			GChatDataHelper.addChatMessageData(context,ge.getG_id(), ge.getG_name(), gpsysnotification, 0L, true,true,null);

            // 重新查询群信息以更新群隐私状态
			UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		    // After the notice is recorded, group info for groupId is queried again for the local
		    // user's uid. On success the result is cast to GroupEntity and passed to the privacy
		    // callback if one is set. Failures and exceptions only end in empty handlers.
		    new QueryGroupInfo(context, new SimpleCallback() {
                @Override
                public void onSuccess(Object o) {
                    if (groupPrivacyCallback != null)
                        groupPrivacyCallback.groupPrivacyState((GroupEntity) o);
                }

                @Override
                public void onException(Throwable throwable) {

                }

                @Override
                public void onFailed(int i, String s) {

                }
            }).execute(groupId, localUserInfo.getUser_uid(), QueryGroupInfo.TRANSFER_QUERYGROUPINFO);
		}else{
			// The sender uid in this log comes from the caller's parameter, not from the payload.
			Log.w(TAG, "来自userid="+uid+"的群聊系统MT47指令/通知虽收到，但目标群"+groupId+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	/**
	 * MT48：群聊解散通知
	 * 
	 * @param dataContentFromServer 来自服务端的原始数据内容
	 */
	public static void processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(Context context, String uid,String dataContentFromServer) {

		// 解析服务端发过来的群聊消息内容（即收到的消息对象）
		MsgBody4Group gpsysnotification = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContentFromServer);
		// Logs the parsed dismissal notice when parsing succeeded.
		Log.d(TAG, gpsysnotification!=null ? gpsysnotification.toString() : null);
		
		// Target group id of the dismissed group.
		final String groupId = gpsysnotification.getT();//目标群id
		
		 GroupEntity ge = null;
         // The world-chat id maps to the default entity, so the removal below is given that
         // entity's id.
         if(GroupEntity.isWorldChat(groupId)){
     	    ge = GroupsProvider.getDefaultWorldChatEntity();
     	}
     	else{
     		// 尝试从数据提供者里获得本群的本地数据
     		ge = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(
     				groupId);
     	}
		
		// 不在本地群列表里的通知将被忽略
		if(ge != null){
		
			// 将此通知消息加入到群消息列表里
			GChatDataHelper.addChatMessageData(context,ge.getG_id(), ge.getG_name(), gpsysnotification, 0L, true,true,null);
			
			// 从本地已存在群列表中删除该群
			MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().remove(ge.getG_id());
		}else{
			// The notice is added before the group is removed, so it is filed under the group's id
			// and name while the group still exists locally.
			Log.w(TAG, "来自userid="+uid+"的群聊系统MT48指令/通知虽收到，但目标群"+groupId+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	

	/**
	 * MT49：你被踢出了群通知
	 * 
	 * @param dataContentFromServer 来自服务端的原始数据内容
	 */
	public static void processMT49_OF_GROUP$SYSCMD_YOU$BE$KICKOUT_FROM$SERVER(Context context, String uid,String dataContentFromServer) {

		// 解析服务端发过来的群聊消息内容（即收到的消息对象）
		MsgBody4Group gpsysnotification = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContentFromServer);
		// Logs the parsed kick-out notice when parsing succeeded.
		Log.d(TAG, gpsysnotification!=null ? gpsysnotification.toString() : null);
		
		// Target group id of the group the local user was removed from.
		final String groupId = gpsysnotification.getT();//目标群id
		
		 GroupEntity ge = null;
         // Handled exactly like MT48: resolve, record the notice, then remove the group locally.
         if(GroupEntity.isWorldChat(groupId)){
     	    ge = GroupsProvider.getDefaultWorldChatEntity();
     	}
     	else{
     		// 尝试从数据提供者里获得本群的本地数据
     		ge = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(
     				groupId);
     	}
		
		// 不在本地群列表里的通知将被忽略
		if(ge != null){
		
			// 将此通知消息加入到群消息列表里
			GChatDataHelper.addChatMessageData(context,ge.getG_id(), ge.getG_name(), gpsysnotification, 0L, true,true,null);
			
			// 从本地已存在群列表中删除该群
			MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().remove(ge.getG_id());
		}else{
			// Dropped kick-out notices are logged with the caller-supplied uid.
			Log.w(TAG, "来自userid="+uid+"的群聊系统MT49指令/通知虽收到，但目标群"+groupId+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	/**
	 * MT50：群聊中的某人被踢出群通知
	 * 
	 * @param dataContentFromServer 来自服务端的原始数据内容
	 */
	public static void processMT50_OF_GROUP$SYSCMD_SOMEONEB$REMOVED_FROM$SERVER(Context context, String uid,String dataContentFromServer) {

		// 解析服务端发过来的群聊消息内容（即收到的消息对象）
		MsgBody4Group gpsysnotification = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContentFromServer);
		// Logs the parsed member-removed notice when parsing succeeded.
		Log.d(TAG, gpsysnotification!=null ? gpsysnotification.toString() : null);
		
		// Target group id; the local user stays a member here.
		final String groupId = gpsysnotification.getT();//目标群id
		
		 GroupEntity ge = null;
         // Same lookup as the other group notices; the world-chat id uses the default entity.
         if(GroupEntity.isWorldChat(groupId)){
     	    ge = GroupsProvider.getDefaultWorldChatEntity();
     	}
     	else{
     		// 尝试从数据提供者里获得本群的本地数据
     		ge = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(
     				groupId);
     	}
		
		// 不在本地群列表里的通知将被忽略
		if(ge != null){
		
			// 将此通知消息加入到群消息列表里
			GChatDataHelper.addChatMessageData(context,ge.getG_id(), ge.getG_name(), gpsysnotification, 0L, true,true,null);
			
			// 发出相应的重新刷新群成员头像事件
			BroadcastToolKits.resetGroupAvatarCache_SEND(context, ge.getG_id());
			
		}else{
			// Dropped member-removed notices are logged like the other group notices.
			Log.w(TAG, "来自userid="+uid+"的群聊系统MT50指令/通知虽收到，但目标群"+groupId+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	/**
	 * MT51：群名称被修改指令/通知。
	 * 
	 * @param dataContentFromServer 来自服务端的原始数据内容
	 */
	public static void processMT51_OF_GROUP$SYSCMD_GROUP$NAME$CHANGED_FROM$SERVER(Context context, String dataContentFromServer) {

		// 解析服务端发过来的群名被改通知（即收到的消息对象）
		CMDBody4GroupNameChangedNotification g = GMessageHelper.parseResponse4GroupSysCMD4GroupNameChanged(dataContentFromServer);
		// Logs the parsed rename notice when parsing succeeded.
		Log.d(TAG, g!=null ? g.toString() : null);
		
		// 尝试从数据提供者里获得本群的本地数据
		final String groupId = g.getGid();//目标群id
		// Unlike MT45 to MT50, there is no world-chat substitution: only groups held by the
		// provider are renamed.
		final GroupEntity ge = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(
				groupId);
	    		
		// The name is updated in place on the cached entity returned by the provider.
		if(ge != null){
			// 更新群名称到群信息缓存对象中
			if(!CommonUtils.isStringEmpty(g.getNnewGroupName(), true))
				ge.setG_name(g.getNnewGroupName());
			
			// 将新通知加入到群消息列表中
			String tips = g.getNotificationContent();
			// The tip is recorded under the group name as it stands after the update, so a valid
			// new name is already used.
			GChatDataHelper.addSystemInfoData(context,ge.getG_id(), ge.getG_name(), tips, 0L, true,true);
		}else{
			// A rename for an unknown group is only logged.
			Log.w(TAG, "来自gid="+groupId+"的群名被改通知，但ge==null，本条通知将被忽略！！");
		}
	}

	/**
	 * MT59：群隐私状态通知
	 *
	 * @param dataContentFromServer 来自服务端的原始数据内容
	 * @param extra 附加数据，随系统消息一并保存
	 */
	public static void processMT59_OF_GROUP$SYSCMD_GROUP$PRIVACY$CHANGED_FROM$SERVER(Context context, String dataContentFromServer,String extra) {

		// 解析服务端发过来的群隐私状态通知（即收到的消息对象）
		CMDBody4GroupNameChangedNotification g = GMessageHelper.parseResponse4GroupSysCMD4GroupNameChanged(dataContentFromServer);
		// Privacy notices reuse the group-name notification parser; the new privacy value is read
		// from its getNewGroupPrivacy field.
		Log.d(TAG, g!=null ? g.toString() : null);

		// 尝试从数据提供者里获得本群的本地数据
		final String groupId = g.getGid();//目标群id
		// Only groups in the provider are considered; there is no world-chat branch.
		final GroupEntity ge = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(
				groupId);

		// An unknown group means no state change and no stored tip.
		if(ge != null){
			// 更新群隐私状态到群信息缓存对象中
			if(!CommonUtils.isStringEmpty(g.getNewGroupPrivacy(), true)) {
				// The privacy value is replaced only when the notice has a non-empty one;
				// otherwise nothing changes and the callback is not called.
				ge.setG_privacy(g.getNewGroupPrivacy());
				// The callback gets the same cached entity that was just changed.
				if (groupPrivacyCallback != null)
					groupPrivacyCallback.groupPrivacyState(ge);
			}

			// 将新通知加入到群消息列表中
			String tips = g.getNotificationContent();
			// Unlike MT46 and MT51, this call passes false, false and also the caller's extra
			// data, which is saved with the system message.
			GChatDataHelper.addSystemInfoData(context,ge.getG_id(), ge.getG_name(), tips, 0L, false,false,extra);
		}else{
			// The log text here is the same as the rename handler's.
			Log.w(TAG, "来自gid="+groupId+"的群名被改通知，但ge==null，本条通知将被忽略！！");
		}
	}

	/**
	 * MT63：某群中的某群成员修改了群内昵称的通知。
	 * 
	 * @param dataContentFromServer 来自服务端的原始数据内容
	 */
	public static void processMT63_OF_GROUP$MEMBER$NAME$CHANGED_FROM$SERVER(Context context, String dataContentFromServer) {

		// 解析服务端发过来的昵称修改通知（即收到的消息对象）
		CMDBody4GroupNameChangedNotification g = GMessageHelper.parseResponse4GroupSysCMD4GroupNameChanged(dataContentFromServer);

        // 拿到改的好友
        UserElementEntity friendInfoByUid = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(g.getChangedByUid());
        // ex12不为空的好友不更新
        if (friendInfoByUid != null && !TextUtils.isEmpty(friendInfoByUid.getEx12()))
            return;
		// 更新本地存储的群成员昵称
        ((GroupsMessagesProvider) MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()).updateMemberNameToSqlite(context, g.getGid(), g.getChangedByUid(), g.getNickname());

        // 更新内存中该群消息的昵称
        MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().updateGroupMemberNickName(g.getGid(), g.getChangedByUid(), g.getNickname());
	}


	/**
	 * MT64：好友的名字改变了通知。
	 */
	public static void processMT64_OF_FREND$NAME$CHANGED_FROM$SERVER(Context context, String dataContentFromServer) {
		// 解析服务端发过来的昵称修改通知（即收到的消息对象）
		CMDBody4GroupNameChangedNotification g = GMessageHelper.parseResponse4GroupSysCMD4GroupNameChanged(dataContentFromServer);

		// The changed user is looked up only among roster friends.
		UserElementEntity friendInfoByUid = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(g.getChangedByUid());
		// A uid not in the roster is ignored.
		if (friendInfoByUid == null)
		    return;
		// The nickname is changed on the cached friend even when ex12 is set; only the refresh
		// below is skipped in that case.
		friendInfoByUid.setNickname(g.getNickname());

		// 去刷新
		if (TextUtils.isEmpty(friendInfoByUid.getEx12())) {
			// Roster observers get a "set" update carrying the changed friend, then the alarm list
			// remark is refreshed for that friend.
			MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getRosterData(context, false).notifyObservers(new ArrayListObservable.UpdateDataToObserver<>(ArrayListObservable.UpdateTypeToObserver.set, friendInfoByUid));

			// Runs only in the ex12-empty branch, after the roster observers have been notified.
			MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().updateChatMessageAlarmRemark(friendInfoByUid);
		}
	}

	/**
	 * MT65：非好友的名字改变了通知。
	 */
	public static void processMT65_OF_NO_FREND$NAME$CHANGED_FROM$SERVER(Context context, String dataContentFromServer) {
		// 解析服务端发过来的昵称修改通知（即收到的消息对象）
		CMDBody4GroupNameChangedNotification g = GMessageHelper.parseResponse4GroupSysCMD4GroupNameChanged(dataContentFromServer);

		// 区分好友和非好友然后调用方法
		UserElementEntity friendInfoByUid = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(g.getChangedByUid());
		// Friends are handled here too. For them, all three updates happen only when ex12 is
		// empty, and they use the group id from the payload.
		if (friendInfoByUid != null) {
			// 好友的处理
			friendInfoByUid.setNickname(g.getNickname());
			// 去刷新
			if (TextUtils.isEmpty(friendInfoByUid.getEx12())) {
				// 去更新消息列表的昵称显示
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().updateChatMessageAlarmRemark(friendInfoByUid);
				// 去更新本地存储的群成员昵称
				((GroupsMessagesProvider) MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()).updateMemberNameToSqlite(context, g.getGid(), friendInfoByUid.getUser_uid(), friendInfoByUid.getNickname());

				// 修改群聊的成员昵称
				MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().updateGroupMemberNickName(g.getGid(), friendInfoByUid.getUser_uid(), friendInfoByUid.getNickname());
			}
		} else {
			// 非好友的处理
			((GroupsMessagesProvider) MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()).updateMemberNameToSqlite(context, null, g.getChangedByUid(), g.getNickname());

			// A non-friend is updated in SQLite with no group id and in memory by uid alone, with
			// no group id given.
			MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().updateMemberNickName(g.getChangedByUid(), g.getNickname());
		}
	}

}
