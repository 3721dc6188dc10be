/*
 * Multiplies and divides through BigDecimal values built from each double's decimal string, so 0.1
 * enters as exactly 0.1; a zero divisor makes divide throw ArithmeticException.
 */
package com.selsatec.android;

import java.math.BigDecimal;

/**
 * 精确的浮点数运算（避免 double 直接运算带来的误差，如金额计算）。
 */
public class DoubleUtils
{
	/** 除法默认保留的小数位数 */
	private static final int DEFAULT_DIV_SCALE = 2;

	/**
	 * 精确的乘法。
	 */
	public static double mul(double v1, double v2)
	{
		return new BigDecimal(Double.toString(v1)).multiply(new BigDecimal(Double.toString(v2))).doubleValue();
	}

	/**
	 * 精确的除法，结果四舍五入保留2位小数。
	 */
	public static double div(double v1, double v2)
	{
		// Scale 2 with ROUND_HALF_UP: 1 divided by 8 is 0.125 and comes out as 0.13.
		return new BigDecimal(Double.toString(v1))
				.divide(new BigDecimal(Double.toString(v2)), DEFAULT_DIV_SCALE, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 精确的除法（同 {@link #div(double, double)}），结果四舍五入保留2位小数。
	 */
	public static double division(double v1, double v2)
	{
		return div(v1, v2);
	}
}
