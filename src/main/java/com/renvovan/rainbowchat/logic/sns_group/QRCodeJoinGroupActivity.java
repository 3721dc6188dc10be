/*
 * Shows a group reached through a scanned QR code and lets the local user join it.
 * initDataFromIntent parses the intent's JSON text for the group id, inviter uid and inviter
 * nickname, and builds a one-member list for the local user. initViews loads the avatar for that
 * gid, and queryData fetches the group info that refreshToView shows or rejects. Joining runs
 * QRCodeAsync. On a "1" result it marks membership, updates the local group table, writes a system
 * message, broadcasts an avatar reset, opens the chat and finishes.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.tools.ToastUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描二维码后的响应
 *
 */
public class QRCodeJoinGroupActivity extends DataLoadableActivity implements View.OnClickListener {
    private ImageView group_icon;
    private TextView group_name;
    private TextView is_in_group;
    private Button join_group;

    private String gid;
    private String invite_uid;
    private String nickname;
    private UserElementEntity localUserInfo;
    /**
     * One inner list [gid, local uid, local nickname], sent to the server as the members joining.
     */
    private ArrayList<ArrayList> items;

    /**
     * Null until refreshToView parses a group; the join success path skips all local updates while
     * it is null.
     */
    private GroupEntity groupInfo = null;

    @Override
    protected DataFromServer queryData(String... params) {
        DataFromServer dataFromServer = new DataFromServer();
        // Looks the group up by gid together with the local user's uid, which lets the reply say
        // whether the user is already a member.
        dataFromServer = HttpRestHelper.submitGetGroupInfoToServer(gid, localUserInfo.getUser_uid());
        return dataFromServer;
    }

    @Override
    protected void refreshToView(Object returnedValue) {
        if (returnedValue != null) {
            // The returned value is treated as a JSON string; a null parse means the group was not
            // found.
            groupInfo = HttpRestHelper.parseGetGroupInfoFromServer((String) returnedValue);
            if (groupInfo == null) {
                ToastUtil.show(context, "该群不存在");
                return;
            }

            group_name.setText(groupInfo.getG_name());
            // An existing member gets a notice and no join button.
            if (groupInfo.myselfIsInGroup()) {
                is_in_group.setText("该成员已在此群中");
                join_group.setVisibility(View.GONE);
            }
        } else {
            ToastUtil.show(context, "该群不存在");
        }
    }

    @Override
    protected void initViews() {
        this.customeTitleBarResId = R.id.group_join;
        setContentView(R.layout.activity_join_group);
        setTitle("群二维码名片");

        group_icon = findViewById(R.id.group_icon);
        group_name = findViewById(R.id.group_name);
        is_in_group = findViewById(R.id.is_in_group);
        join_group = findViewById(R.id.join_group);

        // Uses gid from initDataFromIntent. Glide skips both memory and disk cache, so each visit
        // loads the current avatar.
        String groupAvatarDownloadURL = GroupsActivity.getGroupAvatarDownloadURL(this, gid);
        Glide.with(this)
                .asBitmap()
                .load(groupAvatarDownloadURL)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(group_icon);

        join_group.setOnClickListener(this);
    }

    @Override
    protected void initDataFromIntent() {
        // The first element carries JSON text with keys gid, uid and nickname.
        String url = (String) IntentFactory.parseJoinGroupInfoIntent(getIntent()).get(0);
        Log.d("JoinGroupActivity", url);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // opt yields null for a missing key, which the casts pass through as null.
        gid    = (String) jsonObject.opt("gid");
        invite_uid   = (String) jsonObject.opt("uid");
        nickname = (String) jsonObject.opt("nickname");
        localUserInfo = MyApplication.getInstance((Activity) context).getIMClientManager().getLocalUserInfo();
        String uid  = localUserInfo.getUser_uid();
        String niceName = localUserInfo.getNickname();

        items = new ArrayList<>();
        ArrayList item = new ArrayList();
        item.add(gid);
        item.add(uid);
        item.add(niceName);
        items.add(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.join_group:
                QRCodeAsync task = new QRCodeAsync(context);
                // Argument order must match the indexes read in doInBackground: inviter uid,
                // inviter nickname, gid, members, then enter type "1".
                task.execute(invite_uid, nickname, gid, items, "1");
                break;
        }
    }

    public class QRCodeAsync extends DataLoadingAsyncTask<Object, Integer, DataFromServer> {

        public QRCodeAsync(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecuteImpl(Object returnedData) {

                Log.d("QRCodeAsync", returnedData.toString());
                // 加群成功
                if (returnedData.toString().equals("1")) {
                    if (QRCodeJoinGroupActivity.this.groupInfo != null) {
                        QRCodeJoinGroupActivity.this.groupInfo.setImIsInGroup("1"); // 标记“我”已在群中
                        // 把群信息同步到本地群表
                        MyApplication.getInstance(context).getIMClientManager()
                                .getGroupsProvider().updateGroup(QRCodeJoinGroupActivity.this.groupInfo);

                        // 写本地通知消息
                        GChatDataHelper.addSystemInfoData(context
                                , QRCodeJoinGroupActivity.this.groupInfo.getG_id(), QRCodeJoinGroupActivity.this.groupInfo.getG_name(), "‘我’ 加入该群", 0L, false, false);

                        // 发送广播，通知其它界面重置该群的头像缓存
                        BroadcastToolKits.resetGroupAvatarCache_SEND(QRCodeJoinGroupActivity.this, QRCodeJoinGroupActivity.this.groupInfo.getG_id());

                        // Runs after the local table, system message and broadcast are updated, so
                        // the chat opens with the group already stored.
                        startActivity(IntentFactory.createGroupChatIntent(context
                                , QRCodeJoinGroupActivity.this.groupInfo.getG_id(), QRCodeJoinGroupActivity.this.groupInfo.getG_name()));
                    }

                    ((Activity) context).finish();

                }
        }

        @Override
        protected DataFromServer doInBackground(Object... params) {
            // Parameters are positional and must follow the order passed to execute in onClick.
            String invite_uid = (String) params[0];
            String invite_nickname = (String) params[1];
            String gid = (String) params[2];
            ArrayList members = (ArrayList) params[3];
            String enter_type = (String) params[4];

            Log.d("QRcodeGroupAsync", "invite_uid:" + invite_uid + ",invite_nickname:" + invite_nickname + ",gid:" + gid + ",members:" + members + ",enter_type:" + enter_type);

            return HttpRestHelper.submitInviteQRcodeToGroupToServer(invite_uid, invite_nickname, gid, members, enter_type);

        }
    }
}
