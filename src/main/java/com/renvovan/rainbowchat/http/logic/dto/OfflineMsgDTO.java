/*
 * Carries one offline chat message record as plain fields and supplies static helpers that turn a
 * millisecond epoch timestamp into display text in the JVM's default time zone.
 * getHistoryTime2ForDefaultTimeZone chains convertTimstampToDefaultTimeZone, getDateTime and
 * getTimeString to render history_time2. The two getTimeStringAutoShort methods choose a relative
 * label such as "刚刚", "昨天" or a weekday by comparing a date with the current clock. getTimeString
 * and both AutoShort methods catch their own exceptions and return an empty string instead.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import com.selsatec.epc.common.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class OfflineMsgDTO{
	protected String user_uid;
	protected String nickName = null;
	protected String friend_user_uid;
	protected int msg_type;
	protected String msg_content;
	protected String history_time2;
	protected String chat_type;
	protected String group_id;
	protected String group_name;
	protected String msg_content2;
	
	public String getUser_uid()
	{
		return user_uid;
	}
	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}
	
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public String getFriend_user_uid()
	{
		return friend_user_uid;
	}
	public void setFriend_user_uid(String friend_user_uid)
	{
		this.friend_user_uid = friend_user_uid;
	}
	public int getMsg_type() {
		return msg_type;
	}
	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}
	public String getMsg_content()
	{
		return msg_content;
	}
	public void setMsg_content(String msg_content)
	{
		this.msg_content = msg_content;
	}
	public String getHistory_time2() {
		return history_time2;
	}
	public void setHistory_time2(String history_time2) {
		this.history_time2 = history_time2;
	}
	/**
	 * Returns an empty string when history_time2 is null; otherwise the text is read as
	 * milliseconds since the epoch and formatted as MM-dd HH:mm, e.g. a moment on 5 March at 14:07
	 * local time shows "03-05 14:07".
	 */
	public String getHistoryTime2ForDefaultTimeZone() {
		return convertTimstampToDefaultTimeZone(history_time2, "MM-dd HH:mm");
	}
	public String getChat_type() {
		return chat_type;
	}
	public void setChat_type(String chat_type) {
		this.chat_type = chat_type;
	}
	public String getGroup_id() {
		return group_id;
	}
	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	public String getGroup_name() {
		return group_name;
	}
	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}
	public String getMsg_content2() {
		return msg_content2;
	}
	public void setMsg_content2(String msg_content2) {
		this.msg_content2 = msg_content2;
	}
	//================================================================ Overrided
    @Override
    public String toString()
    {
        return "OfflineMsgDTO[chat_type=" + chat_type +", msg_type" + msg_type +", user_uid=" + user_uid +
                ", nickName="+nickName+
                ", friend_user_uid="+ friend_user_uid + 
                ", msg_content=" + msg_content + 
                ", history_time2=" + history_time2 + 
                ", group_id=" + group_id +
				", group_name=" + group_name +
				", msg_content2=" + msg_content2 +
				"]";
    }
    
    //================================================================ utilities
    public static String convertTimstampToDefaultTimeZone(String s, String parten)
	{
		return s!=null?getTimeString(getDateTime(s), parten):"";
	}
	
	public static String getTimeString(Date date, String parten)
	{
		try
		{
			// A new formatter is made per call, since SimpleDateFormat is not thread-safe and
			// these helpers are static; the zone is set explicitly to the default.
			SimpleDateFormat sdf = new SimpleDateFormat(parten);
			sdf.setTimeZone(TimeZone.getDefault());
			return sdf.format(date);
		}
		catch(Exception e)
		{
			// Any failure, such as a null date or an invalid pattern, yields an empty string
			// instead of an exception.
			return "";
		}
	}

	public static Date getDateTime(String timestamp)
	{
		// Converts the text through CommonUtils.getLongValue and treats the result as milliseconds
		// since the epoch.
		return getDateTime(CommonUtils.getLongValue(timestamp));
	}
	
	public static Date getDateTime(long timestamp)
	{
		return new Date(timestamp);
	}
	
	/**
	 * 自动返回精短、美观的时间字符串。
	 */
	public static String getTimeStringAutoShort(Date date)
	{
		String timeStr = "";
				
		try
		{
			// 获取当前时间日期相关信息
			GregorianCalendar now = new GregorianCalendar();
			now.setTime(new Date());
			int nowY = now.get(GregorianCalendar.YEAR);
			int nowM = now.get(GregorianCalendar.MONTH);
			int nowD = now.get(GregorianCalendar.DAY_OF_MONTH);
			
			// 缓存日期相关信息
			GregorianCalendar dd = new GregorianCalendar();
			dd.setTime(date);
			int y = dd.get(GregorianCalendar.YEAR);
			int m = dd.get(GregorianCalendar.MONTH);
			int d = dd.get(GregorianCalendar.DAY_OF_MONTH);
			
			if(nowY == y)
			{
				// diff is in milliseconds; the checks below divide by 3,600,000 with integer
				// division, so only whole hours count. Example: a same-year date 30 hours ago on
				// another day gives 30, above 24 and below 48, so the label is "昨天"; 50 hours
				// gives "前天"; older dates show as M/d.
				long diff = now.getTimeInMillis() - dd.getTimeInMillis();
				if(nowM == m && nowD == d)
				{
					// Same calendar day: under 60,000 ms (one minute) shows "刚刚", otherwise the
					// clock time.
					timeStr = diff < 60000 ? "刚刚" : getTimeString(date, "HH:mm");
				}
				else if(diff/(1000*60*60) > 24 && diff/(1000*60*60) < 48) 
				{
					timeStr = "昨天";
				}
				else if(diff/(1000*60*60) > 48 && diff/(1000*60*60) < 72) 
				{
					timeStr = "前天";
				}
				else  
				{ 
					timeStr = getTimeString(date, "M/d");
				}
			}
			else
			{
				timeStr = getTimeString(date, "yy/M/d HH:mm");
			}
		}
		catch(Exception e)
		{
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错："+e.getMessage()+" 【NO】");
		}
		
		return timeStr;
	}
	
	/**
	 * 自动返回精短、美观的时间字符串。
	 * 
	 * @param date 需要被格式化的日期时间
	 * @param withTime 格式化后是否要求带时间信息
	 */
	public static String getTimeStringAutoShort2(Date date, boolean withTime)
	{
		String timeStr = "";
				
		try
		{
			// 获取当前时间日期相关信息
			GregorianCalendar now = new GregorianCalendar();
			now.setTime(new Date());
			int nowY = now.get(GregorianCalendar.YEAR);
			int nowM = now.get(GregorianCalendar.MONTH) + 1;
			int nowD = now.get(GregorianCalendar.DAY_OF_MONTH);
			
			// 缓存日期相关信息
			GregorianCalendar dd = new GregorianCalendar();
			dd.setTime(date);
			int y = dd.get(GregorianCalendar.YEAR);
			int m = dd.get(GregorianCalendar.MONTH) + 1;
			int d = dd.get(GregorianCalendar.DAY_OF_MONTH);
			
			// Built once up front and appended in every branch except the same-day one when
			// withTime is true.
			String anotherStr = " " + getTimeString(date, "HH:mm");
			
			if(nowY == y)
			{
				long diff = now.getTimeInMillis() - dd.getTimeInMillis();
				if(nowM == m && nowD == d)
				{
					timeStr = diff < 60000 ? "刚刚" : getTimeString(date, "HH:mm");
				}
				else
				{
					// Yesterday and the day before are found by stepping the current calendar back
					// whole days, so these labels follow calendar dates rather than 24-hour spans:
					// at 00:30, an event from 23:50 the previous evening is already "昨天".
					GregorianCalendar yesterday = new GregorianCalendar();
					yesterday.add(GregorianCalendar.DATE, -1);
					
					GregorianCalendar theDayBeforeYesterday = new GregorianCalendar();
					theDayBeforeYesterday.add(GregorianCalendar.DATE, -2);
					
					if( m == yesterday.get(GregorianCalendar.MONTH) + 1 && d==yesterday.get(GregorianCalendar.DAY_OF_MONTH))
					{
						timeStr = "昨天" + (withTime ? anotherStr : "");
					}
					else if( m == theDayBeforeYesterday.get(GregorianCalendar.MONTH) + 1 && d==theDayBeforeYesterday.get(GregorianCalendar.DAY_OF_MONTH))
					{
						timeStr = "前天" + (withTime ? anotherStr : "");
					}
					else if (diff/(1000*60*60) < 168) {
						String weekDays[] =
						{ "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
						// 从0开始计算,1代表星期日
						timeStr = weekDays[dd.get(GregorianCalendar.DAY_OF_WEEK) - 1]
								+ (withTime ? anotherStr : "");
					}
					else  
					{ 
						timeStr = getTimeString(date, "yyyy/M/d") + (withTime ? anotherStr : "");
					}
				}
			}
			else
			{
				timeStr = getTimeString(date, "yyyy/M/d") + (withTime ? anotherStr : "");
			}
		}
		catch(Exception e)
		{
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错："+e.getMessage()+" 【NO】");
		}
		
		return timeStr;
	}
}
