/*
 * Builds the list shown on the contact-picking screen, choosing between roster users and groups by
 * the integer stored under "fromActivity" in the fragment's arguments. newInstance puts that
 * integer into the arguments, and init reads it back to pick an adapter and fill it from the IM
 * client's roster or group provider. Mode 2 lists all roster users, mode 3 lists groups, and mode
 * 1 lists roster users after filtering. When the adapter ends up with no rows, the list is hidden
 * and an alternative layout is shown instead.
 */
package com.renvovan.rainbowchat.selectContacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.AListAdapter2;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;

import java.util.ArrayList;

public class ContactsMemberFragment extends Fragment {

    private ListView listView;
    private LinearLayout view_addGroupLL;
    private TextView tv_hint;
    private AListAdapter2 contactsAdapter;
    private int fromActivity;
    private Bundle bundle;

    /**
     * The mode is written into the caller's bundle, or into a fresh one when bundle is null, so
     * any "fromActivity" value already there is replaced. The adapters later read the same bundle
     * for their own keys.
     */
    public static ContactsMemberFragment newInstance(int fromActivity, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("fromActivity", fromActivity);
        ContactsMemberFragment friendListFragment = new ContactsMemberFragment();
        friendListFragment.setArguments(bundle);
        return friendListFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_member, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        listView = (ListView) view.findViewById(R.id.listView);
        view_addGroupLL = (LinearLayout) view.findViewById(R.id.view_addGroupLL);
        tv_hint = (TextView) view.findViewById(R.id.tv_hint);
        Bundle bundle = getArguments();
        // Arguments are read once here, so changing them after the view is created has no effect
        // on the list already built.
        if (bundle.getInt("fromActivity") == 2) {//转发单独聊天消息
            ArrayListObservable<UserElementEntity> userListObservable = MyApplication.getInstance(getContext()).getIMClientManager()
                    .getRosterProvider().getRosterData(getContext(), false);
            contactsAdapter = new ContactsAdapter(getContext(), bundle);
            // The list is set only when the provider returned a non-empty roster, so an empty or
            // null result leaves the adapter's initial list in place for the emptiness check
            // below.
            if (userListObservable != null && userListObservable.getDataList().size() > 0) {
                contactsAdapter.setListData(userListObservable.getDataList());
            }
        } else if (bundle.getInt("fromActivity") == 3) {//转发群消息
            contactsAdapter = new GroupsAdapter(getContext(), bundle);
            ArrayListObservable<GroupEntity> groupListObservable = MyApplication.getInstance(getContext()).getIMClientManager()
                    .getGroupsProvider().getGroupsListData(getContext(), false);
            if (groupListObservable != null && groupListObservable.getDataList().size() > 0) {
                contactsAdapter.setListData(groupListObservable.getDataList());
            }
        } else if (bundle.getInt("fromActivity") == 1) {//创建群组
            ArrayListObservable<UserElementEntity> userListObservable = MyApplication.getInstance(getContext()).getIMClientManager()
                    .getRosterProvider().getRosterData(getContext(), false);
            contactsAdapter = new ContactsAdapter(getContext(), bundle);
            // In mode 1 the caller may pass "chat_uid" to leave the current chat partner out of
            // the selectable members.
            String chat_uid = bundle.getString("chat_uid", null);
            if (userListObservable != null && userListObservable.getDataList().size() > 0) {
                ArrayList<UserElementEntity> userList = new ArrayList<>();
                for (UserElementEntity userElementEntity : userListObservable.getDataList()) {
                    // Example: with chat_uid "42", both the "000000" entry and the entry with uid
                    // "42" are dropped. With chat_uid empty or missing, only the "000000" entry is
                    // dropped.
                    if (!userElementEntity.getUser_uid().equals("000000") && (TextUtils.isEmpty(chat_uid) || !userElementEntity.getUser_uid().equals(chat_uid))) {//去掉系统聊天
                        userList.add(userElementEntity);
                    }
                }
                contactsAdapter.setListData(userList);
            }
        }
        listView.setAdapter(contactsAdapter);

        // This covers both a null list and an empty one, including the case where filtering
        // removed every entry.
        if (contactsAdapter.getListData() == null || contactsAdapter.getListData().size() < 1) {
            listView.setVisibility(View.GONE);
            view_addGroupLL.setVisibility(View.VISIBLE);
            // In group-forward mode the empty layout is shown without its hint text.
            if (bundle.getInt("fromActivity") == 3) {
                tv_hint.setVisibility(View.GONE);
            }
        }
    }

}
