/*
 * Lists entries the server returns for the current user through HttpRestHelper, shows each with
 * its status, and lets the user open one to handle it. refreshToView parses the response, replaces
 * or extends dataList according to page, and switches between the list and the empty layout.
 * Clicking an item starts the processing screen with request code 1. onActivityResult then writes
 * the returned state into the matching entry's ex11, which the adapter turns into a status label.
 */
package com.renvovan.rainbowchat.logic.contacts;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.welrilix.baselib.bean.ResultBean;
import com.welrilix.baselib.tools.UserPreferences;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageActivity extends DataLoadableActivity implements SuperRecyclerView.LoadingListener, BaseRecycleAdapter.OnItemClickListener, View.OnClickListener {

    private SuperRecyclerView recyclerview;
    private SystemMessageAdapter mAdapter;
    private LinearLayout ll_empty;
    private LinearLayout ll_empty_content;
    /**
     * Handed to the adapter at creation; each change made here is followed by
     * notifyDataSetChanged.
     */
    private List<UserElementEntity> dataList = new ArrayList<>();

    /**
     * At 0 the next result replaces dataList; at higher values it is appended. onRefresh resets it
     * and onLoadMore increments it.
     */
    private int page = 0;

    @Override
    protected DataFromServer queryData(String... params) {
        // Sends the current user's uid with an empty second argument; the request is the same
        // whatever page holds.
        DataFromServer dataFromServer = HttpRestHelper.submitRequestFriendToServer(UserPreferences.getUserUid(), "");
        return dataFromServer;
    }

    @Override
    protected void refreshToView(Object changedData) {
        ResultBean resultBean = new Gson().fromJson(changedData.toString(), ResultBean.class);
        // Only result code 0 touches the list or the views; other codes leave the screen
        // unchanged.
        if (resultBean.getResultCode() == 0) {
            ArrayList<UserElementEntity> listInfo = HttpRestHelper.parseGetRosterFromServer(resultBean.getResultValue());
            // A null parse result keeps the existing entries but still runs the visibility check
            // below.
            if (listInfo != null) {
                if (page == 0) {
                    dataList.clear();
                }
                dataList.addAll(listInfo);
                mAdapter.notifyDataSetChanged();
            }
            if (dataList.size() > 0) {
                // The views are swapped only while the list is GONE, so a visible list is left
                // alone; an empty dataList always shows ll_empty.
                if (recyclerview.getVisibility() == View.GONE) {
                    ll_empty.setVisibility(View.GONE);
                    recyclerview.setVisibility(View.VISIBLE);
                }
            } else {
                ll_empty.setVisibility(View.VISIBLE);
                recyclerview.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initViews() {
        this.customeTitleBarResId = R.id.activity_titleBar;
        setContentView(R.layout.activity_records);
        this.setTitle(R.string.roster_list_view_new_friend);
        recyclerview = (SuperRecyclerView) findViewById(R.id.recycleview);

        ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
        ll_empty_content = (LinearLayout) findViewById(R.id.ll_empty_content);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(layoutManager);

        recyclerview.setRefreshEnabled(true);//  设置当前模式为上拉加载下拉刷新
        recyclerview.setLoadMoreEnabled(true);

        // This activity receives the refresh and load-more callbacks, which only adjust page.
        recyclerview.setLoadingListener(this);
        initAdapter();
    }


    @Override
    protected void initListeners() {
        super.initListeners();
        ll_empty_content.setOnClickListener(this);
    }

    private void initAdapter() {
        if (mAdapter == null) {
            mAdapter = new SystemMessageAdapter(this, dataList);
            mAdapter.setEmptyView(emptyView());
            mAdapter.setOnItemClickListener(this);
            recyclerview.setAdapter(mAdapter);
        }
    }

    private View emptyView() {
        ViewGroup content = findViewById(android.R.id.content);
        View view = LayoutInflater.from(context).inflate(R.layout.emptyview, content, false);
        return view;
    }

    @Override
    public void onRefresh() {
        page = 0;
    }

    @Override
    public void onLoadMore() {
        page++;
    }

    @Override
    public void onItemClick(View view, Object item, int position) {


        // position indexes dataList directly; onActivityResult checks for this same request code
        // 1.
        startActivityForResult(IntentFactory.createFriendReqProcessIntent(this, dataList.get(position)), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The extras name the user and the new state; a missing state defaults to 0, which the
            // adapter shows as pending.
            String from_user_id = data.getStringExtra("__friendInfoForInit__");
            int state = data.getIntExtra("__friendInfoForResult__", 0);
            // Only the first entry with that uid is updated before returning; with no match the
            // list is untouched.
            for (UserElementEntity userElementEntity : dataList) {
                if (userElementEntity.getUser_uid().equals(from_user_id)) {
                    userElementEntity.setEx11(String.valueOf(state));
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the empty layout's content is wired to this handler, in initListeners.
        if (v.getId() == R.id.ll_empty_content) {
            startActivity(IntentFactory.createFindFriendIntent((Activity) context));

        }
    }
}
