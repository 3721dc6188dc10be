/*
 * Static geometry helpers for a distance and a direction angle in degrees.
 */
package com.renvovan.rainbowchat.logic.more.safe.gesture;

public class MathUtil {

    // 使用两点计算两点距离
    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt((Math.abs(x1 - x2) * Math.abs(x1 - x2))+ (Math.abs(y1 - y2) * Math.abs(y1 - y2)));
    }

    // 使用已知点与相对于这个点的另一个点
    // 计算角度
    public static double pointTotoDegrees(double dx, double dy) {
        // atan2(dx, dy) measures from the y axis: dx=1, dy=0 gives 90.
        return Math.toDegrees(Math.atan2(dx, dy));
    }
}
