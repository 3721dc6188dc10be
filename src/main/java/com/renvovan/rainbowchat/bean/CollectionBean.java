/*
 * Holds one favourite as received from the server, and can be written to and rebuilt from a
 * Parcel.
 */
package com.renvovan.rainbowchat.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条收藏（服务端返回的JSON数组元素，Gson解析）。
 * <p>
 * msg_type 与聊天消息体的类型一致：0 文本，1 图片，2 语音，5 文件，6 短视频，8 位置；
 * msg_content 为消息内容（服务端保存的是DES加密文本，界面解密后回写）；
 * add_time 为收藏时间（时间戳文本）；fingerprint 为被收藏消息的指纹（删除收藏时用）。
 */
public class CollectionBean implements Parcelable
{
	private int msg_type;
	private String msg_content;
	private String add_time;
	private String fingerprint;

	public CollectionBean()
	{
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them (type, content, time,
	 * fingerprint); changing one order without the other mixes up the fields.
	 */
	protected CollectionBean(Parcel in)
	{
		msg_type = in.readInt();
		msg_content = in.readString();
		add_time = in.readString();
		fingerprint = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(msg_type);
		dest.writeString(msg_content);
		dest.writeString(add_time);
		dest.writeString(fingerprint);
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	/**
	 * Lets Android rebuild instances and arrays of this type from a Parcel.
	 */
	public static final Creator<CollectionBean> CREATOR = new Creator<CollectionBean>()
	{
		@Override
		public CollectionBean createFromParcel(Parcel in)
		{
			return new CollectionBean(in);
		}

		@Override
		public CollectionBean[] newArray(int size)
		{
			return new CollectionBean[size];
		}
	};

	public int getMsg_type()
	{
		return msg_type;
	}
	public void setMsg_type(int msg_type)
	{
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
	public String getAdd_time()
	{
		return add_time;
	}
	public void setAdd_time(String add_time)
	{
		this.add_time = add_time;
	}
	public String getFingerprint()
	{
		return fingerprint;
	}
	public void setFingerprint(String fingerprint)
	{
		this.fingerprint = fingerprint;
	}
}
