package com.renvovan.rainbowchat.logic.chat_friend.meta;

import com.google.gson.Gson;

/**
 * 文件（大文件、短视频）消息的元信息。
 * <p>
 * 本对象以JSON形式存放在文件/短视频类聊天消息的消息内容中（本地存储与网络发送皆如此），
 * 用 {@link #fromJSON(String)} 还原。
 */
public class FileMeta
{
	/** 文件名（发送方的文件名或服务端存储名） */
	private String fileName = null;
	/** 文件内容的md5码，作为文件的唯一标识 */
	private String fileMd5 = null;
	/** 文件大小（字节） */
	private long fileLength = 0;
	/** 文件在本机的完整路径（可能为null，如对方发来尚未下载的文件） */
	private String filePath = null;

	public FileMeta(String fileName, String fileMd5, long fileLength, String filePath)
	{
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}

	/**
	 * 从JSON文本还原文件元信息。
	 *
	 * @param json 文件元信息的JSON文本
	 * @return 文件元信息对象，json为null时返回null
	 * @throws com.google.gson.JsonSyntaxException 不是合法的JSON时
	 * @throws com.google.gson.JsonIOException 读取JSON出错时
	 */
	public static FileMeta fromJSON(String json)
	{
		return new Gson().fromJson(json, FileMeta.class);
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileMd5()
	{
		return fileMd5;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public String getFilePath()
	{
		return filePath;
	}
}
