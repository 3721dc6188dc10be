/*
 * Shows who claimed one red packet. A header gives the sender, greeting, count and total, and the
 * current user's share; the claim list sits below it. Intent extras form the request bean,
 * `queryData` sends it, and `refreshToView` parses the reply into `dataList`. Only after parsing
 * does `refreshToView` build the adapter with the header attached. Load-more fetches nothing; it
 * only closes the spinner after two seconds.
 */
package com.renvovan.rainbowchat.logic.redpacket;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.DoubleUtils;
import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.welrilix.baselib.bean.ResultBean;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.bean.RedPacketRecondBean;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红包领取记录
 */
public class RedPacketRecondsActvity extends DataLoadableActivity implements SuperRecyclerView.LoadingListener, BaseRecycleAdapter.OnItemClickListener {

    private static final String TAG = "RedPacketRecondsActvity";
    private RedPacketAdapter mAdapter;
    private List<RedPacketRecondBean> dataList = new ArrayList<>();
    private SuperRecyclerView recyclerview;
    private RedPacketBean redPacketBean;
    private View headerView;
    private TextView tv_send_name;
    private TextView tv_red_packet_num;
    private TextView tv_money;
    private TextView tv_send_desc;

    @Override
    protected void initDataFromIntent() {
        super.initDataFromIntent();
        // The bean holds only the id, sender uid and greeting from the intent, and serves as the
        // query.
        redPacketBean = new RedPacketBean();
        redPacketBean.setRedpack_id(getIntent().getStringExtra("redpackid"));
        redPacketBean.setMis_user_uid(getIntent().getStringExtra("mis_user_uid"));
        redPacketBean.setDesc(getIntent().getStringExtra("desc"));
    }

    @Override
    protected void initViews() {
        super.customeTitleBarResId = R.id.redpacket_title_bar;
        super.setContentView(R.layout.activity_redpacket_records);
        super.setTitle(R.string.redpacket_reconds);
        recyclerview = findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(linearLayoutManager);
        recyclerview.setRefreshEnabled(false);
        recyclerview.setLoadMoreEnabled(true);
        recyclerview.setLoadingListener(this);
        // Inflated against the list's parent for layout params but not attached; `initAdapter`
        // adds it as the adapter header.
        headerView = getLayoutInflater().inflate(R.layout.view_header_redpacket, (ViewGroup) recyclerview.getParent(), false);

        tv_send_name = headerView.findViewById(R.id.tv_send_name);
        tv_send_desc = headerView.findViewById(R.id.tv_send_desc);
        tv_red_packet_num = headerView.findViewById(R.id.tv_red_packet_num);
        tv_money = headerView.findViewById(R.id.tv_money);
        // Shows the raw `mis_user_uid` value followed by "发的红包".
        tv_send_name.setText(redPacketBean.getMis_user_uid() + "发的红包");
        tv_send_desc.setText(redPacketBean.getDesc());
        super.initViews();
    }
    /**
     * Called from `refreshToView` after parsing, so the adapter starts with the full list.
     */
    private void initAdapter() {
        mAdapter = new RedPacketAdapter(this, dataList);
        mAdapter.addHeaderView(headerView);
        mAdapter.setOnItemClickListener(this);
        recyclerview.setAdapter(mAdapter);
    }

    @Override
    protected DataFromServer queryData(String... params) {
        return HttpRestHelper.submitRedPacketRecondsToServer(redPacketBean);
    }

    @Override
    protected void refreshToView(Object dataFromServer) {
        Log.d(TAG, "refreshToView: " + dataFromServer);
        // Any result code other than 0 skips parsing, leaving the count text unset and the list
        // empty; the adapter is still built.
        ResultBean result = new Gson().fromJson(dataFromServer.toString(), ResultBean.class);
        if (result.getResultCode() == 0) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result.getResultValue().toString());
                // Amounts arrive in cents: 1234 becomes 12.34 yuan.
                double amount = DoubleUtils.div(jsonObject.optDouble("amount"), 100);
                tv_red_packet_num.setText(jsonObject.optInt("number") + "个红包,共" + amount + "元");
                // Cleared here; filled in only if the current user appears among the claims.
                tv_money.setText("");
                JSONArray jsonArray = jsonObject.getJSONArray("record");
                int index = 0;
                // Tracks the first record with the largest share. Strict `>` keeps the earlier one
                // on ties: shares 50, 80, 80 give index 1.
                double maxAmount = 0;
                UserElementEntity current_user = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = (JSONObject) jsonArray.get(i);

                    RedPacketRecondBean bean = new RedPacketRecondBean();
                    double obtainAmount = Double.valueOf(jsonObject1.optString("obtain_amount"));
                    if (obtainAmount > maxAmount) {
                        index = i;
                        maxAmount = obtainAmount;
                    }
                    // Each row shows yuan followed by "元".
                    bean.setObtain_amount(DoubleUtils.div(obtainAmount, 100) + "元");
                    bean.setObtain_time(jsonObject1.optString("obtain_time"));
                    bean.setObtain_user_uid(jsonObject1.optString("obtain_user_uid"));
                    bean.setObtain_user_nickname(jsonObject1.optString("obtain_user_nickname"));
                    bean.setObtain_user_head(jsonObject1.optString("obtain_user_head"));
                    // A match on the current user's uid puts that share in the header after "￥".
                    if (!TextUtils.isEmpty(bean.getObtain_user_uid()) && bean.getObtain_user_uid().equals(current_user.getUser_uid())) {
                        tv_money.setText("￥" + bean.getObtain_amount());
                    }
                    dataList.add(bean);
                }

                // With no claims the header switches to the "待领取" wording.
                if (dataList.size() == 0) {
                    tv_red_packet_num.setText(+jsonObject.optInt("number") + "个红包待领取" + ",共" + amount + "元");
                } else {
                    // The largest share is flagged only when every packet has been claimed, i.e.
                    // the record count equals the packet count.
                    if (jsonObject.optInt("number") == dataList.size()) {
                        dataList.get(index).setMax(true);
                    }
                }
            } catch (JSONException e) {
                // On bad JSON the records parsed so far are kept and the adapter is still built.
                e.printStackTrace();
            }
        }
        initAdapter();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // No further pages exist; the load-more spinner is closed after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerview.completeLoadMore();
            }
        }, 2000);
    }

    @Override
    public void onItemClick(View view, Object data, int position) {

    }
}
