/*
 * Bill screen with three tabs: balance, bank card and all. Selecting a tab runs FindBillAsync for
 * the local user and the tab's position. A successful result's JSON is parsed into a ResultBean
 * whose result value holds an array of RedPacketRecondBean, and that array replaces the rows shown
 * by a BillRecordAdapter. queryData returns null, so tab selection is the only path here that
 * fetches data.
 */
package com.renvovan.rainbowchat.logic.more.wallet;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.framework.dto.DataFromServer;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.welrilix.baselib.bean.ResultBean;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.RedPacketRecondBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillRecordsActivity extends DataLoadableActivity
         implements SuperRecyclerView.LoadingListener, BaseRecycleAdapter.OnItemClickListener,
        TabLayout.BaseOnTabSelectedListener{
    SuperRecyclerView recyclerview;
    private TabLayout mTabLayout;
    BillRecordAdapter mAdapter;
    /**
     * Filled in place by refreshToView and never swapped for a new list.
     */
    private List<RedPacketRecondBean> dataList = new ArrayList<>();

    @Override
    protected void initViews() {
        customeTitleBarResId = R.id.activity_titleBar;
        setContentView(R.layout.activity_bill);
        setTitle(R.string.bill);

        recyclerview = findViewById(R.id.recycleview);
        mTabLayout = findViewById(R.id.bill_tab);
        // The listener comes first: adding the first tab selects it, which queries its bills on open.
        mTabLayout.addOnTabSelectedListener(this);
        mTabLayout.addTab(mTabLayout.newTab().setText("余额"));
        mTabLayout.addTab(mTabLayout.newTab().setText("银行卡"));
        mTabLayout.addTab(mTabLayout.newTab().setText("全部"));
        setLoadDataOnCreate(false);

        LinearLayoutManager tabLayoutManager = new LinearLayoutManager(this);
        tabLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(tabLayoutManager);
        recyclerview.setRefreshEnabled(false);
        recyclerview.setLoadMoreEnabled(true);
        recyclerview.setLoadingListener(this);
        // The adapter is created after the first tab's request has started. The result only
        // reaches refreshToView in onPostExecute on the main thread, after initViews has returned,
        // so mAdapter is set by then.
        initAdapter();

    }

    private void initAdapter() {
        mAdapter = new BillRecordAdapter(this, dataList);
        mAdapter.setOnItemClickListener(this);
        recyclerview.setAdapter(mAdapter);
    }


    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onItemClick(View view, Object item, int position) {

    }

    @Override
    protected DataFromServer queryData(String... args) {
        return null;
    }


    @Override
    protected void refreshToView(Object returnValue) {
        ResultBean result = new Gson().fromJson(returnValue.toString(), ResultBean.class);
        // Clearing first makes each tab show only its own result instead of adding to the previous
        // tab's rows.
        dataList.clear();
        dataList.addAll(Arrays.asList(new Gson().fromJson(result.getResultValue(), RedPacketRecondBean[].class)));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.d("BillRecordsActivity","我到这里了");
        // Positions follow the order the tabs were added: 0, 1 and 2.
        int tabPosition = tab.getPosition();
        // The tab position is sent as a string; the result replaces the list's rows.
        new FindBillAsync(){
            @Override
            protected void onPostExecute(DataFromServer dataFromServer) {
                // Overriding onPostExecute replaces FindBillAsync's own, so its log call does not
                // run; a failed or empty response leaves the current rows in place.
                if (dataFromServer != null && dataFromServer.isSuccess() && dataFromServer.getReturnValue() != null)
                    refreshToView(dataFromServer.getReturnValue());
            }
        }.execute(MyApplication.getInstance(context)
                        .getIMClientManager().getLocalUserInfo().getUser_uid(),
                ""+tabPosition);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
