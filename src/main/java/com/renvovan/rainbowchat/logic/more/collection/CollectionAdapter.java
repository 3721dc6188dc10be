/*
 * Binds collected messages to list rows. getItemViewLayoutId picks a layout from msg_type and
 * convert fills it, dispatching on the same type values. Image and short-video rows load
 * thumbnails through two AsyncBitmapLoader instances: one rooted at the sent-picture directory,
 * the other at the received short-video directory. Rows with JSON content (file, video, location)
 * leave their fields as the layout has them when parsing fails.
 */
package com.renvovan.rainbowchat.logic.more.collection;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseViewHolder;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welrilix.baselib.tools.DateFormatUtil;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.CollectionBean;
import com.renvovan.rainbowchat.bean.LocationBean;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;

import java.util.List;

public class CollectionAdapter extends BaseRecycleAdapter<CollectionBean> {


    /**
     * Thumbnail loader for image rows, caching under the sent-picture directory.
     */
    protected AsyncBitmapLoader asyncLoader = null;
    /**
     * Preview loader for short-video rows, caching under the received short-video directory.
     */
    protected AsyncBitmapLoader asyncLoaderForShortVideo = null;

    public CollectionAdapter(Context context, List<CollectionBean> datas) {
        super(context, datas);
        asyncLoader = new AsyncBitmapLoader(SendImageHelper.getSendPicSavedDirHasSlash(context));
        asyncLoaderForShortVideo = new AsyncBitmapLoader(ReceivedShortVideoHelper
                .getReceivedShortVideoSavedDirHasSlash());
    }

    @Override
    protected void convert(BaseViewHolder holder, CollectionBean data, int position) {
        // The raw add_time is set first so a recycled row never keeps an older item's time. It is
        // replaced by the formatted date only when non-empty.
        holder.setText(R.id.tv_time, data.getAdd_time());


        if (!TextUtils.isEmpty(data.getAdd_time()))
            holder.setText(R.id.tv_time, DateFormatUtil.timeStamp2Date(data.getAdd_time()));
        if (data.getMsg_type() == 0)
            holder.setText(R.id.tv_content, data.getMsg_content());
        else if (data.getMsg_type() == 1) {
            setMsg_ImageContent(holder, data);
        } else if (data.getMsg_type() == 2) {
            // Type 2 rows show the voice icon and a duration parsed from the file name in
            // msg_content, shown as e.g. 12''.
            holder.setImageResource(R.id.iv_content, R.drawable.chatting_voice_normal_l);
            if (data.getMsg_content() != null) {
                int duration_second = SendVoiceHelper.getDurationFromVoiceFileName(data.getMsg_content());
                holder.setText(R.id.tv_content, duration_second + "''");
            }
        } else if (data.getMsg_type() == 5) {
            // fileMeta stays null on malformed JSON, and then the file row's name, size and icon
            // are left untouched.
            FileMeta fileMeta = null;
            try {
                fileMeta = FileMeta.fromJSON(data.getMsg_content());
            } catch (JsonSyntaxException e) {
            }
            if (fileMeta != null) {
                String fileName = fileMeta.getFileName();
                String fileMD5 = fileMeta.getFileMd5();
                long fileLength = fileMeta.getFileLength();

                // 文件名
                holder.setText(R.id.tv_content, fileName);
                // 文件大小
                holder.setText(R.id.tv_chatcontent_filesize_forFile, CommonUtils.getConvenientFileSize(fileLength, 2));
                // 文件图标
                holder.setImageResource(R.id.tv_chatcontent_fileicon_forFile, SendFileHelper.getFileIconDrawableId(fileName));
            }
        } else if (data.getMsg_type() == 6) {
            setShortVideoContent(holder, data);
        } else if (data.getMsg_type() == 8) {
            // The icon is set before parsing, so it appears even when msg_content is not valid
            // location JSON. Address text is set only when non-empty.
            holder.setImageResource(R.id.iv_content, R.mipmap.ic_location);
            LocationBean location = null;
            try {
                location = new Gson().fromJson(data.getMsg_content(), LocationBean.class);
            } catch (JsonSyntaxException e) {
            }
            if (location != null) {
                if (!TextUtils.isEmpty(location.getAddress())) {
                    holder.setText(R.id.tv_content, location.getAddress());
                }
            }
        } else {
            holder.setText(R.id.tv_content, data.getMsg_content());
        }
    }

    private void setShortVideoContent(BaseViewHolder holder, CollectionBean data) {
        FileMeta fileMeta = null;
        try {
            fileMeta = FileMeta.fromJSON(data.getMsg_content());
        } catch (JsonSyntaxException e) {
        }
        if (fileMeta != null) {
            String fileNameOnLongServer = fileMeta.getFileName();
            String fileMD5 = fileMeta.getFileMd5();
            long fileRealLength = fileMeta.getFileLength();
            if (fileNameOnLongServer != null) {
                // The duration is parsed from the server file name with the same helper used for
                // voice file names.
                holder.setText(R.id.tv_chatcontent, SendVoiceHelper.getDurationFromVoiceFileName(fileNameOnLongServer) + "''");
            }
            // The thumbnail name is derived from the server file name. It serves both as the cache
            // file name and, with the MD5, as part of the download URL.
            String thumFileName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileNameOnLongServer);
            Bitmap bitmap = asyncLoaderForShortVideo.loadBitmap((ImageView) holder.getView(R.id.tv_chatcontent_previewimg_forShortVideo), ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(getmContext(), thumFileName, fileMD5)
                    , thumFileName,
                    new AsyncBitmapLoader.ImageCallBack() {
                        @Override
                        public void imageLoad(ImageView imageView, Bitmap bitmap) {
                            imageView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void imageLoadFaild(ImageView imageView) {
                            imageView.setImageResource(R.drawable.common_default_img_no_border_fail_120dp_3x);
                        }
                    });
            // A bitmap already returned is shown at once. On null the fail drawable is shown, and
            // the callback swaps in the loaded bitmap later.
            if (bitmap == null) {
                holder.setImageResource(R.id.tv_chatcontent_previewimg_forShortVideo, R
                        .drawable.common_default_img_no_border_fail_120dp_3x);
            } else {
                holder.setImageBitmap(R.id.tv_chatcontent_previewimg_forShortVideo, bitmap);
            }
        }
    }

    private void setMsg_ImageContent(BaseViewHolder holder, CollectionBean data) {
        // The thumbnail name is msg_content with a "th_" prefix, used for both the download URL
        // and the cache name; "a.jpg" becomes "th_a.jpg".
        Bitmap bitmap = asyncLoader.loadBitmap((ImageView) holder.getView(R.id.iv_content), SendImageHelper.getImageDownloadURL(getmContext(), "th_" + data.getMsg_content(), false)
                , "th_" + data.getMsg_content(),
                new AsyncBitmapLoader.ImageCallBack() {
                    @Override
                    public void imageLoad(ImageView imageView, Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void imageLoadFaild(ImageView imageView) {
                        imageView.setImageResource(R.drawable.chatting_send_pic_faild);
                    }
                }, 450, 450);
        // Shows a default picture while loading. The callback sets a separate failure picture if
        // loading fails.
        if (bitmap == null) {
            holder.setImageResource(R.id.iv_content, R.drawable.chatting_send_pic_defalt);
        } else {
            holder.setImageBitmap(R.id.iv_content, bitmap);
        }
    }


    @Override
    protected int getItemViewLayoutId(int position, CollectionBean item) {
        // Types 2 and 8 share the location layout. Unknown types fall back to the text layout,
        // which matches convert's final branch writing msg_content as text.
        if (item.getMsg_type() == 0)
            return R.layout.item_collection_text;
        else if (item.getMsg_type() == 1)
            return R.layout.item_collection_image;
        else if (item.getMsg_type() == 2)
            return R.layout.item_collection_location;
        else if (item.getMsg_type() == 5)
            return R.layout.item_collection_file;
        else if (item.getMsg_type() == 6)
            return R.layout.item_collection_video;
        else if (item.getMsg_type() == 8)
            return R.layout.item_collection_location;
        return R.layout.item_collection_text;
    }
}
