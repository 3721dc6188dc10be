/*
 * Collects the amount, packet count, type and greeting for a red packet, then submits it in a
 * background task. On success it returns the new packet id and greeting to the caller and
 * finishes. `initDataFromIntent` must supply `chat_type` before `initView` chooses which rows to
 * show. The text watchers update `redMoney` and `redNum`, then call `showTotalMoney`, which
 * recomputes `totleMoney` and enables or disables `bt_next`. `getFormData` reads these shared
 * fields when the task runs, so whatever was typed last is what gets sent.
 */
package com.renvovan.rainbowchat.logic.redpacket;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.DoubleUtils;
import com.selsatec.android.StringUtils;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.welrilix.baselib.bean.ResultBean;
import com.welrilix.baselib.tools.ToastUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 发送红包页面
 */
public class RedPacketActivity extends DataLoadableActivity implements View.OnClickListener {

    private static final String TAG = "RedPacketActivity";

    private TextView tv_redpacket_hint_title;
    private TextView tv_redpacket_max_hint;
    private EditText et_redpacket_money = null;
    private EditText et_redpacket_describe = null;
    private LinearLayout ll_switch_redpacket_hint;
    private TextView tv_redpacket_type_hint;
    private TextView tv_switch_redpacket_type;
    private LinearLayout ll_redpacet_num;
    private TextView tv_redpacket_num_hint;
    private EditText et_redpacket_num;
    private TextView tv_total_money;
    private TextView tv_replace;
    private Button bt_next = null;
    /**
     * Any value other than 1 shows the count row and type switch, and registers their listeners in
     * `initListeners`.
     */
    int chat_type = 1;//默认是好友聊天
    /**
     * 0 means the total is the amount typed; 1 means the total is count times the amount typed.
     * The value is sent to the server as a string.
     */
    int redpacketType = 0;//默认是拼手气红包
    private String mis_user_uid;//聊天对象的user_uid
    private int redNum = 1;//红包数量，默认1
    private double redMoney=0;//红包金额，默认0
    /**
     * Kept in yuan and recomputed only by `showTotalMoney`; `getFormData` converts it to cents for
     * the request.
     */
    double totleMoney = 0;//总金额
    /**
     * Index into `redpacket_describeArray`, advanced by `tv_replace`. The preset it points to is
     * used whenever the greeting field is left blank.
     */
    private int select_describe_position;

    /**
     * Preset greeting string resources, cycled in this order by `tv_replace`.
     */
    private int[] redpacket_describeArray = {R.string.redpacket_send_describe, R.string.redpacket_send_birthday,
            R.string.redpacket_send_valentine, R.string.redpacket_send_new_year, R.string.redpacket_send_year};

    @Override
    protected void initDataFromIntent() {
        super.initDataFromIntent();
        // Falls back to 1 when the extra is missing, which gives the friend-chat layout.
        chat_type = getIntent().getIntExtra("chat_type", 1);
        mis_user_uid = getIntent().getStringExtra("mis_user_uid");
    }

    @Override
    protected void initViews() {
        super.customeTitleBarResId = R.id.redpacket_title_bar;
        super.setContentView(R.layout.activity_redpacker);
        // Must come after `setContentView`, because `initView` looks up its views in
        // `activity_redpacker`.
        initView();
        super.setTitle(R.string.redpacket_send_title);
        super.initViews();
    }

    private void initView() {

        tv_redpacket_hint_title = findViewById(R.id.tv_redpacket_hint_title);
        tv_redpacket_max_hint = findViewById(R.id.tv_redpacket_max_hint);
        et_redpacket_money = findViewById(R.id.et_redpacket_money);
        et_redpacket_describe = findViewById(R.id.et_redpacket_describe);
        ll_switch_redpacket_hint = findViewById(R.id.ll_switch_redpacket_hint);
        tv_redpacket_type_hint = findViewById(R.id.tv_redpacket_type_hint);
        tv_switch_redpacket_type = findViewById(R.id.tv_switch_redpacket_type);
        ll_redpacet_num = findViewById(R.id.ll_redpacet_num);
        tv_redpacket_num_hint = findViewById(R.id.tv_redpacket_num_hint);
        et_redpacket_num = findViewById(R.id.et_redpacket_num);
        tv_total_money = findViewById(R.id.tv_total_money);
        bt_next = findViewById(R.id.bt_next);
        tv_replace = findViewById(R.id.tv_replace);

        // Stays disabled until `showTotalMoney` sees a total within range.
        bt_next.setEnabled(false);// 默认情况下是disable的
        bt_next.setBackgroundResource(R.drawable.n_login_signin_btn_pressed);
        // Relies on `chat_type` having been read from the intent already.
        if (chat_type == 1) {
            //好友聊天时，不需要显示红包类型
            ll_redpacet_num.setVisibility(View.GONE);
            ll_switch_redpacket_hint.setVisibility(View.GONE);
        } else {
            ll_redpacet_num.setVisibility(View.VISIBLE);
            ll_switch_redpacket_hint.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void initListeners() {
        et_redpacket_money.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Keeps at most two decimals. For "1.234", length 5 minus 1 minus dot index 1
                // gives 3, which is more than 2, so the text becomes "1.23". That `setText` fires
                // this watcher again with the trimmed text.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        et_redpacket_money.setText(s);
                        et_redpacket_money.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0." with the cursor placed after the dot.
                if (s.toString().trim().equals(".")) {
                    s = "0" + s;
                    et_redpacket_money.setText(s);
                    et_redpacket_money.setSelection(2);
                }
                // A leading zero not followed by a dot is cut back to the zero alone: "05" becomes
                // "0".
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        et_redpacket_money.setText(s.subSequence(0, 1));
                        et_redpacket_money.setSelection(1);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Skips parsing while more than two decimals remain; the trimmed text set in
                // `onTextChanged` runs its own pass through the watcher.
                if (editable.toString().contains(".")) {
                    if (editable.length() - 1 - editable.toString().indexOf(".") > 2) {
                        return;
                    }
                }
                // Empty text, or text with more than one dot such as "1.2.", counts as 0 instead
                // of being parsed.
                if (TextUtils.isEmpty(editable.toString())
                        || StringUtils.countStr(editable.toString(), '.') > 1) {
                    redMoney = 0;
                } else {
                    redMoney = Double.valueOf(editable.toString());
                }
                showTotalMoney();
            }
        });
        // In friend chat neither listener is added, so `redNum` stays 1 and the type stays lucky.
        if (chat_type != 1) {
            tv_switch_redpacket_type.setOnClickListener(this);
            et_redpacket_num.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Log.d(TAG, "beforeTextChanged:s= " + s + ";start=" + start
                            + ";count=" + count + ";after=" + after);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.e(TAG, s + "-" + start + "-" + before + "-" + count);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    Log.e(TAG, editable.toString() + "");
                    // Clearing the count field resets it to 1 rather than 0.
                    if (TextUtils.isEmpty(editable.toString())) {
                        redNum = 1;
                    } else {
                        redNum = Integer.valueOf(editable.toString());
                    }
                    showTotalMoney();
                }

            });
        }
        bt_next.setOnClickListener(this);
        tv_replace.setOnClickListener(this);
    }

    @SuppressLint("SetTextI18n")
    private void showTotalMoney() {
        // Lucky type uses the typed amount as the total. Normal type multiplies: 3 packets at 0.5
        // gives 1.5.
        if (redpacketType == 0) {
            totleMoney = redMoney;
        } else {
            double num = redNum;
            double mon = redMoney;
            totleMoney = num * mon;
        }
        // Totals above 200 show the max hint and block submission.
        if (totleMoney > 200) {
            tv_redpacket_max_hint.setVisibility(View.VISIBLE);
            tv_redpacket_max_hint.setText(R.string.redpacket_max_hint);
            bt_next.setEnabled(false);
            bt_next.setBackgroundResource(R.drawable.n_login_signin_btn_pressed);
        } else {
            tv_redpacket_max_hint.setVisibility(View.GONE);

            // Zero or negative totals block submission without a hint. Otherwise each packet needs
            // at least one cent: 5 packets with a 0.03 total give 3 cents, which is fewer than 5,
            // so the min hint shows.
            if (totleMoney <= 0) {
                bt_next.setEnabled(false);
                bt_next.setBackgroundResource(R.drawable.n_login_signin_btn_pressed);
            } else if (redNum > DoubleUtils.mul(totleMoney, 100)) {
                //分数小于红包个数
                bt_next.setEnabled(false);
                bt_next.setBackgroundResource(R.drawable.n_login_signin_btn_pressed);
                tv_redpacket_max_hint.setVisibility(View.VISIBLE);
                tv_redpacket_max_hint.setText(R.string.redpacket_min_hint);
            } else {
                bt_next.setEnabled(true);
                bt_next.setBackgroundResource(R.drawable.n_login_signin_btn_normal);

            }
        }
        // Shows the raw double text after the "¥" sign, e.g. "¥1.5".
        tv_total_money.setText("¥" + totleMoney);
    }
    @Override
    protected DataFromServer queryData(String... params) {
        return null;
    }

    @Override
    protected void refreshToView(Object dataFromServer) {

    }

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.bt_next:
                // A new task starts on each click; its `onPreExecute` disables the button until a
                // response arrives.
                new SendRedPacketSubmitAsyncTask().execute();
                break;
            //随机切换默认语
            case R.id.tv_replace:
                // Wraps to 0 after the last preset: with 5 entries, 4 goes to 0. Only the hint
                // changes; a blank field sends the hinted preset.
                select_describe_position++;
                if (select_describe_position >= redpacket_describeArray.length) {
                    select_describe_position = 0;
                }
                et_redpacket_describe.setHint(getString(redpacket_describeArray[select_describe_position]));
                break;
            //拼手气和普通切换
            case R.id.tv_switch_redpacket_type:
                settTvShowContent();
                break;
        }
    }

    /**
     * Toggles the packet type and rewrites the amount field so the total is kept.
     */
    private void settTvShowContent() {
        if (redpacketType == 0) {
            redpacketType = 1;
            tv_redpacket_type_hint.setText(R.string.redpacket_type_hint_normal);
            tv_switch_redpacket_type.setText(R.string.redpacket_type_switch_luck);
            tv_redpacket_hint_title.setText(R.string.redpacket_title_normal);
            //拼手气转换成普通
            redMoney=DoubleUtils.division(Double.valueOf(totleMoney),Double.valueOf(redNum));
            // `%s` gives the double's plain text, e.g. "2.0".
            et_redpacket_money.setText(String.format("%s", redMoney));
            //显示具体的金额
            showTotalMoney();
        } else if (redpacketType == 1) {
            redpacketType = 0;
            tv_redpacket_type_hint.setText(R.string.redpacket_type_hint_luck);
            tv_switch_redpacket_type.setText(R.string.redpacket_type_switch_normal);
            tv_redpacket_hint_title.setText(R.string.redpacket_title_luck);
            // 3 packets at 2 each put "6.0" back in the field. The money watcher then recomputes
            // the total under the lucky type.
            et_redpacket_money.setText(String.format("%s", totleMoney));
        }
    }



    /**
     * Builds the request from the current fields; called from the task's `doInBackground`.
     */
    public RedPacketBean getFormData() {
        //当前登录的用户信息对象uid
        UserElementEntity current_user = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
        RedPacketBean redPacketBean = new RedPacketBean();
        // Sends cents as a whole-number string. `Math.round` absorbs floating error, so 0.29 × 100
        // (28.999…) becomes "29".
        redPacketBean.setAmount(String.valueOf(Math.round(totleMoney * 100)));
        // A blank greeting falls back to the preset currently shown as the hint.
        if (TextUtils.isEmpty(et_redpacket_describe.getText().toString().trim())) {
            redPacketBean.setDesc(getString(redpacket_describeArray[select_describe_position]));
        } else {
            redPacketBean.setDesc(et_redpacket_describe.getText().toString().trim());
        }
        redPacketBean.setMis_user_uid(mis_user_uid);
        // Type and count are sent as strings.
        redPacketBean.setType(redpacketType + "");
        redPacketBean.setChat_type(chat_type);
        redPacketBean.setNumber(redNum + "");
        redPacketBean.setUser_uid(current_user.getUser_uid());
        return redPacketBean;

    }
    /**
     * 后台异步线程：提交发送红包表单
     *
     */
    @SuppressLint("StaticFieldLeak")
    protected class SendRedPacketSubmitAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer> {
        private RedPacketBean redPacketData = null;

        SendRedPacketSubmitAsyncTask() {
            // The progress text shown while submitting is `general_submitting`.
            super(RedPacketActivity.this, RedPacketActivity.this.$$(R.string.general_submitting));
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //设置为不可编辑，防止重复提交
            bt_next.setEnabled(false);
            bt_next.setBackgroundResource(R.drawable.n_login_signin_btn_pressed);
        }
        @Override
        protected DataFromServer doInBackground(String... params) {
            // Form data is read when the task runs, so it reflects the input at that moment.
            redPacketData = getFormData();
            return HttpRestHelper.submitSendRedPacketToServer(redPacketData);
        }

        @Override
        protected void onPostExecute(DataFromServer dataFromServer) {
            super.onPostExecute(dataFromServer);
            //设置可编辑
            bt_next.setEnabled(true);
            bt_next.setBackgroundResource(R.drawable.n_login_signin_btn_normal);
        }

        @Override
        protected void onPostExecuteImpl(Object dataFromServer) {
            Log.d(TAG, "onPostExecuteImpl: " + dataFromServer);
            // A non-null response is parsed as `ResultBean` JSON. Code 0 returns the result, code
            // 3 asks the user to recharge, any other code toasts the raw response, and null opens
            // an error dialog.
            if (dataFromServer != null) {
                ResultBean result = new Gson().fromJson(dataFromServer.toString(), ResultBean.class);
                if (result.getResultCode() == 0) {
                    Intent intent = new Intent();
                    // The server's result value is passed back as the packet id.
                    intent.putExtra("redPacketId", result.getResultValue());
                    // Resolves the greeting the same way `getFormData` did, so the caller receives
                    // the text that was sent.
                    if (TextUtils.isEmpty(et_redpacket_describe.getText().toString().trim())) {
                        intent.putExtra("redPacketDescribe", getString(redpacket_describeArray[select_describe_position]));
                    } else {
                        intent.putExtra("redPacketDescribe", et_redpacket_describe.getText().toString().trim());
                    }
                    RedPacketActivity.this.setResult(RESULT_OK, intent);
                    RedPacketActivity.this.finish();

                } else if (result.getResultCode() == 3) {
                    ToastUtil.show(context, "请先充值");
                } else {
                    ToastUtil.show(context, dataFromServer.toString());
                }
            } else {
                new MaterialDialog.Builder(context)
                        .title(R.string.general_error)
                        .content(R.string.redpacket_form_error_message)
                        .positiveText(R.string.general_ok)
                        .negativeText(R.string.general_cancel)
                        .show();
            }

        }
    }

}
