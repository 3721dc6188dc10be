/*
 * Withdrawal screen that only sets its layout, title bar id and title; its load hooks return null
 * and draw nothing.
 */
package com.renvovan.rainbowchat.logic.more.wallet;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;

public class CashWithdrawalActivity extends DataLoadableActivity {


    @Override
    protected void initViews() {
        customeTitleBarResId = R.id.forget_password_title_bar;
        setContentView(R.layout.activity_cash_withdrawal);

        setTitle("提现");
    }

    @Override
    protected DataFromServer queryData(String... args) {
        return null;
    }

    @Override
    protected void refreshToView(Object returnValue) {

    }
}
