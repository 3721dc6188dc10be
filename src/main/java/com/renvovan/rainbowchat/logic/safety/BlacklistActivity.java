/*
 * Shows the local user's blacklist and lets entries be removed. It overrides DataLoadableActivity:
 * queryData asks the server for the roster with a fixed "1", and refreshToView parses the reply as
 * a JSON array into dataList. Tapping a row asks for confirmation, then sends
 * AddOrRemoveBlacklistAsync with "0" and removes the row on success. On destroy, if the list size
 * differs from the size recorded at the last load, roster, groups, offline messages and pending
 * friend requests are refreshed.
 */
package com.renvovan.rainbowchat.logic.safety;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.AddOrRemoveBlacklistAsync;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineBeAddFriendsReqAsync;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineChatMsgAsync;

import java.util.ArrayList;
import java.util.List;

public class BlacklistActivity extends DataLoadableActivity implements SuperRecyclerView.LoadingListener ,BaseRecycleAdapter.OnItemClickListener<UserElementEntity>{

    private SuperRecyclerView mRecyclerView;
    List<UserElementEntity> dataList = new ArrayList<>();
    BlacklistAdapter mAdapter;


    /**
     * Page counter. onRefresh resets it and onLoadMore increments it; only refreshToView reads it,
     * to decide whether to replace or append.
     */
    private int page = 0;



    @Override
    protected void initViews() {
        customeTitleBarResId=R.id.blacklist_title_bar;
        setContentView(R.layout.activity_blacklist);
        setTitle(R.string.blacklist_title);


        mRecyclerView =  findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mRecyclerView.setRefreshEnabled(true);
        mRecyclerView.setLoadMoreEnabled(true);
        mRecyclerView.setLoadingListener(this);
        initAdapter();
    }

    @Override
    protected DataFromServer queryData(String... params)
    {
        // The request carries only the local user's uid and "1"; no page number is sent.
        UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        return HttpRestHelper.submitGetRosterToServer(localUserInfo.getUser_uid(), "1");
    }

    @Override
    protected void refreshToView(Object object)
    {
        // A null parse result leaves the list and dataSize untouched.
        List<UserElementEntity> userElementEntities = JSON.parseArray(object.toString(), UserElementEntity.class);
        if(userElementEntities!=null)
        {
            // Page 0 replaces the list contents; any later page appends to them.
            if (page == 0) {
                dataList.clear();
            }
            dataList.addAll(userElementEntities);
            // Records the loaded size; refreshData compares against it to tell whether entries
            // were removed.
            dataSize=dataList.size();
            mAdapter.notifyDataSetChanged();
        }
    }


    private void initAdapter() {
        if (mAdapter == null) {
            mAdapter = new BlacklistAdapter(this, dataList);
            mAdapter.setEmptyView(emptyView());
            mAdapter.setOnItemClickListener(this);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    private View emptyView() {
        ViewGroup parent = findViewById(android.R.id.content);
        View emptyView   = LayoutInflater.from(context).inflate(R.layout.emptyview, parent, false);
        TextView textView =  emptyView.findViewById(R.id.tv_empty);
        textView.setText("暂无黑名单人员");
        return emptyView;
    }


    @Override
    public void onRefresh() {
        page = 0;
        // Refresh only resets page and closes the indicator after 500 ms on the main thread; it
        // does not query again.
        MyApplication.getInstance2().getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.completeRefresh();
            }
        }, 500);

    }

    @Override
    public void onLoadMore() {
        page++;
        // Load more likewise only bumps page and closes the indicator after 500 ms.
        MyApplication.getInstance2().getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.completeLoadMore();
            }
        }, 500);
    }

    @Override
    public void onItemClick(View view, UserElementEntity item,final int position)
    {
        // The confirm dialog inserts the nickname into the localised text; only the positive
        // button removes the entry.
        new MaterialDialog.Builder(this).title(R.string.general_tip)
                .content(String.format($$(R.string.blacklist_remove_name), item.getNickname()))
                .positiveText(R.string.general_ok)
                .negativeText(R.string.general_no)
                .onPositive((dialog, which) -> {
                    doRemoveFromBlacklist(item, position);
                }).show();
    }


    private void doRemoveFromBlacklist(final UserElementEntity beAddFriendsInfoEntity, final int mPosition)
    {

        // 异步提交请求
        AddOrRemoveBlacklistAsync async = new AddOrRemoveBlacklistAsync(context, false);
        async.setSimpleCallback(new SimpleCallback<String>() {
                    @Override
                    public void onSuccess(String successData) {
                        // The adapter position passed is the list index plus one. The adapter is
                        // notified before the entry leaves dataList.
                        mAdapter.notifyItemRemoved(mPosition+1);
                        dataList.remove(mPosition);
                        WidgetUtils.showToast(context, successData, WidgetUtils.ToastType.OK);
                    }

                    @Override
                    public void onFailed(int errorcode, String errorMsg) {
                        // The failure toast shows the server's message.
                        WidgetUtils.showToast(context, errorMsg, WidgetUtils.ToastType.OK);
                    }

                    @Override
                    public void onException(Throwable caughtException) {
                        // do nothing
                    }

        });
        // Sends the target uid with a fixed "0", and false was passed to the constructor.
        async.execute(beAddFriendsInfoEntity.getUser_uid(), "0");
    }


    @Override
    protected void onDestroy() {
        // The roster check runs before super.onDestroy, while context is still in use.
        refreshData();
        super.onDestroy();
    }

    private void refreshData() {
        int newSize = dataList.size();
        // For example, 5 loaded and 2 removed gives 3, which differs from 5, so the refreshes run.
        // If nothing changed, no network calls are made.
        if(dataSize==newSize) {
            return;
        }
        MyApplication.getInstance(context).getIMClientManager().getRosterProvider().refreshRosterAsync(context);
        MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().refreshGroupsListAsync(context);
        new QueryOfflineChatMsgAsync(context).execute();
        new QueryOfflineBeAddFriendsReqAsync(context).execute();
    }

    /**
     * Size after the last successful load; starts at 0 until then.
     */
    private int dataSize = 0;

}
