/*
 * queryData loads the local user's saved cards through HttpRestHelper, and refreshToView appends
 * the parsed CardBean array to the list behind a CardAdapter. Tapping the add-card row opens
 * AddCardsActivity. A CardBean posted on the bus is appended on the main thread; the subscription
 * is registered in initViews and removed in onDestroy.
 */
package com.renvovan.rainbowchat.logic.more.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.welrilix.baselib.bean.ResultBean;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.more.wallet.dto.CardBean;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Card list screen: the saved cards are loaded when it opens; new cards arrive through EventBus as
 * CardBean objects.
 */
public class CardsActivity extends DataLoadableActivity implements View.OnClickListener{

    private static final String TAG = CardsActivity.class.getSimpleName();
    SuperRecyclerView recyclerview;
    private LinearLayout mCardLayout;
    CardAdapter mAdapter;
    /**
     * Shared with CardAdapter by reference and only ever appended to.
     */
    private List<CardBean> dataList = new ArrayList<>();

    @Override
    protected void initViews() {
        customeTitleBarResId = R.id.activity_titleBar;
        setContentView(R.layout.activity_cards);
        setTitle(R.string.card);

        recyclerview = findViewById(R.id.recycleview);
        mCardLayout = findViewById(R.id.ll_add_card);

        LinearLayoutManager tabLayoutManager = new LinearLayoutManager(this);
        tabLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(tabLayoutManager);

        mCardLayout.setOnClickListener(this);

        EventBus.getDefault().register(this);
        initAdapter();
    }

    private void initAdapter() {

        mAdapter = new CardAdapter(this, dataList);
        recyclerview.setAdapter(mAdapter);

    }

    @Override
    protected DataFromServer queryData(String... args) {
        // The local user's id is the only argument sent.
        return HttpRestHelper.submitGetBankCardsToServer(MyApplication.getInstance(context)
                .getIMClientManager().getLocalUserInfo().getUser_uid());
    }


    @Override
    protected void refreshToView(Object returnValue) {
        // Rows are appended without clearing, so any card already in the list, such as one
        // received from the bus, stays.
        ResultBean result = new Gson().fromJson(returnValue.toString(), ResultBean.class);
        dataList.addAll(Arrays.asList(new Gson().fromJson(result.getResultValue(), CardBean[].class)));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Drops the bus registration so that no more CardBean posts reach this activity after it
        // is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_add_card){
            Intent intent = new Intent(this, AddCardsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Subscribes to CardBean itself rather than CardEvent, which AddCardsActivity handles, so each
     * screen receives only its own event type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cardEvent (CardBean event){
        dataList.add(event);
        mAdapter.notifyDataSetChanged();
    }
}
