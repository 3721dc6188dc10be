/*
 * Holder for a sticker message's type, category and sticker file name; it has getters only and
 * declares no setters or constructor.
 */
package com.welrilix.baselib.widgets.emoji;

/**
 * 贴图消息的内容：{"type":"expression","category":分类名,"name":贴图文件名}。
 */
public class StickerItem {

    private String type;
    private String category;
    private String name;

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }
}
