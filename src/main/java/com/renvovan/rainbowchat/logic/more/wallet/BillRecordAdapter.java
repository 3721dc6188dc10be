/*
 * Fills one adapter_redpacket_item row for each RedPacketRecondBean: avatar, receiver nickname,
 * receive time, amount and a best-luck hint. Avatars come through an AsyncBitmapLoader rooted in
 * the user avatar directory. A bitmap returned by the load call is set at once; one delivered
 * through the callback is set and then followed by a rebind of all rows.
 */
package com.renvovan.rainbowchat.logic.more.wallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseViewHolder;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.epc.common.util.CommonUtils;
import com.welrilix.baselib.BaseLibCache;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.RedPacketRecondBean;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;

import java.util.List;

public class BillRecordAdapter extends BaseRecycleAdapter<RedPacketRecondBean> {

    private AsyncBitmapLoader asyncLoader = null;

    public BillRecordAdapter(Context context, List<RedPacketRecondBean> dataList) {
        super(context, dataList);

        asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(
                context) + "/");
    }

    @Override
    protected void convert(BaseViewHolder holder, RedPacketRecondBean item, int position) {
        // 头像
        setAvatar(BaseLibCache.getContext(),
                (ImageView) holder.getView(R.id.iv_avatarView),
                item.getObtain_user_uid(),
                item.getObtain_user_head());
        // 红包领取人
        holder.setText(R.id.tv_name, item.getObtain_user_nickname());
        // 红包领取时间
        holder.setText(R.id.tv_time, item.getObtain_time());
        // 领取金额
        holder.setText(R.id.tv_money, item.getObtain_amount());
        // 是否是最佳手气
        if(item.isMax()){
            // Visibility is set in both branches because row views are reused, so a hint shown for
            // one item would otherwise stay on the next.
            holder.setVisible(R.id.tv_money_hint, true);
        }else{
            holder.setVisible(R.id.tv_money_hint, false);
        }
    }

    @Override
    protected int getItemViewLayoutId(int viewType, RedPacketRecondBean item) {
        return R.layout.adapter_redpacket_item;
    }

    private void setAvatar(final Context context,
                           final ImageView userAvatarView,
                           String userId, String userName) {

        // The value passed as userName is the item's head field; when CommonUtils reports it
        // empty, no load starts and the view keeps its current image.
        if (!CommonUtils.isStringEmpty(userName, true)) {
            Bitmap userAvatar = asyncLoader.loadBitmap(userAvatarView,
                    AvatarHelper.getUserAvatarDownloadURL(context, userId),
                    userName, new AsyncBitmapLoader.ImageCallBack() {
                        @Override
                        public void imageLoad(ImageView imageView, Bitmap bitmap) {
                            imageView.setImageBitmap(bitmap);
                            // Rebinds every row after each avatar arrives.
                            notifyDataSetChanged();
                        }
                    }, 90, 90);
            if (userAvatar != null)
                userAvatarView.setImageBitmap(userAvatar);
        }
    }
}
