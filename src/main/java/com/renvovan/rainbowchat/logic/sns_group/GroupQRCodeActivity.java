/*
 * Shows a group's QR-code card: the group avatar, the group name and a QR bitmap built from the
 * group id and the local user's uid and nickname. The group comes from the launching intent in
 * initDataFromIntent. initViews reads it, so it needs that step to have run first. Save and share
 * both act on the bitmap built in initViews. No data is fetched from a server.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.tools.BitmapUtil;
import com.welrilix.baselib.tools.ShareToOtherApp;
import com.welrilix.baselib.tools.ToastUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.utils.BitmapUtils;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

public class GroupQRCodeActivity extends DataLoadableActivity implements View.OnClickListener {
    private ImageView mImageView;
    private TextView group_name;
    private String g_id;
    private GroupEntity groupInfo;

    private ImageView group_qr_image;
    private TextView share_image;
    private TextView save_image;
    private Bitmap bitmap;


    @Override
    protected void initViews() {
        this.customeTitleBarResId=R.id.group_qr_code;
        this.setContentView(R.layout.groupchat_qrcode);

        this.mImageView=(ImageView)findViewById(R.id.group_icon);
        group_name=(TextView)findViewById(R.id.group_name);
        group_qr_image=(ImageView)findViewById(R.id.group_qr_image);
        share_image=(TextView)findViewById(R.id.share_image);
        save_image=(TextView)findViewById(R.id.save_image);

        setTitle("群二维码名片");

        // 显示群头像
        String g_logo_url= GroupsActivity.getGroupAvatarDownloadURL(this,groupInfo.getG_id());

        Glide.with(this)
                .asBitmap()
                .load(g_logo_url)
                .skipMemoryCache(true)// 跳过内存缓存
                .diskCacheStrategy(DiskCacheStrategy.NONE)// 跳过硬盘缓存
                .into(mImageView);

        group_name.setText(groupInfo.getG_name());

        // Kept in a field because the save and share handlers reuse this bitmap rather than
        // rebuilding it.
        bitmap = BitmapUtils.gernerateGroupQRCodeBitmap(context, groupInfo.getG_id()
                , MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getUser_uid()
                , MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getNickname());

        group_qr_image.setImageBitmap(bitmap);

        share_image.setOnClickListener(this);
        save_image.setOnClickListener(this);

    }

    @Override
    protected void initDataFromIntent() {
        // The group entity is the first item of the parsed list. Its id is copied into g_id.
        ArrayList<Object> gidIntentData = IntentFactory.parseGroupInfoIntent(this.getIntent());
        groupInfo = (GroupEntity)gidIntentData.get(0);
        g_id=groupInfo.getG_id();
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.save_image://保存图片
                // The success toast is shown right after this call returns.
                BitmapUtil.getInstance().saveBitmapTwo(context,bitmap);
                ToastUtil.show(context,"保存成功");
                break;
            case R.id.share_image://分享到其他应用
                // The bitmap is written to a file first, and the returned path is passed to the
                // share call.
                String p= BitmapUtil.getInstance().saveBitmap(bitmap, "aa_business");
                ShareToOtherApp.shareMsg(context, "分享群名片", "我的群名片", "我的群名片", p);
                break;
        }


    }

    @Override
    protected DataFromServer queryData(String... params) {
        // Nothing to fetch: everything shown comes from the intent and local data, so
        // refreshToView is empty too.
        return null;
    }

    @Override
    protected void refreshToView(Object dataFromServer) {

    }
}
