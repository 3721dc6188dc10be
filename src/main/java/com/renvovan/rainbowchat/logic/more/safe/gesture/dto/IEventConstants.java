/*
 * Declares four string keys for events that clear or create a gesture lock or a PIN; as interface
 * fields they are implicitly public, static and final.
 */
package com.renvovan.rainbowchat.logic.more.safe.gesture.dto;

public interface IEventConstants {
    /**
     * 清空手势密码事件
     */
    String EVENT_CLEAR_GESTURE_LOCK = "event_clear_gesture_lock";
    /**
     * 清空Pin事件
     */
    String EVENT_CLEAR_PIN = "event_clear_pin";
    /**
     * 创建手势密码事件
     */
    String EVENT_CREATE_GESTURE_LOCK = "event_create_gesture_lock";
    /**
     * 创建Pin事件
     */
    String EVENT_CREATE_PIN = "event_create_pin";
}
