/*
 * Holds a user's profile and registration values as mutable properties with plain getters and
 * setters, and makes the whole object transferable through an Android Parcel. writeToParcel writes
 * all twenty fields in one fixed order, and the Parcel constructor, reached through CREATOR, reads
 * them back in that same order. The two methods must therefore change together whenever a field is
 * added, removed or moved. Booleans travel as single bytes, liveStatus as an int, and every other
 * field as a string.
 */
package com.welrilix.baselib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UserRegisterBean implements Parcelable {

    /**
     * Every String field starts as null, both booleans as false and liveStatus as 0 until a setter
     * or the Parcel constructor assigns them.
     */
    private String nickname;
    private String phone_area;
    private String user_mail;
    private String user_phone;
    private String user_sex;
    private String user_psw;
    private String code;
    private String userAvatarFileName;
    /**
     * Stored in the parcel as one byte, 1 for true and 0 for false.
     */
    private boolean online;
    private String user_uid;
    private String user_finger;
    private String register_time;
    private String latest_login_time;
    /**
     * The only int field; it keeps its own slot between the two time strings and the man byte in
     * the parcel layout.
     */
    private int liveStatus;
    /**
     * Like online, carried as one byte in the parcel.
     */
    private boolean man;
    private String whatsUp;
    private String maxFriend;
    private String userDesc;
    private String userType;
    private String latest_login_ip;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone_area() {
        return phone_area;
    }

    public void setPhone_area(String phone_area) {
        this.phone_area = phone_area;
    }

    public String getUser_mail() {
        return user_mail;
    }

    public void setUser_mail(String user_mail) {
        this.user_mail = user_mail;
    }

    public String getUser_phone() {
        return user_phone;
    }

    public void setUser_phone(String user_phone) {
        this.user_phone = user_phone;
    }

    public String getUser_sex() {
        return user_sex;
    }

    public void setUser_sex(String user_sex) {
        this.user_sex = user_sex;
    }

    public String getUser_psw() {
        return user_psw;
    }

    public void setUser_psw(String user_psw) {
        this.user_psw = user_psw;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUserAvatarFileName() {
        return userAvatarFileName;
    }

    public void setUserAvatarFileName(String userAvatarFileName) {
        this.userAvatarFileName = userAvatarFileName;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getUser_uid() {
        return user_uid;
    }

    public void setUser_uid(String user_uid) {
        this.user_uid = user_uid;
    }

    public String getUser_finger() {
        return user_finger;
    }

    public void setUser_finger(String user_finger) {
        this.user_finger = user_finger;
    }

    public String getRegister_time() {
        return register_time;
    }

    public void setRegister_time(String register_time) {
        this.register_time = register_time;
    }

    public String getLatest_login_time() {
        return latest_login_time;
    }

    public void setLatest_login_time(String latest_login_time) {
        this.latest_login_time = latest_login_time;
    }

    public int getLiveStatus() {
        return liveStatus;
    }

    public void setLiveStatus(int liveStatus) {
        this.liveStatus = liveStatus;
    }

    public boolean isMan() {
        return man;
    }

    public void setMan(boolean man) {
        this.man = man;
    }

    public String getWhatsUp() {
        return whatsUp;
    }

    public void setWhatsUp(String whatsUp) {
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

    public String getLatest_login_ip() {
        return latest_login_ip;
    }

    public void setLatest_login_ip(String latest_login_ip) {
        this.latest_login_ip = latest_login_ip;
    }


    /**
     * Returns 0 because the parcel holds only strings, bytes and an int, so no file descriptor
     * flag needs to be reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform finds this public static field by name to rebuild objects. createFromParcel
     * delegates to the Parcel constructor, and newArray returns an array of the requested size
     * whose slots are all null.
     */
    public static final Creator<UserRegisterBean> CREATOR = new Creator<UserRegisterBean>() {
        @Override
        public UserRegisterBean createFromParcel(Parcel in) {
            return new UserRegisterBean(in);
        }

        @Override
        public UserRegisterBean[] newArray(int size) {
            return new UserRegisterBean[size];
        }
    };

    /**
     * Leaves every field at its default, so callers fill the bean through setters before use.
     */
    public UserRegisterBean() {
    }

    /**
     * Reads must mirror writeToParcel field by field. Reading one value out of order shifts every
     * later field, for example turning a string slot into the liveStatus int.
     */
    protected UserRegisterBean(Parcel in) {
        nickname = in.readString();
        phone_area = in.readString();
        user_mail = in.readString();
        user_phone = in.readString();
        user_sex = in.readString();
        user_psw = in.readString();
        code = in.readString();
        userAvatarFileName = in.readString();
        // Any nonzero byte becomes true, so the 1 written for true reads back as true and 0 as
        // false.
        online = in.readByte() != 0;
        user_uid = in.readString();
        user_finger = in.readString();
        register_time = in.readString();
        latest_login_time = in.readString();
        // Read as an int at exactly the point where writeToParcel wrote it, after
        // latest_login_time and before the man byte.
        liveStatus = in.readInt();
        man = in.readByte() != 0;
        whatsUp = in.readString();
        maxFriend = in.readString();
        userDesc = in.readString();
        userType = in.readString();
        latest_login_ip = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readString returns null for a null string written here, so unset fields stay null after
        // the round trip.
        dest.writeString(nickname);
        dest.writeString(phone_area);
        dest.writeString(user_mail);
        dest.writeString(user_phone);
        dest.writeString(user_sex);
        dest.writeString(user_psw);
        dest.writeString(code);
        dest.writeString(userAvatarFileName);
        // Encodes true as 1 and false as 0 to match the nonzero test in the constructor.
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeString(user_uid);
        dest.writeString(user_finger);
        dest.writeString(register_time);
        dest.writeString(latest_login_time);
        // Written between latest_login_time and the man byte to keep the layout the constructor
        // expects.
        dest.writeInt(liveStatus);
        dest.writeByte((byte) (man ? 1 : 0));
        dest.writeString(whatsUp);
        dest.writeString(maxFriend);
        dest.writeString(userDesc);
        dest.writeString(userType);
        dest.writeString(latest_login_ip);
    }
}
