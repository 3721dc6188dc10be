/*
 * A callback contract with two no-argument methods, one for a close click and one for an open
 * click.
 */
package com.renvovan.rainbowchat.logic.redpacket;

public interface OnRedPacketDialogClickListener
{
    public void onCloseClick();

    public void onOpenClick();
}
