/*
 * Form screen for adding a bank card, with fields for the holder name, the card number and the
 * bank name. Each edit to the number strips spaces and runs a Luhn check through checkBankCard and
 * getBankCardCheckCode. Only a passing number fills in the bank name and enables submit. onClick
 * hands the user id and the three fields to SubmitBankAsync. A CardEvent with isComplete true,
 * received on the main thread, hides the whole form and shows the completion views; the bus
 * registration made in initViews is dropped in onDestroy.
 */
package com.renvovan.rainbowchat.logic.more.wallet;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.more.wallet.dto.BankInfoBean;
import com.renvovan.rainbowchat.logic.more.wallet.dto.CardBean;
import com.renvovan.rainbowchat.logic.more.wallet.dto.CardEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddCardsActivity extends DataLoadableActivity implements View.OnClickListener {

    private static final String TAG = AddCardsActivity.class.getSimpleName();
    private MyEditText mCardNum;
    private EditText mName, mCardName;
    private Button mSubmitBtn;
    private ImageView holder_line, card_num_line, card_type_line, card_complete;
    private TextView cardholder, text_card_num, card_type, add_complete;
    /**
     * Rebuilt from the number each time it passes the check; its bank name fills the card-name
     * field.
     */
    private BankInfoBean bankinfobean;
    /**
     * The number with spaces removed, rewritten on every edit and read by onClick; it is null
     * until the first edit, which TextUtils.isEmpty treats as empty.
     */
    private String cardNum;

    @Override
    protected void initViews() {
        customeTitleBarResId = R.id.activity_titleBar;
        setContentView(R.layout.activity_add_cards);
        setTitle("添加银行卡");

        mName = findViewById(R.id.ed_name);
        mCardName = findViewById(R.id.ed_card_name);
        mCardNum = findViewById(R.id.ed_card);
        mSubmitBtn = findViewById(R.id.submit_card);
        holder_line = findViewById(R.id.holder_line);
        card_num_line = findViewById(R.id.card_num_line);
        card_type_line = findViewById(R.id.card_type_line);
        cardholder = findViewById(R.id.cardholder);
        text_card_num = findViewById(R.id.text_card_num);
        card_type = findViewById(R.id.card_type);
        add_complete = findViewById(R.id.addComplete);
        card_complete = findViewById(R.id.card_complete);

        mCardNum.setContentType(1);
        mSubmitBtn.setOnClickListener(this);
        mSubmitBtn.setEnabled(false);
        // Needed for cardEvent to receive CardEvent posts; paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);

        /** 卡号输入框监听 */
        mCardNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spaces are removed so that a grouped entry is checked as plain digits.
                cardNum = mCardNum.getText().toString().replace(" ","");

                if (cardNum!=null){
                    // A valid number enables the button, and it is disabled again when the number
                    // later becomes invalid.
                    if (checkBankCard(cardNum)){
                        bankinfobean = new BankInfoBean(cardNum);
                        // Overwrites the field on each passing edit, replacing anything typed
                        // there.
                        mCardName.setText(bankinfobean.getBankName());
                        if (bankinfobean!=null){
                            mSubmitBtn.setEnabled(true);
                        }
                    } else {
                        mSubmitBtn.setEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    protected DataFromServer queryData(String... args) {
        return null;
    }


    @Override
    protected void refreshToView(Object returnValue) {

    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the default bus from holding and calling this activity after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
             if (v.getId() == R.id.submit_card) {
                 // All three fields must be non-blank; the holder name is checked nowhere else, so
                 // the enabled button does nothing while that name is empty.
                 if (!TextUtils.isEmpty(mName.getText().toString().trim()) &&
                    !TextUtils.isEmpty(cardNum) &&
                    !TextUtils.isEmpty(mCardName.getText().toString().trim())){

                 // Arguments go in the order user id, card number, holder name, bank name; the
                 // names are trimmed, and the number is already free of spaces.
                 new SubmitBankAsync().execute(MyApplication.getInstance(context)
                         .getIMClientManager().getLocalUserInfo().getUser_uid(),
                         cardNum,
                         mName.getText().toString().trim(),
                         mCardName.getText().toString().trim()
                 );
             }
        }
    }

    /**
     * 校验过程：
     * <p>
     * 1、从右到左，奇数位（校验位位数为0）乘2 （如果乘以2的结果大于9，例如18，将结果的个位数和十位数相加，即1+8=9，以此结果9作为此数字乘以2的结果）；
     * <p>
     * 2、把步骤1的结果相加；
     * <p>
     * 3、从右到左，偶数位（校验位位数为1）乘1；
     * <p>
     * 4、把步骤2和步骤3的结果相加；
     * <p>
     * 5、如果步骤4能够被10整除，则此银行卡号能通过Luhn算法验证，否则验证不通过；
     *
     * @param cardId 带校验的bank cardNum
     * @return 校验是否通过
     */
    public static boolean checkBankCard(String cardId) {
        // Only 15 to 19 characters are accepted; the last character is the check digit, and the
        // rest are used to compute the expected one.
        if (cardId.length() >= 15 && cardId.length() <= 19) {
            char bit = getBankCardCheckCode(cardId
                    .substring(0, cardId.length() - 1));
            // 'N' marks a payload that is empty or holds a non-digit, so such input fails here.
            if (bit == 'N') {
                return false;
            }
            // Compares chars, and the computed digit is '0' to '9', so a non-digit last character
            // never matches.
            return cardId.charAt(cardId.length() - 1) == bit;
        }
        return false;
    }

    /**
     * 从不含校验位的银行卡卡号采用 Luhm 校验算法获得校验位
     *
     * @param nonCheckCodeBankCard
     * @return
     */

    public static char getBankCardCheckCode(String nonCheckCodeBankCard) {
        // matches requires the whole string to be digits, so any letter, space or sign also yields
        // 'N'.
        if (nonCheckCodeBankCard == null
                || nonCheckCodeBankCard.trim().length() == 0
                || !nonCheckCodeBankCard.matches("\\d+")) {
            //如果传的不是数据返回N
            return 'N';
        }
        char[] chs = nonCheckCodeBankCard.trim().toCharArray();
        int luhmSum = 0;
        // j is 0 at the rightmost payload digit, so that digit and every second one to its left
        // are doubled; once the check digit is appended, these become the second-from-right
        // positions that Luhn doubles.
        for (int i = chs.length - 1, j = 0; i >= 0; i--, j++) {
            int k = chs[i] - '0';
            if (j % 2 == 0) {
                k *= 2;
                // Adds the two digits of a doubled value: 8 doubles to 16, and 16/10 + 16%10 gives
                // 7; values under 10 are unchanged.
                k = k / 10 + k % 10;
            }
            luhmSum += k;
        }
        // Picks the digit that brings the sum up to a multiple of 10. For the payload 7992739871
        // the sum is 67, 67 % 10 is 7, and 10 - 7 gives '3'; a sum already ending in 0 gives '0'.
        return (luhmSum % 10 == 0) ? '0' : (char) ((10 - luhmSum % 10) + '0');
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cardEvent (CardEvent event){
        Log.d(TAG,"我到这里了");
        // Events with isComplete false are ignored and leave the form as it is.
        if (event.isComplete()){
            mName.setVisibility(View.GONE);
            mCardName.setVisibility(View.GONE);
            mCardNum.setVisibility(View.GONE);
            holder_line.setVisibility(View.GONE);
            card_num_line.setVisibility(View.GONE);
            card_type_line.setVisibility(View.GONE);
            cardholder.setVisibility(View.GONE);
            text_card_num.setVisibility(View.GONE);
            card_type.setVisibility(View.GONE);
            mSubmitBtn.setVisibility(View.GONE);
            add_complete.setVisibility(View.VISIBLE);
            card_complete.setVisibility(View.VISIBLE);
        }
    }
}
