/*
 * Builds a vertical panel with a fixed-height GridView on top and a row of equal-width tab labels
 * below it. show() stores the listener, builds the tabs once (the emoji tab for index -1 first,
 * then one per StickerManager category) and then switches back to the emoji tab. selectTab puts a
 * new adapter into the shared grid: seven columns of emoji plus a trailing delete cell, or four
 * columns holding one category's stickers. Each cell's click handler reads the listener field when
 * it is tapped, so a later show() with a new listener also redirects cells already built.
 */
package com.welrilix.baselib.widgets.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrilix.baselib.tools.DisplayUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 表情选择面板：上方是当前分类的表情格子，下方是分类标签（"表情"为emoji，其余为各贴图分类）。
 * <p>
 * 点emoji回调onEmojiSelected(文本)，点最后的删除格回调onEmojiSelected("/DEL")，
 * 点贴图回调onStickerSelected(分类名, 贴图文件名)。
 */
public class EmoticonPickerView extends LinearLayout {

    /** 删除键 */
    public static final String KEY_DEL = "/DEL";

    /**
     * Fixed grid height; converted to pixels by DisplayUtil.dip2px, it keeps the panel the same
     * height whichever tab, and however many rows, is shown.
     */
    private static final int GRID_HEIGHT_DP = 180;

    /**
     * Set by show(); every cell handler checks it for null when tapped and ignores the tap if it
     * is null.
     */
    private IEmoticonSelectedListener listener;
    private GridView gridView;
    private LinearLayout tabBar;
    /**
     * Kept in the order added, so list position i belongs to tab index i-1 (position 0 is the
     * emoji tab, index -1).
     */
    private final List<TextView> tabs = new ArrayList<>();
    /** 当前标签：-1为emoji，其余为贴图分类下标 */
    private int currentTab = -1;
    /**
     * Stays null until the first show(), which makes it the marker that tabs already exist; later
     * show() calls therefore add no duplicate tabs.
     */
    private List<String> categories;

    public EmoticonPickerView(Context context) {
        super(context);
        init();
    }

    public EmoticonPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmoticonPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this; the grid is added before the tab bar, which puts it above the
     * tabs in the vertical layout.
     */
    private void init() {
        setOrientation(VERTICAL);
        gridView = new GridView(getContext());
        gridView.setGravity(Gravity.CENTER);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setVerticalSpacing(DisplayUtil.dip2px(6));
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(GRID_HEIGHT_DP)));

        tabBar = new LinearLayout(getContext());
        tabBar.setOrientation(HORIZONTAL);
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * 显示面板并设置选择回调，初始显示emoji。
     */
    public void show(IEmoticonSelectedListener listener) {
        this.listener = listener;
        if (categories == null) {
            categories = StickerManager.getInstance().getCategories(getContext());
            addTab("表情", -1);
            for (int i = 0; i < categories.size(); i++)
                addTab(categories.get(i), i);
        }
        // Runs on every show(), so the panel reopens on emoji even if a sticker tab was selected
        // last time.
        selectTab(-1);
    }

    private void addTab(String text, final int index) {
        TextView tab = new TextView(getContext());
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        int pad = DisplayUtil.dip2px(10);
        tab.setPadding(pad, pad, pad, pad);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(index);
            }
        });
        tabs.add(tab);
        // Width 0 with weight 1 gives each tab an equal share of the bar; with three categories
        // each of the four tabs gets a quarter.
        tabBar.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    private void selectTab(int index) {
        currentTab = index;
        // Shifts by one to match the tabs list: index -1 highlights tab 0, and index 2 highlights
        // tab 3.
        for (int i = 0; i < tabs.size(); i++)
            tabs.get(i).setBackgroundColor(i == index + 1 ? Color.LTGRAY : Color.TRANSPARENT);
        if (index < 0) {
            gridView.setNumColumns(7);
            // A new adapter on each switch, so the emoji key list is copied again from
            // EmojiManager.EMOJIS every time.
            gridView.setAdapter(new EmojiAdapter());
        } else {
            gridView.setNumColumns(4);
            // The index comes only from the loop in show(), so it always falls inside categories.
            gridView.setAdapter(new StickerAdapter(categories.get(index)));
        }
    }

    /** emoji格子：全部emoji，最后一格为删除键 */
    private class EmojiAdapter extends BaseAdapter {
        /**
         * The grid order is the iteration order of the map's key set.
         */
        private final List<String> keys = new ArrayList<>(EmojiManager.EMOJIS.keySet());

        @Override
        public int getCount() {
            // One extra cell for delete: with 100 emoji there are 101 cells, and position 100 maps
            // to KEY_DEL in getItem.
            return keys.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position < keys.size() ? keys.get(position) : KEY_DEL;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String key = (String) getItem(position);
            int size = DisplayUtil.dip2px(36);
            View v;
            // The delete cell is a text glyph, so no bitmap lookup is made for KEY_DEL.
            if (KEY_DEL.equals(key)) {
                TextView tv = new TextView(getContext());
                tv.setText("⌫");
                tv.setGravity(Gravity.CENTER);
                v = tv;
            } else {
                ImageView iv = new ImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setImageBitmap(EmojiManager.getEmojiBitmap(getContext(), key));
                iv.setContentDescription(key);
                v = iv;
            }
            // GridView children take AbsListView.LayoutParams; MATCH_PARENT fills the stretched
            // column width, and the height is 36dp.
            v.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, size));
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onEmojiSelected(key);
                }
            });
            return v;
        }
    }

    /** 贴图格子：某分类的全部贴图 */
    private class StickerAdapter extends BaseAdapter {
        private final String category;
        private final List<String> stickers;

        StickerAdapter(String category) {
            this.category = category;
            // Fetched once per adapter, which means once each time the category's tab is selected;
            // StickerManager returns the names sorted.
            this.stickers = StickerManager.getInstance().getStickers(getContext(), category);
        }

        @Override
        public int getCount() {
            return stickers.size();
        }

        @Override
        public Object getItem(int position) {
            return stickers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String name = stickers.get(position);
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setContentDescription(name);
            // Decoded from assets on the calling thread each time a cell is built; if loading
            // fails, the bitmap is null and the cell stays empty.
            iv.setImageBitmap(loadPreview(category, name));
            iv.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(64)));
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onStickerSelected(category, name);
                }
            });
            return iv;
        }
    }

    /** 贴图预览（GIF取第一帧） */
    private Bitmap loadPreview(String category, String name) {
        String path = StickerManager.getInstance().getStickerAssetPath(category, name);
        // try-with-resources closes the asset stream after decoding, and on failure any exception
        // yields null instead of propagating.
        try (InputStream in = getContext().getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
