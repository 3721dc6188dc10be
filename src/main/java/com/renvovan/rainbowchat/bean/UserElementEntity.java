/*
 * Holds a user's or friend's profile fields plus runtime presence: an online status code and a
 * session token. Most setters return this so calls can chain, while a few return void. Each change
 * that goes through setLiveStatus, including those from online(), onlineWeb(), onlineAll(),
 * offline() and clone(), is reported to a single static Observer shared by all instances, provided
 * one has been registered through setLiveStatusChangeObs. Status codes 0 to 3 combine app and web
 * presence, and isOnline and isOnlineMobile read them back.
 */
package com.renvovan.rainbowchat.bean;

import java.io.Serializable;
import java.util.Observer;

public class UserElementEntity implements Serializable{
	/** 用户在线状态常量定义 --- 0 离线、1 在线(即在线但仅汇报了APP端的在线信息)、2 web端在线、3 APP+web端在线 */
	public static final int LIVE_STATUS_OFFLINE = 0;
	public static final int LIVE_STATUS_ONLINE = 1;
	public static final int LIVE_STATUS_ONLINE_WEB = 2;
	public static final int LIVE_STATUS_ONLINE_ALL = 3;
	
	public static final String DEFAULT_INVALID_UID_VALUE = "-1";
	
	/**
	 * Sex is stored as text, not a number; isMan compares user_sex against SEX_MAN, so any value
	 * other than "1", including null, reads as not male.
	 */
	public static final String SEX_MAN = "1"; 
	public static final String SEX_WOMAN = "0"; 
	
	//====== 本类定义数据 ====================================
	/** 用户id，一般就是用户登陆id */
	protected String user_uid;
	/** 用于安全校验用途的进一步用户签名串加密过的id */
	protected String user_snid;
	/** 所在地区 */
	protected String user_area;
	/** 用户的邮箱 */
	protected String user_mail;
	/** 用户的个性签名/自己说 */
	protected String whatsUp;
	/** 电话地区编码 */
	protected String phone_area;
	/** 用户的电话号码 */
	protected String user_phone;
	/** 注册时间 */
	protected String register_time;
	/** 性别：1 男、0 女 */
	protected String user_sex;
	/** 用户指纹 */
	protected String user_finger;
    /** 最新登陆时间 */
	protected String latest_login_time;
	/** 最新登陆的地址 */
	protected String latest_login_ip;
	/** 用户最大支持的好友数 */
	protected String maxFriend;
	/** 用户描述信息 */
	protected String userDesc;
	/** 用户类型 */
	protected String userType;
    /** 头像文件名称 */
    protected String userAvatarFileName;
    
    /** 该好友要求的APP最低版本号 */
	protected String mustVersion4A;
	/** 该好友要求的APP最低版本描述 */
	protected String mustVersionDesc4A;
	
	/** 主要用于好友昵称 */
    protected String nickname;
    
    //************************************************************* 当前用户或好友在线时附加信息  begin ↓↓↓
    /** 当前用户或好友的在线状态：0 离线、1 在线(即在线但仅汇报了APP端的在线信息)、2 web端在线、3 APP+web端在线 */
    protected int liveStatus = LIVE_STATUS_OFFLINE;
    /** 当前用户或好友在线时的身份验证 token */
    protected String token = null;
    
    /**
     * Static, so one observer serves every instance; Java serialization never writes static
     * fields, so after deserializing, objects still see whatever observer was registered in this
     * JVM.
     */
    protected static transient Observer liveStatusChangeObs;
    //************************************************************* 当前用户或好友在线时附加信息  end ↑↑↑
    
    //------------------------------------------------------ 通用扩展字段
 	/** 通用的扩展字段1 */
 	protected String ex1;
 	/** 通用的扩展字段10 */
 	protected String ex10;
 	/** 通用的扩展字段11 */
 	protected String ex11;
 	/** 通用的扩展字段12 */
 	protected String ex12;
 	/** 通用的扩展字段13 */
 	protected String ex13;
 	/** 通用的扩展字段14 */
 	protected String ex14;
 	/** 通用的扩展字段15 */
 	protected String ex15;

	public String getUser_uid() {
		return user_uid;
	}

	/**
	 * Fluent: returns the same object so setters can be chained, e.g. new
	 * UserElementEntity().setUser_uid(uid).setNickname(name).
	 */
	public UserElementEntity setUser_uid(String user_uid) {
		this.user_uid = user_uid;
		return this;
	}

	public String getUser_snid()
	{
		return user_snid;
	}

	public UserElementEntity setUser_snid(String user_snid)
	{
		this.user_snid = user_snid;
		return this;
	}

	public String getUser_mail() {
		return user_mail;
	}

	public UserElementEntity setUser_mail(String user_mail) {
		this.user_mail = user_mail;
		return this;
	}
	public String getPhone_area() {
		return phone_area;
	}

	public UserElementEntity setPhone_area(String phone_area) {
		this.phone_area = phone_area;
		return this;
	}

	public String getUser_phone() {
		return user_phone;
	}

	public UserElementEntity setUser_Phone(String user_phone) {
		this.user_phone = user_phone;
		return this;
	}

	public String getNickname() {
		return nickname;
	}

	public UserElementEntity setNickname(String nickname) {
		this.nickname = nickname;
		return this;
	}

	public String getUser_sex() {
		return user_sex;
	}

	public UserElementEntity setUser_sex(String user_sex) {
		this.user_sex = user_sex;
		return this;
	}

	public String getUser_area() {
		return user_area;
	}

	public UserElementEntity setUser_area(String user_area) {
		this.user_area = user_area;
		return this;
	}

	/**
	 * 同 {@link #getUser_area()}（界面代码使用的名称）。
	 */
	public String getUserArea() {
		return user_area;
	}

	/**
	 * 同 {@link #setUser_area(String)}（界面代码使用的名称）。
	 */
	public void setUserArea(String userArea) {
		this.user_area = userArea;
	}
	public String getUser_finger() {
		return user_finger;
	}

	public UserElementEntity setUser_finger(String user_finger) {
		this.user_finger = user_finger;
		return this;
	}
	public String getRegister_time() {
		return register_time;
	}

	/**
	 * Unlike most setters here it returns void, so it cannot sit inside a chain.
	 */
	public void setRegister_time(String register_time) {
		this.register_time = register_time;
	}
    public String getLatest_login_time()
    {
        return latest_login_time;
    }

    public void setLatest_login_time(String latest_login_time)
    {
        this.latest_login_time = latest_login_time;
    }

	public int getLiveStatus() {
		return liveStatus;
	}

	/**
	 * Stores the code first, then notifies the shared observer with a null Observable and a
	 * three-element array {nickname, status as text, user_uid}; e.g. setting 2 sends {nickname,
	 * "2", user_uid}. The nickname and uid held at call time go into the notice, so set them
	 * before the status if the observer needs them. No check is made on the range or on whether
	 * the value changed, so setting the same status again notifies again.
	 */
	public UserElementEntity setLiveStatus(int liveStatus) {
		this.liveStatus = liveStatus;
		// 如果外部设置了有效的状态变化通知实现者，就通知之
		if(getLiveStatusChangeObs() != null)
		{
			getLiveStatusChangeObs().update(null, new String[] {nickname, liveStatus+"", user_uid});
		}
		return this;
	}
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * 当前用户或好友是否处于在线状态。
	 * 
	 * @return  true表示处于在线状态，否则不是
	 */
	public boolean isOnline()
	{
		// Any code from 1 up counts as online, so app-only, web-only and both all return true;
		// only 0 returns false.
		return liveStatus >= LIVE_STATUS_ONLINE;
	}
	
	public boolean isOnlineMobile()
	{
		// True for codes 1 and 3, the two that include app presence; 2 (web only) and 0 give
		// false.
		return liveStatus == LIVE_STATUS_ONLINE || liveStatus == LIVE_STATUS_ONLINE_ALL;
	}

	/**
	 * Each presence shortcut goes through setLiveStatus, so it also fires the observer.
	 */
	public void online()
	{
		setLiveStatus(LIVE_STATUS_ONLINE);
	}
	public void onlineWeb()
	{
		setLiveStatus(LIVE_STATUS_ONLINE_WEB);
	}
	public void onlineAll()
	{
		setLiveStatus(LIVE_STATUS_ONLINE_ALL);
	}
	public void offline()
	{
		setLiveStatus(LIVE_STATUS_OFFLINE);
	}

	/**
	 * 本用户是否是男性。
	 * 
	 * @return true表示是男性，否则是女性
	 */
	public boolean isMan() {
		// Constant-first equals keeps a null user_sex from throwing; null returns false.
		return SEX_MAN.equals(this.user_sex);
	}

    //================================================================ Overrided
    @Override
    public String toString() {
        // Returns the nickname alone, which is null when none is set; list or log output that
        // relies on toString shows just that name.
        return nickname;
    }

    public String getEx1() {
        return ex1;
    }

    public void setEx1(String ex1) {
        this.ex1 = ex1;
    }
    
	public String getMustVersion4A() {
		return mustVersion4A;
	}

	public void setMustVersion4A(String mustVersion4A) {
		this.mustVersion4A = mustVersion4A;
	}
	
	public String getMustVersionDesc4A() {
		return mustVersionDesc4A;
	}

	public void setMustVersionDesc4A(String mustVersionDesc4A) {
		this.mustVersionDesc4A = mustVersionDesc4A;
	}
	
    public String getUserAvatarFileName() {
        return userAvatarFileName;
    }

    public void setUserAvatarFileName(String userAvatarFileName) {
        this.userAvatarFileName = userAvatarFileName;
    }
    
    public String getWhatsUp()
	{
		return whatsUp;
	}

	public void setWhatsUp(String whatsUp)
	{
		this.whatsUp = whatsUp;
	}
	public String getMaxFriend() {
		return maxFriend;
	}

	public void setMaxFriend(String maxFriend) {
		this.maxFriend = maxFriend;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}
	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

    public String getLatest_login_ip()
    {
        return latest_login_ip;
    }

    public void setLatest_login_ip(String latest_login_ip)
    {
        this.latest_login_ip = latest_login_ip;
    }
	public String getEx10() {
		return ex10;
	}

	public void setEx10(String ex10) {
		this.ex10 = ex10;
	}

	public Object getEx11() {
		return ex11;
	}

	public void setEx11(String ex11) {
		this.ex11 = ex11;
	}

	public String getEx12() {
		return ex12;
	}

	public void setEx12(String ex12) {
		this.ex12 = ex12;
	}

	public String getEx13() {
		return ex13;
	}

	public void setEx13(String ex13) {
		this.ex13 = ex13;
	}

	public String getEx14() {
		return ex14;
	}

	public void setEx14(String ex14) {
		this.ex14 = ex14;
	}

	public String getEx15() {
		return ex15;
	}

	public void setEx15(String ex15) {
		this.ex15 = ex15;
	}
	
	@Override
	public Object clone() {
		// Builds a fresh instance through its own setters rather than Object.clone, copying field
		// references one by one; String values are immutable, so the copy cannot be altered
		// through the original.
		UserElementEntity dto = new UserElementEntity();
		
		dto.setEx1(ex1);
		
		dto.setEx10(this.ex10);
		dto.setEx11(this.ex11);
		dto.setEx12(this.ex12);
		dto.setEx13(this.ex13);
		dto.setEx14(this.ex14);
		dto.setEx15(this.ex15);
		dto.setMustVersion4A(this.mustVersion4A);
		dto.setMustVersionDesc4A(this.mustVersionDesc4A);
		dto.setUserAvatarFileName(this.userAvatarFileName);
		dto.setWhatsUp(this.whatsUp);
		dto.setMaxFriend(this.maxFriend);
		dto.setUserDesc(this.userDesc);
		dto.setUserType(this.userType);
		dto.setUser_uid(this.user_uid);
		dto.setUser_mail(this.user_mail);
		dto.setUser_snid(this.user_snid);
		dto.setUser_area(this.user_area);
		dto.setPhone_area(this.phone_area);
		dto.setUser_Phone(this.user_phone);
		dto.setUser_finger(this.user_finger);
		dto.setLatest_login_ip(this.latest_login_ip);
		dto.setNickname(this.nickname);
		dto.setUser_sex(this.user_sex);
		dto.setRegister_time(this.register_time);
		dto.setLatest_login_time(this.latest_login_time);
		// Goes through setLiveStatus, so cloning notifies the shared observer with the copy's
		// nickname, status and uid; the nickname is set above, so it is already in that notice.
		dto.setLiveStatus(this.liveStatus);
		dto.setToken(this.token);
		
		return dto;
	}

	/**
	 * Replaces any earlier observer for all instances; passing null turns notices off, since
	 * setLiveStatus checks for null before calling.
	 */
	public static void setLiveStatusChangeObs(Observer observalbe)
	{
		liveStatusChangeObs = observalbe;
	}
	public static Observer getLiveStatusChangeObs()
	{
		return liveStatusChangeObs;
	}
    
}
