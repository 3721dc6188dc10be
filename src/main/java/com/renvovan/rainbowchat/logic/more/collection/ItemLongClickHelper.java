/*
 * Shows a floating menu for one item of a collection list and runs the chosen action on that item.
 * show reads the bean at the stored position from the adapter's data. It offers copy only for
 * msg_type 0 and always offers delete. Copy puts msg_content on the clipboard and shows a toast.
 * Delete starts an async request keyed by the bean's fingerprint, and on success simpleCallback
 * removes the entry at the same stored position from the adapter data.
 */
package com.renvovan.rainbowchat.logic.more.collection;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import com.selsatec.android.ToolKits;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.widget.WidgetUtils;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.welrilix.baselib.tools.DisplayUtil;
import com.renvovan.rainbowchat.api.CollectionDeleteAsync;
import com.renvovan.rainbowchat.bean.CollectionBean;

import java.util.ArrayList;
import java.util.List;

public class ItemLongClickHelper {

    /**
     * Cast to Activity for the menu, clipboard and toast calls, so it must be an Activity instance
     * or those casts throw.
     */
    private Context mContext;
    //定义上下文菜单ID
    private final int CONTEXT_MENU_ID_COPY = 1;
    /**
     * Only ids 1 and 2 are ever added to the menu; the listener's switch dispatches on these ids
     * rather than on the clicked row index.
     */
    private final int CONTEXT_MENU_ID_DELECT = 2;
    private final int CONTEXT_MENU_ID_FORWARD_INDIVIDUAL = 4;
    private final int CONTEXT_MENU_ID_FORWARD_GROUP = 5;

    BaseRecycleAdapter mListAdapter;
    /**
     * Set by show and read later by the menu listener, so each action works on the bean captured
     * at the last show call.
     */
    CollectionBean collectionBean;
    int listItemPosition;

    public ItemLongClickHelper(Context context, BaseRecycleAdapter baseRecycleAdapter, int listItemPosition, boolean useListViewMode){
        mContext = context;
        mListAdapter = baseRecycleAdapter;
        this.listItemPosition = listItemPosition;
    }

    public void show(View view) {
        // Precondition: listItemPosition is a valid index into mData, and the element there is a
        // CollectionBean.
        collectionBean = (CollectionBean) mListAdapter.mData.get(listItemPosition);
        if (collectionBean == null) return;
        List<MenuItem> menus = new ArrayList<>();
        // Only type 0 gets a copy entry. For any other type the menu holds just the delete entry,
        // at index 0.
        if (collectionBean.getMsg_type() == 0) {
            menus.add(new MenuItem().setItem("复制内容").setItemActionId(CONTEXT_MENU_ID_COPY));
        }
        menus.add(new MenuItem().setItem("删除").setItemActionId(CONTEXT_MENU_ID_DELECT));
        FloatMenu floatMenu = new FloatMenu((Activity) mContext);
        floatMenu.items(menus);
        floatMenu.setOnItemClickListener((itemView, position) -> {
            // The click position indexes menus in insertion order. For a type 0 item, position 1
            // is delete; for any other type, position 0 is.
            MenuItem itemBean = menus.get(position);
            if (itemBean == null) return;
            int id = itemBean.getItemActionId();
            switch (id) {
                case CONTEXT_MENU_ID_COPY: {
                    ToolKits.copyTextToClipborad((Activity) mContext, collectionBean.getMsg_content());
                    WidgetUtils.showToast((Activity) mContext, "复制成功", WidgetUtils.ToastType.OK);
                    break;
                }
                case CONTEXT_MENU_ID_DELECT: {
                    // The list is not touched here; the entry is removed only when the callback
                    // reports success.
                    CollectionDeleteAsync collectionDeleteAsync = new CollectionDeleteAsync(mContext, true);
                    collectionDeleteAsync.setSimpleCallback(simpleCallback);
                    collectionDeleteAsync.execute(collectionBean.getFingerprint());
                    break;
                }
                case CONTEXT_MENU_ID_FORWARD_INDIVIDUAL: {
                    break;
                }
                case CONTEXT_MENU_ID_FORWARD_GROUP: {
                    break;
                }
            }
        });
        // The gravity overload is used only at KITKAT or above, where the menu is shifted 30dp
        // left; older versions use the plain drop-down raised by 20dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            floatMenu.showAsDropDown(view, -DisplayUtil.dip2px(30), 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else {
            floatMenu.showAsDropDown(view, 0, -DisplayUtil.dip2px(20));
        }

    }

    /**
     * Runs after the async delete. Success drops the bean at the position fixed in the
     * constructor, so the data must not shift in between. Failure and exception leave the list
     * unchanged.
     */
    SimpleCallback simpleCallback = new SimpleCallback() {
        @Override
        public void onSuccess(Object result) {
            mListAdapter.mData.remove(listItemPosition);
            mListAdapter.notifyItemRemoved(listItemPosition + 1);
        }

        @Override
        public void onFailed(int code, String errMsg) {

        }

        @Override
        public void onException(Throwable throwable) {

        }
    };

}
