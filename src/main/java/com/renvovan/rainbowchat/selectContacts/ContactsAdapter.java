/*
 * Shows friends in a list with their display name and avatar, and acts on a tap according to the
 * caller's Bundle. getView recycles row views: a ContentOnClickListener is created only with a new
 * view, stored as the content layout's tag, and rebound to the current row's data on every call. A
 * tap either returns the friend to the calling Activity or, after a confirmation dialog, builds
 * each message with ChatMsgEntityHelper and passes it to ReSendHelper.reSend with the friend's
 * uid. The Context passed in must be an Activity, since the click paths cast it.
 */
package com.renvovan.rainbowchat.selectContacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ReSendHelper;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 好友列表的适配器（与群列表的 {@link GroupsAdapter} 对应）。
 * <p>
 * 点击一个好友时，按 bundle 中的 fromActivity 处理：1 把所选好友（nickname、user_uid、userAvatarFileName）
 * 作为结果返回给调用界面；2 确认后把 bundle 中的消息（一条，或 "list" 中的多条）转发给该好友。
 */
public class ContactsAdapter extends AListAdapter2<UserElementEntity> {
    /**
     * Avatars are cached under the user avatar directory.
     */
    private AsyncBitmapLoader asyncLoader = null;
    /**
     * Shared by every row's click listener and read only when a row is tapped.
     */
    private Bundle bundle;

    public ContactsAdapter(Context context, Bundle bundle) {
        super(context, R.layout.model_contacts_list_item);
        this.bundle = bundle;
        asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(context));
    }

    /**
     * 好友在列表中显示的名字：有备注时用备注，否则用昵称。
     */
    private static String getShowName(UserElementEntity data) {
        return TextUtils.isEmpty(data.getEx12()) ? data.getNickname() : data.getEx12();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean recreateView = convertView == null;
        UserElementEntity data = listData.get(position);

        if (recreateView) {
            // Inflated without a parent; the view comes back later as convertView for other
            // positions.
            convertView = layoutInflater.inflate(itemResId, null);
        }

        ViewGroup contentLayout = (ViewGroup) convertView.findViewById(R.id.model_contacts_list_item_contentLL);
        TextView nameView = (TextView) convertView.findViewById(R.id.model_contacts_list_item_nameView);
        ImageView avatarView = (ImageView) convertView.findViewById(R.id.model_contacts_list_item_avatarView);

        if (recreateView) {
            // The listener is attached once per inflated view and found again through the tag, so
            // recycling never stacks listeners; its data is replaced for each position before
            // returning.
            ContentOnClickListener cl = new ContentOnClickListener();
            contentLayout.setOnClickListener(cl);
            contentLayout.setTag(cl);
        }

        nameView.setText(getShowName(data));

        // 先显示默认头像，有头像文件时再异步加载
        avatarView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
        // Resetting to the default matters for recycled rows, which would otherwise keep the
        // previous friend's avatar; rows with no uid or avatar file name keep the default.
        if (data.getUser_uid() != null && !TextUtils.isEmpty(data.getUserAvatarFileName())) {
            // A non-null return is shown immediately; otherwise the callback sets the image later
            // and calls notifyDataSetChanged to redraw the list.
            Bitmap bitmap = asyncLoader.loadBitmap(avatarView, AvatarHelper.getUserAvatarDownloadURL(context, data.getUser_uid())
                    , data.getUserAvatarFileName(), new AsyncBitmapLoader.ImageCallBack() {
                        @Override
                        public void imageLoad(ImageView imageView, Bitmap bitmap) {
                            imageView.setImageBitmap(bitmap);
                            notifyDataSetChanged();
                        }
                    }, null, 80, 80, true);
            if (bitmap != null)
                avatarView.setImageBitmap(bitmap);
        }

        ((ContentOnClickListener) contentLayout.getTag()).setContentData(data);
        // The listener was rebound to this row's data just before returning, which keeps taps
        // pointing at the right friend after recycling.
        return convertView;
    }

    /**
     * 点击好友：选择模式（1）返回所选好友，转发模式（2）确认后转发消息。
     */
    private class ContentOnClickListener implements View.OnClickListener {
        private UserElementEntity contentData = null;

        public void setContentData(UserElementEntity contentData) {
            this.contentData = contentData;
        }

        @Override
        public void onClick(View v) {
            // A tap before data is bound, or with no Bundle, does nothing.
            if (contentData == null || bundle == null)
                return;

            // A missing fromActivity reads as 0, which matches neither branch, so the tap is
            // ignored.
            int fromActivity = bundle.getInt("fromActivity");
            if (fromActivity == 1) {
                // The result Intent carries the nickname, not the remark shown in the row.
                Intent intent = new Intent();
                intent.putExtra("nickname", contentData.getNickname());
                intent.putExtra("user_uid", contentData.getUser_uid());
                intent.putExtra("userAvatarFileName", contentData.getUserAvatarFileName());
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                ((Activity) context).finish();
            } else if (fromActivity == 2) {
                // The confirmation names the friend by remark when one exists, via getShowName.
                new MaterialDialog.Builder(context)
                        .title(R.string.forward_to_title)
                        .content(MessageFormat.format(context.getString(R.string.forward_individual_confirm_message), getShowName(contentData)))
                        .positiveText(R.string.general_yes)
                        .negativeText(R.string.general_no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            // After all messages are handed to ReSendHelper, the Activity finishes
                            // and the user returns to the caller.
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // 多条消息在 "list" 中，否则 bundle 本身就是一条消息
                                ArrayList<ChatMsgEntity> chatMsgEntityList = bundle.getParcelableArrayList("list");
                                if (chatMsgEntityList == null) {
                                    ReSendHelper.reSend((Activity) context, ChatMsgEntityHelper.getChatMsgEntity(bundle), contentData.getUser_uid());
                                } else {
                                    for (ChatMsgEntity item : chatMsgEntityList) {
                                        // Each listed message is copied into a fresh Bundle
                                        // holding only msgType and text, so it goes through the
                                        // same type conversion as a single message and is sent
                                        // separately in list order.
                                        Bundle itemBundle = new Bundle();
                                        itemBundle.putInt("msgType", item.getMsgType());
                                        itemBundle.putString("text", item.getText());
                                        ReSendHelper.reSend((Activity) context, ChatMsgEntityHelper.getChatMsgEntity(itemBundle), contentData.getUser_uid());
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
