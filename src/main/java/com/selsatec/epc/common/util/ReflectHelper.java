package com.selsatec.epc.common.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * 反射调用的辅助方法。
 */
public class ReflectHelper
{
	private static final String TAG = ReflectHelper.class.getSimpleName();

	/**
	 * 通过反射调用 clazz 中声明的方法（可以是非 public 的方法）。
	 *
	 * @param clazz 声明该方法的类
	 * @param obj 调用的目标对象（静态方法时为 null）
	 * @param methodName 方法名
	 * @param paramTypes 参数类型
	 * @param params 参数值
	 * @param accessible true 表示调用前先解除访问限制（用于 protected/private 方法）
	 * @return 方法的返回值；调用失败时返回 null（原因记入日志）
	 */
	public static Object invokeMethod(Class<?> clazz, Object obj, String methodName
			, Class<?>[] paramTypes, Object[] params, boolean accessible)
	{
		try
		{
			Method m = clazz.getDeclaredMethod(methodName, paramTypes);
			if(accessible)
				m.setAccessible(true);
			return m.invoke(obj, params);
		}
		catch (Exception e)
		{
			Log.w(TAG, "反射调用" + clazz.getName() + "." + methodName + "失败：" + e.getMessage(), e);
			return null;
		}
	}
}
