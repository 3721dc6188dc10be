/*
 * Shows the user's collected messages in a list with pull-to-refresh and load-more, fetched one
 * page at a time from the server. initViews builds the recycler and adapter, and initListeners
 * then attaches click handlers to that adapter, so it needs initViews to have run first. onRefresh
 * and onLoadMore set the shared page counter and call loadData. queryData requests that page, and
 * refreshToView decodes the reply, decrypts each item's content and merges it into the dataList
 * that the adapter also holds. An item click is routed by msg_type to a details screen, an image
 * viewer, a file viewer, a video player or map navigation.
 */
package com.renvovan.rainbowchat.logic.more.collection;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.bean.ResultBean;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.welrilix.baselib.tools.UserPreferences;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.CollectionBean;
import com.renvovan.rainbowchat.bean.LocationBean;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.ReceivedFileHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends DataLoadableActivity implements
        SuperRecyclerView.LoadingListener, View.OnClickListener {

    /**
     * Zero-based page index. onRefresh resets it to 0 and onLoadMore increments it. queryData
     * reads it to pick the page, and refreshToView reads it to choose between replacing and
     * appending.
     */
    private int page = 0;
    private SuperRecyclerView recycleview;
    CollectionAdapter mAdapter;
    /**
     * The adapter is given this same list instance, so refreshToView changes it in place and then
     * notifies the adapter instead of building a new list.
     */
    List<CollectionBean> dataList;

    @Override
    protected void initViews() {
        super.customeTitleBarResId = R.id.activity_titleBar;
        setContentView(R.layout.activity_records);
        setTitle(R.string.collection);
        recycleview = findViewById(R.id.recycleview);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleview.setLayoutManager(manager);
        // Both gestures report back to this activity through the LoadingListener callbacks
        // onRefresh and onLoadMore.
        recycleview.setRefreshEnabled(true);
        recycleview.setLoadMoreEnabled(true);
        recycleview.setLoadingListener(this);
        initAdapter();

    }

    private void initAdapter() {
        // An existing list is kept, so the activity and the adapter keep sharing one instance.
        if (dataList == null)
            dataList = new ArrayList<>();
        mAdapter = new CollectionAdapter(this, dataList);
        mAdapter.setEmptyView(emptyView());
        recycleview.setAdapter(mAdapter);
    }

    private View emptyView() {
        ViewGroup contentView = findViewById(android.R.id.content);
        // Inflates against the content root with attachToRoot false, so layout params are resolved
        // without adding the view to the hierarchy; the adapter decides when to show it.
        return LayoutInflater.from(context).inflate(R.layout.empty_view, contentView, false);
    }

    @Override
    protected void initListeners() {
        mAdapter.setOnItemClickListener(new BaseRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object item, int position) {
                CollectionBean bean = (CollectionBean) item;
                // Dispatch on msg_type: 1 opens the image, 5 the file, 6 the short video, and 8
                // navigates to a location. Types 0 and 2, and any other value, open message
                // details.
                if (bean.getMsg_type() == 0)
                    context.startActivity(IntentFactory.createMsgDetailsIntent(context, bean));
                else if (bean.getMsg_type() == 1) {
                    onClickToImage(bean);
                } else if (bean.getMsg_type() == 2)
                    context.startActivity(IntentFactory.createMsgDetailsIntent(context, bean));
                else if (bean.getMsg_type() == 5) {
                    onClickToFile(bean);
                } else if (bean.getMsg_type() == 6) {
                    onClictToShortVideo(bean);
                } else if (bean.getMsg_type() == 8) {
                    // For type 8, msg_content holds JSON that maps onto LocationBean, and its
                    // latitude, longitude and address feed the navigation intent.
                    LocationBean location = new Gson().fromJson(bean.getMsg_content(), LocationBean.class);
                    context.startActivity(IntentFactory.createNavigationAmapIntent(context, location.getLatitude(), location.getLongitude(), location.getAddress()));
                } else
                    context.startActivity(IntentFactory.createMsgDetailsIntent(context, bean));
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseRecycleAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, Object item, int position) {
                // Long press passes the adapter and the row position to ItemLongClickHelper,
                // anchored at the pressed view.
                new ItemLongClickHelper(context, mAdapter, position, false).show(view);
            }
        });
    }


    private void onClickToImage(CollectionBean info) {
        String imageFileName = info.getMsg_content();

        if (imageFileName != null) {
            // For image items msg_content is a file name, looked up under the local sent-picture
            // directory. If the file exists there it is opened from disk. Otherwise the viewer
            // gets a download URL plus the directory to save into.
            File file = new File(SendImageHelper.getSendPicSavedDirHasSlash(this.context) + imageFileName);
            if (file.exists()) {
                ((Activity) (this.context)).startActivity(com.selsatec.android.IntentFactory
                        .createImageViewActivityIntent_fromFile(this.context, file.getAbsolutePath()));
            } else {
                ((Activity) (this.context)).startActivity(com.selsatec.android.IntentFactory
                        .createImageViewActivityIntent_fromUrl(this.context,
                                SendImageHelper.getImageDownloadURL(this.context, imageFileName, false),
                                SendImageHelper.getSendPicSavedDir(this.context)));
            }
        }
    }


    private void onClictToShortVideo(CollectionBean info) {
        FileMeta fileMeta = FileMeta.fromJSON(info.getMsg_content());
        if (fileMeta != null) {
            try {
                String fileName = fileMeta.getFileName();
                String fileMD5 = fileMeta.getFileMd5();
                long fileLength = fileMeta.getFileLength();
                String fileLocalSavedPath = fileMeta.getFilePath();
                // With no stored path, the path falls back to the received-video directory plus
                // the file name, e.g. that directory followed by "v.mp4".
                if (TextUtils.isEmpty(fileLocalSavedPath)) {
                    fileLocalSavedPath = ReceivedShortVideoHelper
                            .getReceivedShortVideoSavedDirHasSlash() + fileName;
                }
                File savedFile = new File(fileLocalSavedPath);
                // The parent directory is handed to the streaming player as its save location when
                // the local copy is missing or incomplete.
                String fileLocalSavedDir = savedFile.getParentFile().getAbsolutePath();
                // play the local copy only when it is complete, otherwise stream it from the server
                if (savedFile.exists() && savedFile.length() == fileLength) {
                    Activity mContext = (Activity) this.context;
                    mContext.startActivity(
                            com.selsatec.android.IntentFactory.createShortVideoPlayerActivityIntent_fromFile(this.context, fileLocalSavedPath));
                } else {
                    Intent intent = com.selsatec.android.IntentFactory.createShortVideoPlayerActivityIntent_fromUrl(
                            this.context,
                            ReceivedShortVideoHelper.getShortVideoDownloadURL(this.context, fileName, fileMD5),
                            fileLocalSavedDir);
                    Activity mContext = (Activity) this.context;
                    mContext.startActivity(intent);
                }
            } catch (Exception e) {
            }
        }
    }


    private void onClickToFile(CollectionBean info) {
        FileMeta fileMeta = FileMeta.fromJSON(info.getMsg_content());
        if (fileMeta != null) {
            try {
                String fileName = fileMeta.getFileName();
                String fileMD5 = fileMeta.getFileMd5();
                long fileLength = fileMeta.getFileLength();
                String fileLocalSavedPath = fileMeta.getFilePath();
                // Resolves the local path the same way as short videos but uses the received-file
                // directory, then passes name, directory, MD5 and length to the big-file viewer.
                if (TextUtils.isEmpty(fileLocalSavedPath))
                    fileLocalSavedPath = ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + fileName;
                String fileLocalSavedDir = (new File(fileLocalSavedPath)).getParentFile().getAbsolutePath();
                Intent intent = IntentFactory.createBigFileViewerIntent((Activity) this.context,
                        fileName, fileLocalSavedDir, fileMD5, fileLength, true);
                ((Activity) this.context).startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected DataFromServer queryData(String... params) {
        // 正式从服务器上查询最新的数据
        return HttpRestHelper.submitRequestCollectionToServer(UserPreferences.getUserUid(), page);
    }

    @Override
    protected void refreshToView(Object dateOfView) {
        // The response is read as ResultBean JSON, and only result code 0 updates the list. Any
        // other code still reaches the completion calls below.
        ResultBean result = new Gson().fromJson(dateOfView.toString(), ResultBean.class);
        if (result.getResultCode() == 0) {
            ArrayList<CollectionBean> newData = new Gson().fromJson(result.getResultValue(), new TypeToken<ArrayList<CollectionBean>>() {
            }.getType());
            if (newData != null && newData.size() > 0) {
                for (CollectionBean c : newData) {
                    // Content is decrypted with the key from BaseLibCache. When decoding gives an
                    // empty result, the original msg_content is kept.
                    String dec = DESEncryptUtil.decode(BaseLibCache.getEncryp(), c.getMsg_content());
                    if (!TextUtils.isEmpty(dec))
                        c.setMsg_content(dec);
                }
                // Page 0 replaces the list. Later pages append. The append notify range starts after
                // the refresh header at the old size: with 10 old items and 5 new ones, it is 11 to 15.
                if (page == 0)
                    dataList.clear();
                dataList.addAll(newData);
                if (page == 0)
                    mAdapter.notifyDataSetChanged();
                else
                    mAdapter.notifyItemRangeInserted(dataList.size() - newData.size() + 1, newData.size());
            } else {
                // An empty or missing page tells the recycler there is nothing more to load.
                recycleview.setNoMore(true);
            }
        }
        // The indicator that matches the current page is always stopped, whatever the result code.
        if (page == 0)
            recycleview.completeRefresh();
        else
            recycleview.completeLoadMore();
    }

    @Override
    public void onRefresh() {
        // Restarting at page 0 makes the next refreshToView clear and replace the list.
        page = 0;
        loadData();
    }

    @Override
    public void onLoadMore() {
        // Incremented before loading, so queryData sends the next index: after the first page (0),
        // the first load-more asks for 1.
        page++;
        loadData();
    }

}
