/*
 * Shows login choices in a full-width dialog pinned to the bottom of the screen. Its phone and
 * account rows toggle a caller's label and input field, passed in through setView, between phone
 * and account entry, and the verification row asks the hosting LoginActivity to switch to
 * LoginOtherFragment.
 */
package com.renvovan.rainbowchat.logic.launch;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvovan.rainbowchat.R;

public class BottomDialog extends Dialog implements View.OnClickListener {

    private LinearLayout llContent;
    private TextView phone_login;
    private TextView account_login;
    private TextView mTextView;
    private EditText mEditText;
    /**
     * Kept for the verification row, which casts it to LoginActivity, so the dialog must be built
     * with that activity as its context.
     */
    private Context mContext;

    public BottomDialog(@NonNull Context context) {
        super(context, R.style.Bottom_Dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_dialog);

        Window window = getWindow();

        // Bottom gravity, full width and content height make the dialog a sheet along the lower
        // edge of the screen.
        window.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(lp);

        initView();

    }

    private void initView() {
        llContent = findViewById(R.id.ll_content);
        phone_login = findViewById(R.id.phone_login);
        TextView verification_login = findViewById(R.id.verification_login);
        account_login = findViewById(R.id.account_login);
        TextView cancel = findViewById(R.id.cancel);

        phone_login.setOnClickListener(this);
        verification_login.setOnClickListener(this);
        cancel.setOnClickListener(this);
        account_login.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.phone_login) {
            // Switches to phone entry: shows the label, sets the phone hint, and swaps which
            // toggle row is visible so only the opposite choice is offered; every branch dismisses
            // the dialog.
            mTextView.setVisibility(View.VISIBLE);
            mEditText.setHint(R.string.login_form_hint_phone);
            account_login.setVisibility(View.VISIBLE);
            phone_login.setVisibility(View.GONE);
            dismiss();
        } else if (id == R.id.verification_login) {
            ((LoginActivity) mContext).switchfragment("LoginOtherFragment");
            dismiss();
        } else if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.account_login) {
            mTextView.setVisibility(View.GONE);
            mEditText.setHint(R.string.login_form_account);
            account_login.setVisibility(View.GONE);
            phone_login.setVisibility(View.VISIBLE);
            dismiss();
        }

    }

    /**
     * Must be called before the phone or account row is clicked, since those branches use both
     * views without a null check.
     */
    public void setView(TextView mTextView, EditText mEditText) {
        this.mEditText = mEditText;
        this.mTextView = mTextView;
    }
}
