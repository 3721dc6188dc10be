/*
 * A single callback that delivers an event code, a target account and a raw data buffer.
 */
package com.lx.npsdk.ui.iface;

public interface IReceiveEventListener {
    public void onReceiveEvent(int event,long targetId,byte[] dataBuf);
}
