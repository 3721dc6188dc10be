/*
 * Binds each blacklisted user to an item_blacklist row, showing the nickname and an avatar.
 * Avatars come through an AsyncBitmapLoader that works under the local avatar directory and
 * downloads from the user's avatar URL.
 */
package com.renvovan.rainbowchat.logic.safety;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseViewHolder;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;

import java.util.List;

public class BlacklistAdapter extends BaseRecycleAdapter<UserElementEntity> {

    private AsyncBitmapLoader asyncLoader ;

    BlacklistAdapter(Context context, List<UserElementEntity> mDatas) {
        super(context, mDatas);
        // The directory path gets a trailing "/" so that file names can be appended to it.
        asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context) + "/");
    }

    @Override
    protected void convert(BaseViewHolder holder, UserElementEntity item, int position)
    {
        // A null item is removed from the backing list at that position, and the row is left
        // unbound.
        if(item==null)
        {
            mData.remove(position);
            return;
        }

        holder.setText(R.id.tv_blacklist,item.getNickname());

        ImageView iv_blacklist = (ImageView) holder.getView(R.id.iv_blacklist);

        // The avatar is only loaded when the user has an avatar file name; otherwise no image is
        // set on this row.
        if(!CommonUtils.isStringEmpty(item.getUserAvatarFileName(), true))
        {
            // The returned bitmap is shown at once, with the default avatar when it is null. The
            // callback later sets the downloaded image and redraws the whole list.
            Bitmap bm = asyncLoader.loadBitmap(iv_blacklist//传入该view后只容许该view刷新异步加载的图片
                    , AvatarHelper.getUserAvatarDownloadURL(getmContext(), item.getUser_uid())
                    , item.getUserAvatarFileName(), new AsyncBitmapLoader.ImageCallBack() {

                        @Override
                        public void imageLoad(ImageView imageView, Bitmap bitmap)
                        {
                            imageView.setImageBitmap(bitmap);
                            notifyDataSetChanged();
                        }
                    }
                    ,197
                    ,197
            );
            if (bm == null)
                iv_blacklist.setImageResource(R.drawable.default_avatar_yuan_50_3x);
            else
                iv_blacklist.setImageBitmap(bm);
        }


    }

    @Override
    protected int getItemViewLayoutId(int position, UserElementEntity item) {
        return R.layout.item_blacklist;
    }
}
