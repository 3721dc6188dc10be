/*
 * Holds the criteria of one history search: a flag, a message type and search text, created by the
 * chat-history screens and handed to ToolKits.
 */
package com.renvovan.rainbowchat.logic.chat_history;

public class FindHistory {

    private boolean isFindHistory = false;
    private String msg = null;
    private int msgType = -1;

    /**
     * Package-private, so only classes in this package create criteria; only msg can change
     * afterwards.
     */
    FindHistory(boolean isFindHistory, int msgType, String msg) {
        this.isFindHistory = isFindHistory;
        this.msgType = msgType;
        this.msg = msg;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isFindHistory() {
        return isFindHistory;
    }

}
