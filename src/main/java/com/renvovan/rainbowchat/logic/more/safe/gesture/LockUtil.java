/*
 * Stores the gesture password as comma-joined point numbers plus a separate created flag, both
 * through SPUtil. setPwdToDisk and getPwd convert between the int array and that text, and
 * isPwdCreated needs both the flag and a non-empty stored password.
 */
package com.renvovan.rainbowchat.logic.more.safe.gesture;

import android.content.Context;
import android.text.TextUtils;

/**
 * 手势密码的本地保存（通过 {@link SPUtil}）。
 * <p>
 * 手势密码保存为按顺序经过的点的序号（0-8，3x3九宫格从左到右、从上到下编号），以逗号分隔。
 */
public class LockUtil
{
	/** 手势密码（点序号）的key */
	private final static String KEY_GESTURE_PWD = "gesture_pwd";
	/** 手势密码是否已创建的key */
	private final static String KEY_GESTURE_PWD_STATUS = "gesture_pwd_status";

	/**
	 * 手势密码是否已创建（已设置且已保存了密码）。
	 */
	public static boolean isPwdCreated(Context context)
	{
		// The flag is checked first, so the password text is read only when the flag is true.
		return (Boolean) SPUtil.getData(context, KEY_GESTURE_PWD_STATUS, false)
				&& getPwd(context).length > 0;
	}

	/**
	 * 设置手势密码是否已创建的状态。
	 */
	public static void setPwdStatus(Context context, boolean created)
	{
		SPUtil.saveData(context, KEY_GESTURE_PWD_STATUS, created);
	}

	/**
	 * 保存手势密码。
	 */
	public static void setPwdToDisk(Context context, int[] indexs)
	{
		// E.g. {0, 1, 2, 5} is saved as "0,1,2,5"; null or an empty array saves empty text, which
		// getPwd reads back as an empty array.
		StringBuilder sb = new StringBuilder();
		if(indexs != null)
		{
			for(int i = 0; i < indexs.length; i++)
			{
				if(i > 0)
					sb.append(',');
				sb.append(indexs[i]);
			}
		}
		SPUtil.saveData(context, KEY_GESTURE_PWD, sb.toString());
	}

	/**
	 * 读取手势密码，没有时返回空数组（不为null）。
	 */
	public static int[] getPwd(Context context)
	{
		String str = (String) SPUtil.getData(context, KEY_GESTURE_PWD, "");
		if(TextUtils.isEmpty(str))
			return new int[0];
		// Each part goes through Integer.parseInt, so text that is not comma-joined integers
		// throws NumberFormatException.
		String[] parts = str.split(",");
		int[] indexs = new int[parts.length];
		for(int i = 0; i < parts.length; i++)
			indexs[i] = Integer.parseInt(parts[i]);
		return indexs;
	}

	/**
	 * 清除手势密码（密码和已创建状态）。
	 */
	public static void clearPwd(Context context)
	{
		SPUtil.saveData(context, KEY_GESTURE_PWD, "");
		SPUtil.saveData(context, KEY_GESTURE_PWD_STATUS, false);
	}
}
