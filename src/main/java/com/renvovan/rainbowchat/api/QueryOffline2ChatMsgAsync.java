/*
 * Fetches the local user's offline messages from the server and stores each one in the matching
 * local chat store. doInBackground requests messages by the logged-in user's uid, so local user
 * info must already be available. onPostExecuteImpl decodes the reply with Gson into a ResultBean
 * and parses its resultValue into OfflineMsgDTO items. Each item is then routed: group messages go
 * to GChatDataHelper, messages from a uid in the roster go to ChatDataHelper, and all others are
 * wrapped as temp-chat bodies for TChatDataHelper.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.bean.ResultBean;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.impl.RosterProvider;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 提交离线消息2查询接口.
 *  
 */
public class QueryOffline2ChatMsgAsync extends DataLoadingAsyncTask<String, Integer, DataFromServer>
{
	private static final String TAG = QueryOffline2ChatMsgAsync.class.getSimpleName();

	/**
	 * Used for the application lookup in doInBackground and for every data helper call when
	 * storing messages.
	 */
	private Context context = null;
	
	/**
	 * 构造方法（默认不显示加载对话框）.
	 * 
	 * @param context 上下文
	 */
	public QueryOffline2ChatMsgAsync(Context context)
	{
		super(context, false);
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		// The passed parameters are not read; the request always uses the local user's uid.
		if(params != null && params.length > 0) {

		}
		return HttpRestHelper.submitGetOffline2ChatMessagesToServer(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
	}

	@Override
	protected void onPostExecuteImpl(Object dataObject)
	{
		if (dataObject instanceof String)
		{
			// A non-string result, such as null, skips all processing without logging anything.
			ResultBean resultBean = new Gson().fromJson(dataObject.toString(), ResultBean.class);
			if (resultBean.getResultCode()==0) {

				// A resultValue of 10 characters or fewer is treated as holding no messages and is
				// skipped silently, unlike a non-zero resultCode, which logs an error.
				if(resultBean.getResultValue()!=null && resultBean.getResultValue().length()>10) {
					ArrayList<OfflineMsgDTO> msgs = HttpRestHelper.parseGetOfflineChatMessagesFromServer(resultBean.getResultValue());
					if(msgs != null && msgs.size() > 0)
					{
						Log.d(TAG, "离线消息读取成功，共有消息条数："+msgs.size());
						// 如果走到这里，说明指定的uid存在未读的离线消息
						for(OfflineMsgDTO msgDto: msgs)
						{
							Log.i(TAG, "正在处理离线消息数据DTO->"+msgDto);

							// A chat_type that is missing or not a number maps to -1 through
							// getIntValue, so it is handled as a one-to-one message.
							if (CommonUtils.getIntValue(msgDto.getChat_type(), -1) == MsgBodyRoot.CHAT_TYPE_GROUP) {
								MsgBody4Group body = MsgBody4Group.constructGroupChatMsgBody(msgDto.getMsg_type(), msgDto.getUser_uid(), msgDto.getNickName(), msgDto.getGroup_id(), msgDto.getMsg_content());
								if (body.getTy()!=90) {//表示不是音视频消息
									String m=body.getM();
									// Group message text is DES-decoded with the cached key; if
									// decoding yields an empty or null result, the original text
									// is kept.
									String d = DESEncryptUtil.decode(BaseLibCache.getEncryp(), m);
									if (!TextUtils.isEmpty(d))
										body.setM(d);
								}

								// history_time2 is converted to a long for the message time, and
								// msg_content2 is passed as the last string argument, the same
								// field the other two branches use as the fingerprint.
								GChatDataHelper.addChatMessageData(context, msgDto.getGroup_id(), msgDto.getGroup_name(), body, CommonUtils.getLongValue(msgDto.getHistory_time2()),
										// 离线消息在此不收取已读数据，都按未读消息处理
										false, false, msgDto.getMsg_content2(),true);
							}
							else {
								// Fetched for each message; when the roster provider is null,
								// every non-group message takes the temp-chat branch.
								RosterProvider rosterProvider = MyApplication.getInstance(context).getIMClientManager().getRosterProvider();
								// 此好友uid存在于当前用户的好友列表中哦 
								if(rosterProvider != null && rosterProvider.isUserInRoster(msgDto.getUser_uid()))
								{
									String fingerPrint = msgDto.getMsg_content2();
									ChatDataHelper.addChatMessageData(context, rosterProvider.getFriendInfoByUid(msgDto.getUser_uid()), msgDto, CommonUtils.getLongValue(msgDto.getHistory_time2()), 
											// 离线消息在此不收取已读数据，都按未读消息处理
											false, false, msgDto.getMsg_type(), fingerPrint, true);
								}
								// 此好友uid不存在于当前用户的好友列表中哦 
								else
								{
									String fingerPrint = msgDto.getMsg_content2();
									
									// 封装它为tempChat的消息对象
									MsgBody4Guest tempChatMsgDto = TMessageHelper.constructTempChatMsgDTO(msgDto.getMsg_type(), msgDto.getUser_uid(), msgDto.getNickName(), msgDto.getFriend_user_uid(), msgDto.getMsg_content()); 
									// The sender uid, nickname, friend_user_uid and content were
									// combined into a guest body above, and that body is stored
									// with the same time and fingerprint fields as the friend
									// branch.
									TChatDataHelper.addChatMessageData(context, tempChatMsgDto, CommonUtils.getLongValue(msgDto.getHistory_time2()), false, false, fingerPrint);
								}
							}
						}
					}
				}

			} else {
				Log.e(TAG, "离线消息2从服务端获取失败.");
			}
		}
	}
	
}
