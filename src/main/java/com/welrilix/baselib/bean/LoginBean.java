/*
 * Plain holder for the login request fields. Every field starts null, and the getters and setters
 * store and return values unchanged, so the caller must build the formats described on the fields,
 * such as the area code and number joined by "$" and the login type codes.
 */
package com.welrilix.baselib.bean;

/**
 * 登录请求提交给服务端的数据。
 */
public class LoginBean {

    /** 登录名：手机号登录时为"区号$手机号"，账号登录时为账号 */
    private String loginName;
    /** 登录密码或短信验证码 */
    private String loginPsw;
    /** 登录方式："0" 密码登录，"1" 验证码/指纹令牌登录 */
    private String loginType;
    /** 客户端版本号 */
    private String clientVersion;
    /** 设备信息（JSON文本） */
    private String deviceInfo;
    /** 系统类型："0" 表示Android */
    private String osType;
    /** 指纹登录令牌 */
    private String userFinger;

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginPsw() {
        return loginPsw;
    }

    public void setLoginPsw(String loginPsw) {
        this.loginPsw = loginPsw;
    }

    public String getLoginType() {
        return loginType;
    }

    /**
     * loginType is a string code here, while UserPreferences stores the saved login method as an
     * int with its own, different numbering.
     */
    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getUserFinger() {
        return userFinger;
    }

    public void setUserFinger(String userFinger) {
        this.userFinger = userFinger;
    }
}
