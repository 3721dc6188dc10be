package com.welrilix.baselib.widgets.emoji;

/**
 * 表情选择器的选择回调。
 */
public interface IEmoticonSelectedListener {

    /**
     * 选中了一个emoji。
     *
     * @param key emoji的文本（如"[微笑]"），删除键为"/DEL"
     */
    void onEmojiSelected(String key);

    /**
     * 选中了一个贴图。
     *
     * @param categoryName 贴图分类名
     * @param stickerName  贴图文件名
     */
    void onStickerSelected(String categoryName, String stickerName);
}
