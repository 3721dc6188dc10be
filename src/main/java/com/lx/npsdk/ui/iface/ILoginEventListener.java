/*
 * Callbacks reporting login success or failure for an account, each with a raw data buffer.
 */
package com.lx.npsdk.ui.iface;

public interface ILoginEventListener {
    public void onLoginSucc(long account,byte[] dataBuf);
    public void onLoginFail(long account,byte[] dataBuf);
}
