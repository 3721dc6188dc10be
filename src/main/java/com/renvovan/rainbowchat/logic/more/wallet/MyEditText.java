/*
 * Edit text whose content type decides whether a TextWatcher regroups what is typed. In card mode
 * each change is reformatted in afterTextChanged by removing spaces and putting one before every
 * 5th, 9th, 13th character, with the formatting flag keeping that rewrite from being formatted
 * again; setContentType switches the mode and feeds the current text back in.
 */
package com.renvovan.rainbowchat.logic.more.wallet;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 带格式显示的输入框。内容类型为 {@link #CONTENT_TYPE_CARD}（银行卡号）时只能输入数字，
 * 且每4位数字之间自动插入一个空格（如“6222 0000 1111 2222”）；取值时需自行去掉空格。
 */
public class MyEditText extends AppCompatEditText
{
	/** 普通文本（不格式化） */
	public final static int CONTENT_TYPE_NORMAL = 0;
	/** 银行卡号（每4位一组） */
	public final static int CONTENT_TYPE_CARD = 1;

	private int contentType = CONTENT_TYPE_NORMAL;
	/** 正在格式化中（防止格式化时的文本修改再次触发格式化） */
	private boolean formatting = false;

	public MyEditText(Context context)
	{
		super(context);
		init();
	}

	public MyEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if(contentType != CONTENT_TYPE_CARD || formatting)
					return;

				// E.g. typing the 5th digit of "62220" gives "6222 0"; deleting back to "6222 "
				// gives "6222", since a space is only added before a following character.
				String digits = s.toString().replace(" ", "");
				StringBuilder sb = new StringBuilder();
				for(int i = 0; i < digits.length(); i++)
				{
					if(i > 0 && i % 4 == 0)
						sb.append(' ');
					sb.append(digits.charAt(i));
				}
				String formatted = sb.toString();
				// The replace itself calls afterTextChanged again, which returns at once while
				// formatting is true; skipping equal text avoids a needless edit.
				if(!formatted.equals(s.toString()))
				{
					formatting = true;
					s.replace(0, s.length(), formatted);
					formatting = false;
				}
			}
		});
	}

	/**
	 * 设置内容类型：{@link #CONTENT_TYPE_NORMAL} 或 {@link #CONTENT_TYPE_CARD}。
	 */
	public void setContentType(int contentType)
	{
		this.contentType = contentType;
		if(contentType == CONTENT_TYPE_CARD)
		{
			// 只接受数字和分组用的空格（数字键盘）
			setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
			// Set after setKeyListener, which sets its own input type, so the number keyboard
			// class is the one that stays.
			setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
		// 按新类型重新格式化已有内容
		setText(getText());
	}
}
