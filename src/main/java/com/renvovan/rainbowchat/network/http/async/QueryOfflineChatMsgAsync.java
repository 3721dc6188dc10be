/*
 * Downloads the local user's offline chat messages, optionally narrowed by a group or user id
 * passed as the first param, and stores each message through the helper for its chat kind. Group
 * messages are rebuilt into a group message body and handled by its type: plain messages are
 * decrypted when possible, one type is stored unchanged, and one type carries a nested name-change
 * notice that goes to the event processor. Any other message is stored as friend chat when the
 * sender is in the roster, as same-account sync when the sender is the local user, and as
 * temporary chat otherwise.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.impl.RosterProvider;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.im.ChatTransDataEventProcessor;

import java.util.ArrayList;

/**
 * 离线聊天信息 读取 & 处理异步任务。
 *
 */
public class QueryOfflineChatMsgAsync extends DataLoadingAsyncTask<String, Integer, DataFromServer>
{
	private Context context = null;
	private static final String TAG = QueryOfflineChatMsgAsync.class.getSimpleName();

	public QueryOfflineChatMsgAsync(Context context)
	{
		super(context, false);
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		// A missing or empty params array leaves the filter null.
		String groupId_User_uid = (params!=null&&params.length>0)?params[0]:null;
		return HttpRestHelper.submitGetOfflineChatMessagesToServer(
				MyApplication.getInstance(this.context).getIMClientManager().getLocalUserInfo().getUser_uid()
				, groupId_User_uid == null ? null : groupId_User_uid);
	}

	@Override
	protected void onPostExecuteImpl(Object transferedObj)
	{
		// instanceof also rejects null, so a failed request goes to the error log.
		if (transferedObj instanceof String)
		{
			//1.解析服务器返回的数据json字符串为DTO实例对象
			ArrayList<OfflineMsgDTO> datas = null;
			datas = HttpRestHelper.parseGetOfflineChatMessagesFromServer((String)transferedObj);
			if(datas != null && datas.size() > 0)
			{
				Log.d(TAG, "离线消息读取成功，共有消息条数：" + datas.size());

				//2.遍历每一条消息，并根据消息类型存到不同的地方
				MsgBody4Group msgBody4group = null;

				for(OfflineMsgDTO offlineMsg : datas)
				{
					Log.i(TAG, "正在处理离线消息数据DTO->"+ offlineMsg);
					// Any chat type other than the group constant, including the -1 default, goes
					// to the single-chat branch.
					if(CommonUtils.getIntValue(offlineMsg.getChat_type(), -1) == MsgBodyRoot.CHAT_TYPE_GROUP) //若是群聊消息
					{
						msgBody4group = MsgBody4Group.constructGroupChatMsgBody(offlineMsg.getMsg_type(), offlineMsg.getUser_uid(), offlineMsg.getNickName(), offlineMsg.getGroup_id(), offlineMsg.getMsg_content());
						int typeu = msgBody4group.getTy();
						// Only types 0, 90 and 91 are handled here; a group message of any other
						// type is skipped without being stored.
						switch (typeu) {
							case 0:
								// 解密消息内容，解密成功时才替换
								String encryptKey = DESEncryptUtil.decode(BaseLibCache.getEncryp(), msgBody4group.getM());
								if (!TextUtils.isEmpty(encryptKey)) {
									msgBody4group.setM(encryptKey);
								}
								//添加稍早前的聊天消息（在聊天界面上数据显示按时间升序排法，所以此处传false）
								GChatDataHelper.addChatMessageData(this.context, offlineMsg.getGroup_id(), offlineMsg.getGroup_name(), msgBody4group, CommonUtils.getLongValue(offlineMsg.getHistory_time2()), false, false, offlineMsg.getMsg_content2()/*目前用于多媒体聊天消息的本地缓存文件绝对路径*/);
								break;
							case 90:
								// Same storage call as type 0, but without the decryption step.
								GChatDataHelper.addChatMessageData(this.context, offlineMsg.getGroup_id(), offlineMsg.getGroup_name(), msgBody4group, CommonUtils.getLongValue(offlineMsg.getHistory_time2()), false, false, offlineMsg.getMsg_content2());
								break;
							case 91:
								// The body text is parsed once here to read an inner type, and the
								// event processors then receive the raw text rather than the
								// parsed object.
								int typeu2 = GMessageHelper.parseResponse4GroupSysCMD4GroupNameChanged(msgBody4group.getM()).getTypeu();
								switch (typeu2) {
									//######################## RB Server转发的群名称变化【领导更名】通知
									case 63:
										ChatTransDataEventProcessor.processMT63_OF_GROUP$MEMBER$NAME$CHANGED_FROM$SERVER(this.context, msgBody4group.getM());
										break;
									//######################## RB Server转发的群名称变化【好友更名】通知
									case 64:
										ChatTransDataEventProcessor.processMT64_OF_FREND$NAME$CHANGED_FROM$SERVER(this.context, msgBody4group.getM());
										break;
									//######################## RB Server转发的群名称变化【普通群成员更名】通知
									case 65:
										ChatTransDataEventProcessor.processMT65_OF_NO_FREND$NAME$CHANGED_FROM$SERVER(this.context, msgBody4group.getM());
										break;
									default:
										break;
								}
								break;
							default:
								break;
							}
					}
					else	//若是单聊消息
					{
						RosterProvider rosterProvider = MyApplication.getInstance(context).getIMClientManager().getRosterProvider();
						
						//若该消息的发送人信息可以在本地的好友数据表中找到，则说明此消息是“从好友过来的聊天消息”
						if(rosterProvider != null && rosterProvider.isUserInRoster(offlineMsg.getUser_uid()))
						{
							//添加稍早前的聊天消息（在聊天界面上数据显示按时间升序排法，所以此处传false）
							String msgContentForLocalFile = offlineMsg.getMsg_content2();
							ChatDataHelper.addChatMessageData(this.context, rosterProvider.getFriendInfoByUid(offlineMsg.getUser_uid()), offlineMsg, CommonUtils.getLongValue(offlineMsg.getHistory_time2()), false, false, offlineMsg.getMsg_type(), msgContentForLocalFile/*目前用于多媒体聊天消息的本地缓存文件绝对路径*/);
						}
						else
						{
							// The rosterProvider null check is repeated because this else branch
							// is also reached when the provider itself is null; in that case every
							// single-chat message is stored as temporary chat.
							if(rosterProvider != null && offlineMsg.getUser_uid().equals(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid())) {
								// 这里是对【同账号】不同设备消息同步的处理
								//添加稍早前的聊天消息（在聊天界面上数据显示按时间升序排法，所以此处传false）
								String msgContentForLocalFile = offlineMsg.getMsg_content2();
								// The message is stored against the roster entry returned for the
								// fixed key "000000", not against the sender's own uid.
								ChatDataHelper.addChatMessageData(this.context, rosterProvider.getFriendInfoByUid("000000"), offlineMsg, CommonUtils.getLongValue(offlineMsg.getHistory_time2()), false, false, offlineMsg.getMsg_type(), msgContentForLocalFile/*目前用于多媒体聊天消息的本地缓存文件绝对路径*/);
							} else {
								// 下面是对【临时聊天】的处理
								String content4Guest = offlineMsg.getMsg_content2();
								//先构建临时聊天数据DTO对象
								MsgBody4Guest dto = TMessageHelper.constructTempChatMsgDTO(offlineMsg.getMsg_type()
										, offlineMsg.getUser_uid()
										, offlineMsg.getNickName()
										, offlineMsg.getFriend_user_uid()
										, offlineMsg.getMsg_content());
								//添加稍早前的聊天消息（在聊天界面上数据显示按时间升序排法，所以此处传false）
								TChatDataHelper.addChatMessageData(this.context, dto, CommonUtils.getLongValue(offlineMsg.getHistory_time2()), false, false, content4Guest);
							}
						}
					}
				}
			}
		}
		else
			Log.e(TAG, "离线消息从服务端获取失败.");
	}
}
