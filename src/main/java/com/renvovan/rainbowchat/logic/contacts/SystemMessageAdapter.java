/*
 * Binds each UserElementEntity to a request row: avatar, nickname, a time label built from ex10,
 * message text from ex1, and a status label chosen from ex11. The agree and reject views are
 * hidden in every branch, so each row shows only the status text. All rows load avatars through
 * one AsyncBitmapLoader, whose callback refreshes the whole adapter when a bitmap arrives.
 */
package com.renvovan.rainbowchat.logic.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseViewHolder;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.epc.common.util.CommonUtils;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.tools.DateFormatUtil;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;

import java.util.List;

public class SystemMessageAdapter extends BaseRecycleAdapter<UserElementEntity> {
    private AsyncBitmapLoader asyncLoader = null;

    public SystemMessageAdapter(Context context, List<UserElementEntity> moneyList) {
        super(context, moneyList);
        // Rooted at the avatar save directory with a trailing slash appended.
        asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context) + "/");
    }

    @Override
    protected void convert(BaseViewHolder holder, UserElementEntity data, int position) {
        // BaseLibCache's context, not the adapter's, is used to build the download URL.
        setAvatar(BaseLibCache.getContext(), (ImageView) holder.getView(R.id.iv_avatarView), data.getUser_uid(), data.getUserAvatarFileName());
        holder.setText(R.id.from_account_text, data.getNickname());
        holder.setText(R.id.notification_time, DateFormatUtil.timeStamp2Day(data.getEx10()));
        // When ex1 is empty the old text is cleared, so a recycled view does not keep the previous
        // row's content.
        if (!TextUtils.isEmpty(data.getEx1())) {
            holder.setText(R.id.content_text, data.getEx1());
        } else {
            holder.setText(R.id.content_text, "");
        }

        // ex11 codes: "1" shows agreed, "2" rejected and "3" expired. Any other value shows "已处理"
        // (processed). The list screen's onActivityResult writes this field from the returned
        // state.
        if (data.getEx11().equals("0")) {//未处理
            holder.setVisible(R.id.operator_result, true);
            holder.setText(R.id.operator_result, "待处理");
            holder.setVisible(R.id.agree, false);
            holder.setVisible(R.id.reject, false);
        } else if (data.getEx11().equals("1")) {
            holder.setVisible(R.id.operator_result, true);
            holder.setText(R.id.operator_result, "已同意");
            holder.setVisible(R.id.agree, false);
            holder.setVisible(R.id.reject, false);
        } else if (data.getEx11().equals("2")) {
            holder.setVisible(R.id.operator_result, true);
            holder.setText(R.id.operator_result, "已拒绝");
            holder.setVisible(R.id.agree, false);
            holder.setVisible(R.id.reject, false);
        } else if (data.getEx11().equals("3")) {//过期
            holder.setVisible(R.id.operator_result, true);
            holder.setText(R.id.operator_result, "已过期");
            holder.setVisible(R.id.agree, false);
            holder.setVisible(R.id.reject, false);
        } else {
            holder.setVisible(R.id.operator_result, true);
            holder.setText(R.id.operator_result, "已处理");
            holder.setVisible(R.id.agree, false);
            holder.setVisible(R.id.reject, false);
        }
    }

    private void setAvatar(Context context, ImageView imageView, String userUid, String imageName) {
        // A non-empty file name starts a load. A non-null return is shown at once; otherwise the
        // callback sets the bitmap later, and notifyDataSetChanged rebinds all rows.
        if (!CommonUtils.isStringEmpty(imageName, true)) {
            Bitmap avatarBm = asyncLoader.loadBitmap(
                    imageView
                    , AvatarHelper.getUserAvatarDownloadURL(context, userUid)
                    , imageName
                    , new AsyncBitmapLoader.ImageCallBack() {
                        @Override
                        public void imageLoad(ImageView imageView, Bitmap bitmap) {
                            imageView.setImageBitmap(bitmap);
                            notifyDataSetChanged();
                        }
                    }
                    , 90, 90);
            if (avatarBm != null)
                imageView.setImageBitmap(avatarBm);
        } else {
            // Clearing the image keeps a recycled view from showing the previous row's avatar when
            // this entry has none.
            imageView.setImageBitmap(null);
        }
    }

    @Override
    protected int getItemViewLayoutId(int viewType, UserElementEntity item) {
        return R.layout.item_system_msg_request_friend;
    }
}
