/*
 * Serializable record of one claim on a red packet: who claimed it, the amount and time as text,
 * the claimer's avatar and nickname, and whether this was the largest claim. Values come in only
 * through the setters, and nothing in the class derives one field from another.
 */
package com.renvovan.rainbowchat.bean;

import java.io.Serializable;

public class RedPacketRecondBean implements Serializable
{
    private String obtain_user_uid;
    private String obtain_amount;
    private String obtain_time;
    private String obtain_time2;
    private String obtain_user_head;
    private String obtain_user_nickname;
    /** 是否是本红包中领到金额最多的一条（“手气最佳”） */
    private boolean max;

    public RedPacketRecondBean()
    {
    }

    public String getObtain_user_uid()
    {
        return obtain_user_uid;
    }

    public void setObtain_user_uid(String obtain_user_uid)
    {
        this.obtain_user_uid = obtain_user_uid;
    }

    public String getObtain_amount()
    {
        return obtain_amount;
    }

    /**
     * The amount stays a string, so ranking claims or summing them means parsing it outside this
     * bean.
     */
    public void setObtain_amount(String obtain_amount)
    {
        this.obtain_amount = obtain_amount;
    }

    public String getObtain_time()
    {
        return obtain_time;
    }

    public void setObtain_time(String obtain_time)
    {
        this.obtain_time = obtain_time;
    }

    public String getObtain_time2()
    {
        return obtain_time2;
    }

    public void setObtain_time2(String obtain_time2)
    {
        this.obtain_time2 = obtain_time2;
    }

    public String getObtain_user_head()
    {
        return obtain_user_head;
    }

    public void setObtain_user_head(String obtain_user_head)
    {
        this.obtain_user_head = obtain_user_head;
    }

    public String getObtain_user_nickname()
    {
        return obtain_user_nickname;
    }

    public void setObtain_user_nickname(String obtain_user_nickname)
    {
        this.obtain_user_nickname = obtain_user_nickname;
    }

    public boolean isMax()
    {
        return max;
    }

    /**
     * Defaults to false; the bean never compares amounts itself, so whoever builds the list of
     * claims must mark the largest one.
     */
    public void setMax(boolean max)
    {
        this.max = max;
    }
}
