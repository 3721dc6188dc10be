package com.welrilix.baselib.interfaces;

/**
 * 异步操作的结果回调。onSuccess必须实现，失败和异常两个回调按需覆盖（默认什么都不做）。
 *
 * @param <T> 成功时返回的数据类型
 */
public abstract class SimpleCallback<T> {

    /**
     * 操作成功。
     */
    public abstract void onSuccess(T data);

    /**
     * 操作失败。
     *
     * @param code    错误码
     * @param message 错误信息，可能为空
     */
    public void onFailed(int code, String message) {
    }

    /**
     * 操作过程中出现异常。
     */
    public void onException(Throwable t) {
    }
}
