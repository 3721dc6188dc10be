/*
 * Binds chat-history messages to RecyclerView rows for the history screen. convert caches each
 * row's child views in a ChatDataHelper.ViewHolder stored as the view tag. It shows a date header
 * only on the first row of each date group, and fills sender, time and avatar for one set of
 * message types. Content drawing goes to ChatDataHelper with one of two bitmap loaders, and a
 * second set of types gets a square tile and an optional selection checkbox backed by a checked
 * list. Click handlers open images, files and short videos from a local copy when present and from
 * a download URL otherwise.
 */
package com.renvovan.rainbowchat.logic.chat_history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.IntentFactory;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseViewHolder;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.ReceivedFileHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 聊天界面，聊天历史消息列表的适配器。
 */
public abstract class ChatHistoryAdapter extends BaseRecycleAdapter<ChatMsgEntity> {
    private static final String TAG = ChatHistoryAdapter.class.getSimpleName();

    /**
     * Passed unchanged to SendImageHelper.getImageDownloadURL when a tapped image has no local
     * copy; nothing in this class changes it.
     */
    private boolean needDump = true; // 获取图片下载地址时是否需要dump

    protected Context context = null;

    /**
     * Static, so each new adapter overwrites the value every instance sees;
     * setupHeadIconForGetView reads it to decide whether to load the friend's avatar.
     */
    public static String friendUID;

    /**
     * The two loaders have different cache roots: this one the sent-image directory, the next one
     * the received short-video directory. convert picks the second only for types 16 and 15.
     */
    protected AsyncBitmapLoader asyncLoader = null;
    protected AsyncBitmapLoader asyncLoaderForShortVideo = null;

    /**
     * Set by setShowCheckbox and read by setupCheckItem on each bind, so a change shows only once
     * rows are rebound.
     */
    private boolean showCheckbox = false;

    /**
     * Raw list of selected entities; it stays null until setShowCheckbox(true) is first called,
     * and getCheckList hands it out as is.
     */
    private ArrayList mCheckList;

    // 日期分组 -> 该分组第一条消息的位置
    private HashMap<String, String> timeSelectionMap = null;

    /**
     * Stores the UID in the static field and builds both bitmap loaders from their save
     * directories.
     */
    public ChatHistoryAdapter(Context context, List<ChatMsgEntity> datas, String friendUID) {
        super(context, datas);

        this.context = context;
        ChatHistoryAdapter.friendUID = friendUID;
        this.asyncLoader = new AsyncBitmapLoader(SendImageHelper.getSendPicSavedDirHasSlash(this.context));
        this.asyncLoaderForShortVideo = new AsyncBitmapLoader(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash());
        this.timeSelectionMap = new HashMap<>();
    }

    @Override
    protected void convert(BaseViewHolder helper, ChatMsgEntity item, int position) {
        final int msgType = item.getMsgType();
        ChatDataHelper.ViewHolder holder = null;
        View view = helper.itemView;
        // A recycled view keeps its holder in the tag, so the findViewById lookups and listener
        // setup run only on the view's first bind.
        if (view.getTag() == null) {
            holder = new ChatDataHelper.ViewHolder();

            holder.tvTimeSelection = (TextView) view.findViewById((R.id.tv_time_section));
            holder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.tvContentMainLayout = (ViewGroup) view.findViewById(R.id.tv_chatcontent_main_layout);
            holder.tvContent = view.findViewById(R.id.tv_chatcontent);
            holder.tvUserHead = (ImageView) view.findViewById(R.id.iv_userhead);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);

            holder.tv_chatcontent_fileicon_forFile = (ImageView) view.findViewById(R.id.tv_chatcontent_fileicon_forFile);
            holder.tv_chatcontent_filesize_forFile = (TextView) view.findViewById(R.id.tv_chatcontent_filesize_forFile);

            holder.tv_chatcontent_previewimg_forShorVideo = (ImageView) view.findViewById(R.id.tv_chatcontent_previewimg_forShortVideo);

            holder.tv_redpacket_get_hint = (TextView) view.findViewById(R.id.tv_redpacket_get_hint);
            holder.iv_redpacket = (ImageView) view.findViewById(R.id.iv_redpacket);

            // 只有这几类消息带有可勾选的复选框
            if (msgType == 5 ||
                    msgType == 4 ||
                    msgType == 16 ||
                    msgType == 15)
            {
                // The selection box and its click listener are wired only if the view is first
                // built for one of these types.
                holder.checkBox = view.findViewById(R.id.select);
                helper.setOnClickListener(R.id.select, new OnItemChildClickListener());
            }
            // Taps on the content area of every type go through OnItemChildClickListener.
            helper.setOnClickListener(R.id.tv_chatcontent_main_layout, new OnItemChildClickListener());

            view.setTag(holder);
        } else {
            holder = (ChatDataHelper.ViewHolder) view.getTag();
        }

        // Types 2, 0, 13, 12, 18 and 17 get the date header, send time, name and avatar; other
        // types leave those views untouched here.
        if (msgType == 2 ||
                msgType == 0 ||
                msgType == 13 ||
                msgType == 12 ||
                msgType == 18 ||
                msgType == 17) {
            // Decides from timeSelectionMap whether this row carries its date group's header.
            setTimeSelection(holder, position, item);
            holder.tvSendTime.setText(item.getDateHuman());
            holder.tvUserName.setText(item.getName());
            // 显示消息发送者的头像
            setupHeadIconForGetView(item, holder.tvUserHead);
        }

        // 刷新聊天消息
        boolean useSimpleLoader = item.getMsgType() == 16
                || item.getMsgType() == 15;
        // useSimpleLoader picks the short-video loader for types 16 and 15, so their previews
        // resolve against the received short-video directory; every other type uses the sent-image
        // loader.
        ChatDataHelper.setChatMessageRecycleViewItemContentValue(this.context, this,
                holder, item.getText(), item.getMsgType(),
                useSimpleLoader ? this.asyncLoaderForShortVideo : this.asyncLoader);

        if (msgType == 5 ||
                msgType == 4 ||
                msgType == 16 ||
                msgType == 15) {
            // Types 5, 4, 16 and 15 get their checkbox state and a square content tile.
            setupCheckItem(holder, item);
            setTvContentMainLayout(holder);
        }
    }

    /**
     * Rebuilds the date-to-first-position map from the full list before binding, so each header
     * lands on its group's earliest index, not on whichever row binds first. Example: date keys A,
     * A, B give A→0 and B→2.
     */
    public void setTimeSelectionMap(ArrayList<ChatMsgEntity> list) {
        this.timeSelectionMap.clear();
        for (int i = 0; i < list.size(); i++) {
            ChatMsgEntity entity = list.get(i);
            setTimeSelection(i, entity);
        }
    }

    /**
     * Records only the first position seen for each date key; later entries with the same key are
     * ignored.
     */
    private void setTimeSelection(int position, ChatMsgEntity entity) {
        if (timeSelectionMap.get(entity.getDateSelection()) == null) {
            Log.d(TAG, "firstPosition-1-:" + position);
            timeSelectionMap.put(entity.getDateSelection(), String.valueOf(position));
        }
    }

    /**
     * An unseen date makes this row the group's first and shows the header. Otherwise the header
     * shows only if this position equals the stored one. Example: with B→2 stored, row 2 shows "B"
     * and row 3 hides it with GONE, so it takes no space.
     */
    private void setTimeSelection(ChatDataHelper.ViewHolder holder, int position, ChatMsgEntity entity) {
        Log.d(TAG, "position:" + position + ",entity.getDateSelection():" + entity.getDateSelection());
        if (timeSelectionMap.get(entity.getDateSelection()) == null) {
            Log.d(TAG, "timeSelectionMap.get(entity.getDateSelection()) == null");
            timeSelectionMap.put(entity.getDateSelection(), String.valueOf(position));
            holder.tvTimeSelection.setText(entity.getDateSelection());
            holder.tvTimeSelection.setVisibility(View.VISIBLE);
        } else {
            // Positions are stored as decimal strings and parsed back here.
            int firstPosition = Integer.parseInt(timeSelectionMap.get(entity.getDateSelection()));
            Log.d(TAG, "firstPosition:" + firstPosition);
            if (firstPosition == position) {
                holder.tvTimeSelection.setText(entity.getDateSelection());
                holder.tvTimeSelection.setVisibility(View.VISIBLE);
            } else {
                holder.tvTimeSelection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both sides are a quarter of the screen width, giving a square tile; on a 1080-pixel-wide
     * screen that is 270 by 270.
     */
    private void setTvContentMainLayout(ChatDataHelper.ViewHolder holder) {
        ViewGroup.LayoutParams params = holder.tvContentMainLayout.getLayoutParams();
        int width = context.getResources().getDisplayMetrics().widthPixels / 4;
        int height = context.getResources().getDisplayMetrics().widthPixels / 4;
        params.width = width;
        params.height = height;
    }

    /**
     * The checked state follows membership in mCheckList, which List.contains tests with
     * ChatMsgEntity.equals; hidden boxes use GONE.
     */
    private void setupCheckItem(ChatDataHelper.ViewHolder holder, ChatMsgEntity item) {
        if (showCheckbox) {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (mCheckList.contains(item))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);
        } else
            holder.checkBox.setVisibility(View.GONE);
    }

    /**
     * Showing clears any previous selection before the flag is set. Hiding keeps the list, so
     * getCheckList still returns the last selection.
     */
    public void setShowCheckbox(boolean show) {
        if (show)
            initCheck();
        showCheckbox = show;
    }

    /**
     * Creates the list on first use and empties it afterwards, so the same list object is reused
     * across toggles.
     */
    private void initCheck() {
        if (mCheckList == null) {
            mCheckList = new ArrayList();
        } else {
            mCheckList.clear();
        }
    }

    public ArrayList getCheckList() {
        return mCheckList;
    }

    @Override
    protected int getItemViewLayoutId(int pos, ChatMsgEntity item) {
        // Row layout depends on the item and on the FindHistory held in ToolKits, which
        // ChatHistoryDateActivity.findDays replaces.
        return ChatDataHelper.setHistoryItemViewLayoutId(item, ToolKits.getFindHistory());
    }

    /**
     * 获取当前用户自已的头像Bitmap对象。
     *
     * @return 当前用户头像Bitmap对象，如果没有获得，则返回null
     */
    protected Bitmap getLocalAvatarBitmap() {
        // With this default, outgoing rows keep whatever image the layout gives unless a subclass
        // overrides it.
        return null;
    }

    /**
     * 获取好友头像的Bitmap对象。
     *
     * @return 好友头像Bitmap对象，如果没有获得，则返回null
     */
    protected Bitmap getFriendAvatarBitmap() {
        // Same default for incoming rows; subclasses supply the friend's bitmap.
        return null;
    }

    /**
     * 刷新消息发送者的头像.
     *
     * @param item    要刷新的item对象引用
     * @param view    显示头像的组件
     */
    protected void setupHeadIconForGetView(ChatMsgEntity item
            , ImageView view) {
        // Outgoing messages take the local user's avatar and incoming ones the friend's; a null
        // bitmap leaves the view's current image in place.
        if (item.isOutgoing()) {
            Bitmap avatar = getLocalAvatarBitmap();
            if (avatar != null)
                view.setImageBitmap(avatar);
        }
        // UID为"000000"的聊天对象不刷新头像
        else if (ChatHistoryAdapter.friendUID == null || !ChatHistoryAdapter.friendUID.equals("000000")) {
            Bitmap avatar = getFriendAvatarBitmap();
            if (avatar != null)
                view.setImageBitmap(avatar);
        }
    }

    /**
     * The entity text holds the image file name; a null name does nothing.
     */
    public void onClickImage(ChatMsgEntity entity) {
        String fileName = entity.getText();

        if (fileName != null) {
            File file = new File(SendImageHelper.getSendPicSavedDirHasSlash(this.context) + fileName);
            // A file already in the sent-image directory opens from disk. Otherwise the viewer
            // gets a download URL and that directory as its save location. The adapter's context
            // must be an Activity for the launch.
            if (file.exists())
                ((Activity) this.context).startActivity(IntentFactory.createImageViewActivityIntent_fromFile(this.context, file.getAbsolutePath()));
            else
                ((Activity) this.context).startActivity(IntentFactory.createImageViewActivityIntent_fromUrl(this.context, SendImageHelper.getImageDownloadURL(this.context, fileName, needDump), SendImageHelper.getSendPicSavedDir(this.context)));
        }

    }

    /**
     * Opens the big-file viewer, passing the file's name, MD5, length and the parent directory of
     * its local path.
     */
    public void onClictFile(ChatMsgEntity entity) {
        FileMeta fileMeta = (FileMeta) entity.getTextObject();
        if (fileMeta != null) {
            try {
                String fileName = fileMeta.getFileName();
                String fileMd5 = fileMeta.getFileMd5();
                long fileLength = fileMeta.getFileLength();
                String filePath = fileMeta.getFilePath();

                String local_filePath = filePath;
                // A path is derived only when the length is nonzero and none is recorded. Example:
                // length 2048 with a null path gives the received-file directory plus the name.
                // Length 0 with a null path keeps it null, so new File throws and the catch below
                // logs it.
                if (fileLength != 0 && filePath == null)
                    local_filePath = ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + fileName;

                File file = new File(local_filePath);
                String fileSavedDir = file.getParentFile().getAbsolutePath();

                Intent intent = com.renvovan.rainbowchat.utils.IntentFactory.createBigFileViewerIntent(
                        (Activity) this.context,
                        fileName,
                        fileSavedDir,
                        fileMd5,
                        fileLength,
                        true);
                ((Activity) this.context).startActivity(intent);
            } catch (Exception e) {
                // Any failure, including a null path or a path without a parent, is logged and the
                // tap is ignored.
                Log.w(TAG, e);
            }
        }
    }

    public void onClictShortVideo(ChatMsgEntity entity) {
        FileMeta fileMeta = (FileMeta) entity.getTextObject();
        if (fileMeta != null) {
            try {
                String fileName = fileMeta.getFileName();
                String fileMd5 = fileMeta.getFileMd5();
                long fileLength = fileMeta.getFileLength();
                String filePath = fileMeta.getFilePath();

                // With no recorded path, the received short-video directory under the file's own name is used.
                if (filePath == null)
                    filePath = ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + fileName;

                File file = new File(filePath);
                String fileSavedDir = file.getParentFile().getAbsolutePath();

                // Plays from disk only if the file exists and its size equals the recorded length.
                // A missing or partial file goes to the URL player, which saves into the same
                // directory.
                if (file.exists() && file.length() == fileLength) {
                    Log.d(TAG, "点击的视频文件：" + fileName + "已经存在，直接播放之！");
                    ((Activity) this.context).startActivity(IntentFactory.createShortVideoPlayerActivityIntent_fromFile(this.context, filePath));
                } else {
                    Log.d(TAG, "点击的视频文件：" + fileName + "不存在或不完整，播放前可能需要下载哦。。。");
                    Intent intent = IntentFactory.createShortVideoPlayerActivityIntent_fromUrl(this.context,
                            ReceivedShortVideoHelper.getShortVideoDownloadURL(this.context, fileName, fileMd5),
                            fileSavedDir);
                    ((Activity) this.context).startActivity(intent);
                }
            } catch (Exception e) {
                // Failures are logged and the tap is ignored.
                Log.w(TAG, e);
            }
        }
    }

    /**
     * 当前该<code>ChatHistoryAdapter</code>所在的Activity实例的对应onDestroy时的处理工作。
     */
    public void forParentDestraoy() {
    }
}
