/*
 * Binds red packet claim records into rows of `adapter_redpacket_item`, showing avatar, nickname,
 * claim time and amount. The extra hint shows only on the record flagged as the largest share.
 * Avatars are fetched by `AsyncBitmapLoader` into the user avatar folder. When a download finishes
 * late, the callback sets the image and refreshes the whole list.
 */
package com.renvovan.rainbowchat.logic.redpacket;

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

public class RedPacketAdapter extends BaseRecycleAdapter<RedPacketRecondBean> {

    private AsyncBitmapLoader asyncLoader = null;

    public RedPacketAdapter(Context context, List<RedPacketRecondBean> mDatas) {
        super(context, mDatas);
        // The loader's cache folder is the avatar save folder plus a trailing "/".
        asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context) + "/");
    }

    @Override
    protected void convert(BaseViewHolder holder, RedPacketRecondBean data, int position) {
        // Passes the `BaseLibCache` context, not the adapter's own, to build the avatar URL.
        setAvatar(BaseLibCache.getContext(), (ImageView) holder.getView(R.id.iv_avatarView), data.getObtain_user_uid(), data.getObtain_user_head());
        holder.setText(R.id.tv_name, data.getObtain_user_nickname());
        holder.setText(R.id.tv_time, data.getObtain_time());
        holder.setText(R.id.tv_money, data.getObtain_amount());
        if (data.isMax()) {
            holder.setVisible(R.id.tv_money_hint, true);
        } else {
            holder.setVisible(R.id.tv_money_hint, false);
        }
    }

    private void setAvatar(Context context, ImageView headView, String user_uid, String user_head) {
        // Rows with an empty head value get no image set here.
        if (!CommonUtils.isStringEmpty(user_head, true)) {
            // Requests a 90×90 bitmap. A non-null return is applied straight away; otherwise the
            // callback applies it later.
            Bitmap bm = asyncLoader.loadBitmap(headView, AvatarHelper.getUserAvatarDownloadURL(context, user_uid), user_head, new AsyncBitmapLoader.ImageCallBack() {
                @Override
                public void imageLoad(ImageView imageView, Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                    // Rebinds every row once a late bitmap arrives.
                    notifyDataSetChanged();

                }
            }, 90, 90);
            if (bm != null)
                headView.setImageBitmap(bm);
        }
    }

    @Override
    protected int getItemViewLayoutId(int position, RedPacketRecondBean item) {
        return R.layout.adapter_redpacket_item;
    }

}
