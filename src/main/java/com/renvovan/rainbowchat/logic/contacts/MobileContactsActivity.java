/*
 * Shows the device's phone contacts in a list without paging, with an invite button on each row.
 * initViews builds the list and adapter, then checks the contacts permission. Once access is
 * granted, or directly below API 23, readPhone loads every contact number from the contacts
 * provider into phoneInfoList, the list given to the adapter. It then sorts the list with
 * PhoneBeanComparator and refreshes the adapter. Each contact yields one PhoneBean per phone
 * number, tagged with sortLetters derived from the spelled form of the name, so the adapter can
 * draw letter headers.
 */
package com.renvovan.rainbowchat.logic.contacts;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.activity.coutry.Tools.CharacterParserUtil;
import com.welrilix.baselib.activity.coutry.Tools.GetCountryNameSort;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.PhoneBean;
import com.renvovan.rainbowchat.permission.PermissionManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileContactsActivity extends DataLoadableActivity  implements BaseRecycleAdapter.OnItemClickListener {
    List<PhoneBean> phoneInfoList ;
    MobeleContactsAdapter mAdapter;
    private SuperRecyclerView recycleview;
    @Override
    protected void initViews() {
        this.customeTitleBarResId = R.id.activity_titleBar;
        setContentView(R.layout.activity_records);
        this.setTitle(R.string.contacts);
        recycleview = (SuperRecyclerView) findViewById(R.id.recycleview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleview.setLayoutManager(layoutManager);

        // Refresh and load-more are off because the whole contact list is read in one pass.
        recycleview.setRefreshEnabled(false);
        recycleview.setLoadMoreEnabled(false);
        // initAdapter must run before the permission check: below API 23 readPhone runs
        // synchronously and uses phoneInfoList and mAdapter, which initAdapter creates.
        initAdapter();
        permissionCheckCONTACTS();
    }
    private void initAdapter() {
        if (mAdapter == null) {
            phoneInfoList = new ArrayList<PhoneBean>();
            mAdapter = new MobeleContactsAdapter(this, phoneInfoList);
            mAdapter.setEmptyView(emptyView());
            mAdapter.setOnItemClickListener(this);
            recycleview.setAdapter(mAdapter);
        }
    }

    private View emptyView() {
        ViewGroup content = findViewById(android.R.id.content);
        // Passing the content view as parent with attachToRoot false lets the layout params
        // resolve without adding the view to the screen.
        View view = LayoutInflater.from(context).inflate(R.layout.emptyview, content, false);
        ImageView iv_empty;
        iv_empty = view.findViewById(R.id.iv_empty);
        TextView tv_empty = view.findViewById(R.id.tv_empty);
        tv_empty.setText("暂无数据");
        return view;
    }

    @Override
    public void onItemClick(View view, Object item, int position) {

    }

    /**
     * Returns null: this screen reads contacts from the device provider, not from a server.
     */
    @Override
    protected DataFromServer queryData(String... params) {
        return null;
    }

    @Override
    protected void refreshToView(Object changedData) {

    }

    /**
     * 检查CONTACTS权限
     */
    private void permissionCheckCONTACTS() {
        // Below API 23 permissions are granted at install time, so contacts are read immediately
        // with no request.
        if (Build.VERSION.SDK_INT < 23) {
            readPhone();
            return;
        }

        // 提示拒绝权限后的说明
        Observer cancelObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                List<String> deniedStr = (List<String>) arg;
                String notgrantedValueTmpl = getResources().getString(R.string.rb_permission_fail_to_cancel);

                // The denied list is passed as a single varargs element, so {0} in the template
                // receives the List's toString; a list holding one name P fills it with "[P]".
                String notgrantedValueTipToShow = MessageFormat.format(notgrantedValueTmpl, deniedStr);

                // 提示用户去开启权限
                WidgetUtils.showToastLong(context, notgrantedValueTipToShow, WidgetUtils.ToastType.WARN);
            }
        };

        PermissionManager.requestPermission_READ_CONTACTS((Activity) context, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                readPhone();
            }
        }, cancelObserver);
    }

    private void readPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
         List<PhoneBean> phoneInfoListTemp = getPhoneInfo();
        phoneInfoList.addAll(phoneInfoListTemp);
        PhoneBeanComparator pinyinComparator = new PhoneBeanComparator();
        // Sorting after appending orders the whole list: "@" tags first, "#" tags last and the
        // rest by string comparison, which the adapter's header logic relies on.
        Collections.sort(phoneInfoList, pinyinComparator);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 获取手机联系人
     */
    public List<PhoneBean> getPhoneInfo() {
        List<PhoneBean> list = new ArrayList<>();
        Uri uri = ContactsContract.Contacts.CONTENT_URI;  //联系人的Uri
        String[] projection = {
                ContactsContract.Contacts._ID,  // 联系人的ID
                ContactsContract.Contacts.DISPLAY_NAME // 联系人的姓名
        };
        // The projection fixes the column order, so getLong(0) is the ID and getString(1) the
        // name. A null or empty cursor yields an empty list.
        Cursor cursor = context.getContentResolver().query(uri, projection,
                null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            GetCountryNameSort countryNameSort = new GetCountryNameSort();
            CharacterParserUtil parser = new CharacterParserUtil();
            do {
                Long contactid = cursor.getLong(0);  //联系人的ID
                String name = cursor.getString(1);//获得联系人姓名
                // Each contact triggers one more Phone query, filtered by contact_id, that returns
                // all of that contact's numbers. A contact with two numbers becomes two
                // PhoneBeans, and one with no numbers adds nothing.
                String[] pnum = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                };//需要查询的字段
                // 查询该联系人的电话信息
                Cursor cursorNum = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        pnum,
                        "contact_id=" + contactid,
                        null, null);
                if (cursorNum != null && cursorNum.moveToFirst()) {
                    do {
                        String num = cursorNum.getString(0);
                        // The spelled form is recomputed for every number of the same contact.
                        String selling = parser.getSelling(name);
                        PhoneBean phoneBean = new PhoneBean(name, num, selling);
                        String sortString = countryNameSort.getSortLetterBySortKey(selling);
                        // If the spelled form yields no sort letter, the raw name is tried
                        // instead.
                        if (sortString == null) sortString = countryNameSort.getSortLetterBySortKey(name);
                        phoneBean.sortLetters = sortString;
                        //将PhoneBean对象添加到列表中
                        list.add(phoneBean);
                    } while (cursorNum.moveToNext());
                }
                // Each per-contact cursor is closed before moving on, so at most two cursors are
                // open at a time.
                if (cursorNum != null) {
                    cursorNum.close();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    private String formatPhoneNum(String source) {
        // Every non-digit character is removed; the alternative of "+" followed by four non-digits
        // only matches text the second branch would remove anyway. Example: "+86 138-0000" becomes
        // "861380000".
        Pattern p = Pattern.compile("(\\+[^0-9][^0-9][^0-9][^0-9])|[^0-9]");
        Matcher m = p.matcher(source);
        return m.replaceAll("");
    }
}
