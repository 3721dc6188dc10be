/*
 * Filters a group member list by the text in a search box and switches between the list view and a
 * generated "no match" panel. Callers chain the setters and then call init(). init and the
 * listeners use the view, adapter and data fields without null checks, so every setter must run
 * first. init wires three triggers: the clear button, the HOME key in the search box, and a text
 * watcher. Each trigger either restores the full list or runs searchGroupData. searchGroupData
 * collects matches in a LinkedHashSet, copies them into a reusable list for the adapter, and
 * reports an empty result through emptyState.
 */
package com.renvovan.rainbowchat.logic.chat_group.impl;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.android.widget.AListAdapter2;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class GroupDataSearchWrapper {

    private EditText etSearch;
    private View ivSearchClear;
    private ArrayList<GroupMemberEntity> staticListData;
    private AListAdapter2<GroupMemberEntity> groupListAdapter;
    /**
     * Scratch set for one search pass. It is created lazily and cleared once its contents have
     * been copied into mSearchDataReal.
     */
    private LinkedHashSet<GroupMemberEntity> mSearchData;
    /**
     * The list handed to the adapter after a successful search. It stays null until some search
     * finds at least one match.
     */
    private ArrayList<GroupMemberEntity> mSearchDataReal;
    private View mListView;
    private LinearLayout llEmptyParent;


    private Context mContext;

    public GroupDataSearchWrapper(Context context){
        this.mContext = context;
    }

    public GroupDataSearchWrapper setSearchView(EditText editText){
        this.etSearch = editText;
        return this;
    }

    public GroupDataSearchWrapper setViewClear(View view){
        this.ivSearchClear = view;
        return this;
    }

    public GroupDataSearchWrapper setOriginData(ArrayList<GroupMemberEntity> data){
        this.staticListData = data;
        return this;
    }

    public GroupDataSearchWrapper setBaseAdapter(AListAdapter2<GroupMemberEntity> groupBaseAdapter){
        this.groupListAdapter = groupBaseAdapter;
        return this;
    }

    public GroupDataSearchWrapper setEmptyView(View view, LinearLayout llEmptyParent){
        // Anything other than exactly two children is rebuilt as an image above a text view. With
        // two children, only the second slot is adjusted: it is a nested layout whose first child
        // gets the message and whose second child is hidden, or it is replaced by a fresh text
        // view.
        if (llEmptyParent.getChildCount() != 2){
            llEmptyParent.removeAllViews();
            llEmptyParent.setOrientation(LinearLayout.VERTICAL);
            llEmptyParent.setBackgroundColor(mContext.getResources().getColor(R.color.common_content_bg_gray));
            llEmptyParent.setGravity(Gravity.CENTER);
            llEmptyParent.addView(createImageView());
            llEmptyParent.addView(createTextView());
        } else {
            View viewChild = llEmptyParent.getChildAt(1);
            if (viewChild instanceof LinearLayout){
                LinearLayout childLayout = (LinearLayout) viewChild;
                if (childLayout.getChildCount() == 2){
                    ((TextView)childLayout.getChildAt(0)).setText("未查询到对应成员");
                    childLayout.getChildAt(1).setVisibility(View.GONE);
                } else {
                    childLayout.removeAllViews();
                    childLayout.addView(createTextView());
                }
            } else {
                llEmptyParent.removeViewAt(1);
                llEmptyParent.addView(createTextView());
            }
        }
        // emptyState toggles these two views, so they must be set before any search or clear runs.
        this.mListView = view;
        this.llEmptyParent = llEmptyParent;
        return this;
    }

    public void init(){
        ivSearchClear.setOnClickListener(v -> {
            // setText(null) also fires afterTextChanged with an empty string, which runs the same
            // reset as the lines below.
            etSearch.setText(null);
            emptyState(false);
            groupListAdapter.setListData(staticListData);
            // mSearchData is created before mSearchDataReal can be, so checking only
            // mSearchDataReal covers both collections.
            if (mSearchDataReal != null){
                mSearchData.clear();
                mSearchDataReal.clear();
            }
        });
        etSearch.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_HOME) {
                // This cast requires the Context passed to the constructor to be an Activity.
                View view = ((Activity)mContext).getCurrentFocus();
                if (view != null) {
                    InputMethodManager manager = ((InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
                    manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Re-runs the search on the current text, then empties both collections.
                searchGroupData(etSearch.getText().toString());

                if (mSearchDataReal != null){
                    mSearchData.clear();
                    mSearchDataReal.clear();
                }
            }
            // Returning false leaves the key event unconsumed, so normal key handling still
            // happens.
            return false;
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty query hides the clear button and puts the unfiltered list back on the
                // adapter.
                if (s.toString().equals("")){
                    ivSearchClear.setVisibility(View.GONE);
                    emptyState(false);
                    groupListAdapter.setListData(staticListData);
                    if (mSearchDataReal != null) {
                        mSearchData.clear();
                        mSearchDataReal.clear();
                    }
                } else {
                    ivSearchClear.setVisibility(View.VISIBLE);
                    // Every non-empty edit rescans the whole of staticListData.
                    searchGroupData(s.toString());
                }
            }
        });
    }

    private void searchGroupData(String content) {
        if (mSearchData == null) {
            mSearchData = new LinkedHashSet<>();
        }
        // A null query returns before touching the views, so the list and panel stay as they were.
        if (content == null){
            return;
        }
        // For each member, the roster is asked for friend info by uid. Nickname, group nickname
        // and ex12 are case-sensitive substring matches. Pinyin is compared against the
        // upper-cased query: the query "zh" matches a pinyin value containing "ZH".
        for (GroupMemberEntity groupMemberEntity : staticListData) {
            UserElementEntity vo = MyApplication.getInstance2().getIMClientManager().getRosterProvider()
                    .getFriendInfoByUid(groupMemberEntity.getUser_uid());
            // A friend entry with a null ex12 is simply not matched on that field.
            if ((groupMemberEntity.getNickname() != null && groupMemberEntity.getNickname().contains(content))
                    || (groupMemberEntity.getNickname_ingroup() != null && groupMemberEntity.getNickname_ingroup().contains(content))
                    || (vo != null && vo.getEx12() != null && vo.getEx12().contains(content))
                    || (groupMemberEntity.getPinyin() != null && groupMemberEntity.getPinyin().contains(content.toUpperCase()))) {
                // The LinkedHashSet keeps members in list order and drops repeats, as judged by
                // GroupMemberEntity equality.
                mSearchData.add(groupMemberEntity);
            }
        }
        // On a match, the set is copied into the reused list, cleared for the next pass, and the
        // list is shown. With no match, only the empty panel is shown and the adapter keeps its
        // previous data.
        if (mSearchData != null && mSearchData.size() > 0) {
            if (mSearchDataReal == null) {
                mSearchDataReal = new ArrayList<>();
            }
            mSearchDataReal.clear();
            mSearchDataReal.addAll(mSearchData);
            mSearchData.clear();
            groupListAdapter.setListData(mSearchDataReal);
            emptyState(false);
        } else {
            emptyState(true);
        }
    }


    /**
     * The list view and the empty panel are always set to opposite states: one VISIBLE and the
     * other GONE.
     */
    private void emptyState(boolean isEmpty) {
        if (isEmpty){
            mListView.setVisibility(View.GONE);
            llEmptyParent.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            llEmptyParent.setVisibility(View.GONE);
        }
    }

    private TextView createTextView() {
        TextView textView = new TextView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setText("未查询到对应成员");
        textView.setTextColor(mContext.getResources().getColor(R.color.gray_dark_for_text));
        textView.setTextSize(dp2px(20f));
        textView.setLayoutParams(params);
        return textView;
    }

    private ImageView createImageView() {
        ImageView iv = new ImageView(mContext);
        // The image is 98.5 dp square, converted to whole pixels for the current screen.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp2px(98.5f), dp2px(98.5f));
        iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.chatting_list_no_lover_icon));
        iv.setLayoutParams(params);
        return iv;
    }

    /**
     * Multiplies by the display density and truncates toward zero. At density 2.0, 98.5 dp gives
     * 197 px. At density 1.5, it gives 147.75, which becomes 147 px.
     */
    private int dp2px(float dpValue){
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue*scale);
    }
}
