/*
 * Activity that hosts ContactsMemberFragment in its content frame for choosing members or forward
 * targets. start launches it for a result with the mode in the "fromActivity" extra and an
 * optional "bundle" extra. initDataFromIntent reads the mode, and initViews then picks the title
 * and attaches the fragment. The fragment receives the mode and the bundle unchanged.
 */
package com.renvovan.rainbowchat.selectContacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 创建群组 转发
 */
public class ContactsSelectActivity extends DataLoadableActivity {

    /**
     * These values are the modes stored under "fromActivity", and the fragment and GroupsAdapter
     * branch on the same numbers.
     */
    public static final int USED_FOR_VIEW_SELECT_MEMBER = 1;
    public static final int USED_FOR_VIEW_FORWARD_INDIVIDUAL = 2;
    public static final int USED_FOR_VIEW_FORWARD_GROUP = 3;
    public static final String RESULT_DATA_ACCOUNT = "RESULT_DATA_ACCOUNT";
    
    public static final String RESULT_DATA_NAME = "RESULT_DATA_NAME";
    
    public static final String RESULT_TYPE = "RESULT_TYPE";
    
    private static final String TAG = ContactsSelectActivity.class.getSimpleName();
    private ArrayList<UserElementEntity> staticListData = null;
    private int usedForForInit = -1;
    
    private FrameLayout fl_content;

    private ContactsMemberFragment contactsMemberFragment;
    private FragmentManager manager;
    private FragmentTransaction transaction;

    /**
     * 启动本activity时要调用的静态方法.
     *
     * @param context
     * @param requestCode
     * @param usedFor
     * @param bundle
     * @see #USED_FOR_VIEW_SELECT_MEMBER
     * @see #USED_FOR_VIEW_FORWARD_INDIVIDUAL
     * @see #USED_FOR_VIEW_FORWARD_GROUP
     */
    public static void start(Context context, int requestCode, int usedFor, Bundle bundle) {
        // The context is cast to Activity so that startActivityForResult can be used, so callers
        // must pass an Activity. The result comes back under requestCode.
        Intent i = new Intent();
        i.putExtra("fromActivity", usedFor);
        if (bundle != null) {
            i.putExtra("bundle", bundle);
        }
        i.setClass(context, ContactsSelectActivity.class);
        ((Activity) context).startActivityForResult(i, requestCode);
    }
    
    @Override
    protected void initDataFromIntent() {
        // 获取本界面需要的必要数据
        IntentFactory.parseGroupMemberActivityIntent(getIntent());
        // A missing extra falls back to member selection. initViews reads this field to choose the
        // title and the fragment mode, so it has to be set first.
        this.usedForForInit = getIntent().getIntExtra("fromActivity", USED_FOR_VIEW_SELECT_MEMBER);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void initViews() {
        this.customeTitleBarResId = R.id.activity_titleBar;

        setContentView(R.layout.activity_content);
        // Any mode other than the three constants leaves the title unchanged.
        if (usedForForInit == USED_FOR_VIEW_SELECT_MEMBER) {
            setTitle("选择联系人");
        } else if (usedForForInit == USED_FOR_VIEW_FORWARD_INDIVIDUAL) {
            setTitle(R.string.forward_to_title);
        } else if (usedForForInit == USED_FOR_VIEW_FORWARD_GROUP) {
            setTitle(R.string.forward_to_title);
        }

        fl_content = (FrameLayout) findViewById(R.id.fl_content);
        //显示fragment
        manager = getSupportFragmentManager();
        // A fragment already present in fl_content, for example one restored by the
        // FragmentManager, is reused so that a second copy is not stacked on top of it.
        if (contactsMemberFragment == null) {
            contactsMemberFragment = (ContactsMemberFragment) manager.findFragmentById(R.id.fl_content);
        }
        if (contactsMemberFragment == null) {
            // The "bundle" extra may be absent. In that case newInstance creates an empty bundle
            // holding only the mode.
            contactsMemberFragment = ContactsMemberFragment.newInstance(usedForForInit, getIntent().getBundleExtra("bundle"));
        }

        // The isAdded check keeps a reused fragment from being added to the container a second
        // time.
        if (!contactsMemberFragment.isAdded()) {
            transaction = manager.beginTransaction();
            transaction.add(R.id.fl_content, contactsMemberFragment);
            transaction.commit();
        }
    }
    
    @Override
    protected void refreshToView(final Object dwzResponse) {

    }

    @Override
    protected DataFromServer queryData(String... params) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
