/*
 * Immutable pair of a payload of any type and an integer event code; the tests receive these from
 * EventBus and read both fields back.
 */
package com.qk.plugin.customservice.utils;

/**
 * 通过EventBus发给App的事件: 数据和事件码
 */
public class EventCenter<T> {

    private final T data;
    private final int eventCode;

    public EventCenter(T data, int eventCode) {
        this.data = data;
        this.eventCode = eventCode;
    }

    public T getData() {
        return data;
    }

    public int getEventCode() {
        return eventCode;
    }
}
