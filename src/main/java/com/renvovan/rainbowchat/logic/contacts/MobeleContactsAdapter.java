/*
 * Binds device phone contacts into list rows showing name, number, a letter header and an invite
 * button that opens the SMS app with a prefilled message. convert asks getPositionForSection for
 * the first index carrying the row's letter to decide whether to show the header. Rows sharing a
 * letter therefore sit under one header only when the data is sorted by sortLetters, as the
 * contacts activity does before notifying. An AsyncBitmapLoader for avatars is built in the
 * constructor.
 */
package com.renvovan.rainbowchat.logic.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseViewHolder;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.PhoneBean;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;

import java.util.List;
import java.util.Locale;

public class MobeleContactsAdapter extends BaseRecycleAdapter<PhoneBean> {
    /**
     * Created once per adapter, rooted at the avatar save directory with a trailing slash
     * appended.
     */
    private AsyncBitmapLoader asyncLoader = null;

    public MobeleContactsAdapter(Context context, List<PhoneBean> moneyList) {
        super(context, moneyList);

        asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context) + "/");
    }

    @Override
    protected void convert(BaseViewHolder holder, PhoneBean item, int position) {
        // Only the first row with a given letter shows the header. Example with sorted letters A,
        // A, B: position 0 finds A at 0 and shows "A"; position 1 also finds A at 0 and hides it;
        // position 2 finds B at 2 and shows "B". A -1 result never equals a position, so the
        // header stays hidden. sortLetters must be non-empty because of charAt(0).
        if (position == getPositionForSection(item.sortLetters.charAt(0))) {
            holder.setVisible(R.id.tv_top_hint, true);
            holder.setText(R.id.tv_top_hint, item.sortLetters);
        } else {
            holder.setVisible(R.id.tv_top_hint, false);
        }
        holder.setText(R.id.tv_name, item.getName());
        holder.setText(R.id.tv_phone, item.getMobile());
        holder.setOnClickListener(R.id.tv_invite, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //使用第三方将手机号、短信内容传过去,调用短信界面。
                String str = "我邀请您下载Orange交友软件，官方下载地址http://app.example";
                // Runs at click time with the item captured when the row was bound, so the
                // recipient is that row's mobile number.
                sendSMS(item.getMobile(), str);
            }
        });
    }

    /**
     * A linear scan returns the first index whose sortLetters, upper-cased with the Chinese
     * locale, starts with section. '*' returns 0 at once, and no match gives -1. Every bind
     * repeats this scan, so its cost grows with the list size.
     */
    public  int getPositionForSection(int section) {
        int distance;
        if(section!='*'){
            for (int i = 0; i < getItemCount(); i++) {

                if (mData.get(i).sortLetters.toUpperCase(Locale.CHINESE).charAt(0) == section) {
                    distance=i;
                    return distance;
                }
            }
        }else{
            return 0;
        }
        return   -1  ;
    }
    private void sendSMS(String phoneNumber, String message) {
        // ACTION_SENDTO with a smsto: URI addresses the messaging app to this number, and the
        // sms_body extra prefills the text; the user still sends it.
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", message);
        getmContext().startActivity(intent);
    }

    private void setAvatar(Context context, ImageView imageView, String userUid, String imageName) {
        // Only a non-empty file name starts a load. A non-null return is shown at once; otherwise
        // the callback sets the bitmap when it arrives, and notifyDataSetChanged rebinds every
        // row.
        if (!CommonUtils.isStringEmpty(imageName,true)) {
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
        }
    }


    @Override
    protected int getItemViewLayoutId(int viewType, PhoneBean item) {
        return R.layout.adapter_mobilecontact_item;
    }
}
