/*
 * Shows groups as list rows and forwards chat messages into the group the user taps. getView fills
 * each row with the group's name, member count, owner marker, creation time, mute icon and avatar,
 * which loads asynchronously. Each inflated row gets one ContentOnClickListener, stored as the
 * content layout's tag and rebound to the current GroupEntity on every getView. A click in mode 3
 * checks the group's privacy flag and asks for confirmation. It then resends the message or
 * messages from the shared bundle through GReSendHelper and finishes the hosting activity.
 */
package com.renvovan.rainbowchat.selectContacts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.logic.chat_group.utils.GReSendHelper;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.sns_group.GroupsActivity;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * List容器中的适配器.
 *
 *
 */
public class GroupsAdapter extends AListAdapter2<GroupEntity> {
    private AsyncBitmapLoader asyncLoader = null;
    /**
     * This is the same bundle passed to the fragment. It carries "fromActivity" and the message
     * data read when a row is clicked.
     */
    private Bundle bundle;

    public GroupsAdapter(Context context, Bundle bundle) {
        super(context, R.layout.groupchat_groups_list_item);
        this.bundle = bundle;
        // Avatar files are cached under the user avatar directory, and the trailing "/" makes it
        // usable as a path prefix.
        asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context) + "/");
    }
    
    @Override
    protected ArrayList<GroupEntity> createListData() {
        return super.createListData();
    }
    


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// 是否是重新创建(注意不是`重新利用越界的旧view`来更新)
        boolean recreateView = convertView == null;
        // 获得该行的数据
        GroupEntity data = (GroupEntity) listData.get(position);
        
        // 重新创建
        if(recreateView) {
        	convertView = layoutInflater.inflate(itemResId, null);
        }
        
        ViewGroup contentLayout = (ViewGroup)convertView.findViewById(R.id.groupchat_groups_list_item_contentLL);
        
        TextView titleView = (TextView) convertView.findViewById(R.id.groupchat_groups_list_item_nameView);         
        TextView numView = (TextView) convertView.findViewById(R.id.groupchat_groups_list_item_membernumView);      
        ImageView imageView = (ImageView) convertView.findViewById(R.id.groupchat_groups_list_item_imageView);
        ImageView ownerView = (ImageView) convertView.findViewById(R.id.groupchat_groups_list_item_ownerView); 
        TextView createTimeView = (TextView) convertView.findViewById(R.id.groupchat_groups_list_item_createTimeView);
        
        ImageView silentIconView = (ImageView) convertView.findViewById(R.id.groupchat_groups_list_item_silentIconView);
        
        // 重新创建时
        if(recreateView) {
        	// The listener is created only when a row is newly inflated and is kept as the tag.
        	// Recycled rows reuse it, and the setContentData call below points it at the row's
        	// current group, so a tap never acts on a group the view showed earlier.
        	ContentOnClickListener cl = new ContentOnClickListener();
        	contentLayout.setOnClickListener(cl);
        	contentLayout.setTag(cl);
        }
        
        titleView.setText(data.getG_name());
        // For example, a member count of 12 is shown as "(12人)".
        numView.setText("(" + data.getG_member_count() + "人)");
        // INVISIBLE rather than GONE keeps the row layout the same size whether or not the user
        // owns the group.
        ownerView.setVisibility(GroupsProvider.isGroupOwner(data.getG_owner_user_uid()) ? View.VISIBLE : View.INVISIBLE);
        createTimeView.setText("创建于：" + data.getCreate_time()); 
        
        // The mute icon is shown only when the group's message tone is turned off in preferences.
        if(PreferencesToolkits.isGroupMsgToneOpen(context, data.getG_id()))
        	silentIconView.setVisibility(View.GONE);
        else
        	silentIconView.setVisibility(View.VISIBLE);
        
        // When the loader returns a bitmap right away it is set immediately. Otherwise the
        // callback sets the image once loading finishes and calls notifyDataSetChanged so the list
        // redraws.
        if(data.getG_id() != null) {    		
    		// 异步加载群头像
	    	Bitmap bitmap = asyncLoader.loadBitmap(imageView, GroupsActivity.getGroupAvatarDownloadURL(context, data.getG_id()), null
	    			, new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							imageView.setImageBitmap(bitmap);
							notifyDataSetChanged();
						}
					}, null, 80, 80, true);
	    	if(bitmap != null)
	    		imageView.setImageBitmap(bitmap);
	    	//~ end 异步加载和显示群头像
        }
        
        ContentOnClickListener cl = (ContentOnClickListener)contentLayout.getTag();
    	cl.setContentData(data);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    /**
     * This removes the cached bitmap for one group's avatar URL so that the next load fetches it
     * again.
     */
    public void clearGroupAvatarCache(String gid) {
    	String url = GroupsActivity.getGroupAvatarDownloadURL(context, gid);
    	asyncLoader.clearCache(url);
    }
    
	private class ContentOnClickListener implements View.OnClickListener {
		private GroupEntity contentData = null;
		
		public void setContentData(GroupEntity contentData) {
			this.contentData = contentData;
		}

		@Override
		public void onClick(View v) {
			// Clicks do nothing unless a bundle was supplied and the mode is group forwarding.
			if (contentData != null && bundle != null) {
				if (bundle.getInt("fromActivity") == 3) {
					String g_privacy = contentData.getG_privacy();
					// The second character of g_privacy is a flag. A "1" means only the group
					// owner may forward into the group. A null g_privacy sets no such limit.
					if (g_privacy != null && g_privacy.length() > 1 && g_privacy.substring(1, 2).equals("1")) {
						// For example, a g_privacy of "01" blocks non-owners, who see a toast and
						// get no dialog. A one-character value such as "1" sets no limit because
						// only the second character is checked.
						if (!GroupsProvider.isGroupOwner(contentData.getG_owner_user_uid())) {
							WidgetUtils.showToast(context, R.string.This_group_banned_cannot_be_forwarded);
							return;
						}
					}
					// The dialog names the group, falling back to its id when the name is empty.
					new MaterialDialog.Builder(context)
							.title(R.string.forward_to_title)
							.content(MessageFormat.format(context.getString(R.string.forward_individual_confirm_message), TextUtils.isEmpty(contentData.getG_name()) ? contentData.getG_id() : contentData.getG_name()))
							.positiveText(R.string.general_yes)
							.negativeText(R.string.general_no)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// If a "list" of messages is present, each one is resent in
									// order. Otherwise a single message is rebuilt from the
									// bundle's own keys.
									ArrayList<ChatMsgEntity> chatMsgEntityList = bundle.getParcelableArrayList("list");
									if (chatMsgEntityList == null) {
										ChatMsgEntity entity = ChatMsgEntityHelper.getChatMsgEntity(bundle);
										GReSendHelper.reSend((Activity) context, entity, contentData.getG_id());
									} else {
										for (int i = 0; i < chatMsgEntityList.size(); i++) {
											// This local bundle hides the field and carries only
											// msgType and text, so each listed message is rebuilt
											// from those two values alone.
											Bundle bundle = new Bundle();
											bundle.putInt("msgType", chatMsgEntityList.get(i).getMsgType());
											bundle.putString("text", chatMsgEntityList.get(i).getText());
											ChatMsgEntity entity = ChatMsgEntityHelper.getChatMsgEntity(bundle);
											GReSendHelper.reSend((Activity) context, entity, contentData.getG_id());
										}
									}
									((Activity) context).finish();
								}
							})
							.show();
				}
			}
		}


	}

}
