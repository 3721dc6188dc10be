/*
 * Finds bracketed emoji tokens with a regex and covers each token that EmojiManager has a bitmap
 * for with an ImageSpan; the characters themselves stay in the text. identifyFaceExpression
 * renders a whole string into a TextView with icons scaled to the text size. replaceEmoticons
 * handles only a newly typed range of an Editable, at a fixed 20dp. Both call replace(), which
 * matches within the sub-range and shifts the match offsets back by start.
 */
package com.welrilix.baselib.widgets.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.welrilix.baselib.tools.DisplayUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文本中的emoji文本（如"[微笑]"）显示为图片。
 */
public class MoonUtil {

    /**
     * A "[" followed by one or more non-bracket characters and then "]": "[微笑]" matches, "[]" does
     * not, and in "[a[b]" only "[b]" matches.
     */
    private static final Pattern EMOJI_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

    /** 输入框中的emoji大小（dp） */
    private static final int EDIT_EMOJI_SIZE_DP = 20;

    /**
     * 把文本（含emoji）显示到TextView上，emoji大小与文字行高相当。
     *
     * @param textView 要显示的控件，不是TextView时什么都不做
     * @param value    文本，为null时显示空
     * @param align    ImageSpan的对齐方式（ImageSpan.ALIGN_BOTTOM/ALIGN_BASELINE）
     */
    public static void identifyFaceExpression(Context context, View textView, String value, int align) {
        if (!(textView instanceof TextView))
            return;
        TextView tv = (TextView) textView;
        if (value == null)
            value = "";
        // The icon is 30% larger than the text: a 40px text size gives a 52px square.
        int size = (int) (tv.getTextSize() * 1.3f);
        SpannableString ss = new SpannableString(value);
        replace(context, ss, 0, value.length(), size, align);
        tv.setText(ss);
    }

    /**
     * 把输入框中新输入部分（start起count个字符）里的emoji文本替换为图片显示（文字内容不变）。
     */
    public static void replaceEmoticons(Context context, Editable editable, int start, int count) {
        // Returns early on empty or negative counts and on a start at or past the end; a count
        // that runs past the end is clipped on the next line, so length 5, start 3, count 10 gives
        // end 5.
        if (editable == null || count <= 0 || start < 0 || start >= editable.length())
            return;
        int end = Math.min(editable.length(), start + count);
        replace(context, editable, start, end, DisplayUtil.dip2px(EDIT_EMOJI_SIZE_DP), ImageSpan.ALIGN_BOTTOM);
    }

    private static void replace(Context context, Spannable text, int start, int end, int size, int align) {
        // The matcher sees only the sub-range, so a token that straddles start is not matched, and
        // its offsets are relative to start.
        Matcher m = EMOJI_PATTERN.matcher(text.subSequence(start, end));
        while (m.find()) {
            Bitmap bmp = EmojiManager.getEmojiBitmap(context, m.group());
            // Tokens with no bitmap stay as plain text.
            if (bmp == null)
                continue;
            Drawable d = new BitmapDrawable(context.getResources(), bmp);
            d.setBounds(0, 0, size, size);
            // EXCLUSIVE_EXCLUSIVE keeps text typed right at either edge of the token outside the
            // image span.
            text.setSpan(new ImageSpan(d, align), start + m.start(), start + m.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
