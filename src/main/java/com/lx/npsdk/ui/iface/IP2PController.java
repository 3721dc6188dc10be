/*
 * Operations a P2P controller offers: setting the network endpoint, logging in and out, and
 * switching to audio or video chat. It also covers the request, receive, cancel, close, pause and
 * resume steps of an action between a source and a destination account, plus sending messages and
 * files and setting camera angles. Most methods return an int status.
 */
package com.lx.npsdk.ui.iface;

public interface IP2PController {
    public int setNetIPAndPort(int BigOrSmall,int port);

    public int userLogin(long friendId,String password);
    public int userLogOut(long friendId);

    public int switchAudioChat(long account);
    public int switchVideoChat(long account);

    public int requestAction(long src,long dest,int type,int bigOrSmall,int itemId,int isVideo);
    public int receiveAction(long src,long dest,int type,int bigOrSmall,int itemId,int nodeId,int serviceAddr);
    public int cancelAction(long src,long dest,int type);
    public int closeAction(long src,long dest,int type);
    public int pauseAction(long src,long dest,int type);
    public int resumeAction(long src,long dest,int type);
    public int onApnChanged(int value);

    public int sendMsg(long src, long dest,String msg);

    public void setCameraAngle(int angle,int angle2);

    public int sendFileToFriend(long src,long dest,int bigOrSmall,String path,byte[] filePath);
}
