/*
 * Builds and parses the intents for three screens: image viewing, burn-after-reading viewing and
 * short-video playing. Each create method stores a source type, a path or address and, for network
 * sources, a save directory under shared string keys. Each parse method reads them back into an
 * ArrayList whose index order is what callers cast against. The burn-after-reading pair reuses the
 * image-viewing layout and appends its own fields, so both lists share their first three
 * positions.
 */
package com.selsatec.android;

import android.content.Context;
import android.content.Intent;

import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;

import java.util.ArrayList;

/**
 * 本框架中各界面的 Intent 的创建和解析。
 */
public class IntentFactory
{
	/** 数据来源：本地文件 */
	public static final int DATA_FROM_FILE = 0;
	/** 数据来源：网络地址（先下载到保存目录） */
	public static final int DATA_FROM_URL = 2;

	/**
	 * The same keys serve all three screens; for images EXTRA_DATA_TYPE holds DATA_FROM_FILE or
	 * DATA_FROM_URL, for short videos a ShortVideoPlayerActivity.VideoDataType value.
	 */
	static final String EXTRA_DATA_TYPE = "__dataType__";
	static final String EXTRA_DATA_SRC = "__dataSrc__";
	static final String EXTRA_SAVE_DIR = "__saveDir__";
	static final String EXTRA_USED_FOR = "__usedFor__";
	static final String EXTRA_FRIEND_UID = "__friendUid__";
	static final String EXTRA_BURN_TYPE = "__burnType__";
	static final String EXTRA_CHAT_MSG = "__chatMsgEntity__";

	//------------------------------------------------------------------------------ 图片查看
	/**
	 * 查看本地的图片文件。
	 */
	public static Intent createImageViewActivityIntent_fromFile(Context context, String filePath)
	{
		return new Intent(context, ImageViewActivity.class)
				.putExtra(EXTRA_DATA_TYPE, DATA_FROM_FILE)
				.putExtra(EXTRA_DATA_SRC, filePath);
	}

	/**
	 * 查看网络上的图片（先下载到 saveDir 目录中）。
	 */
	public static Intent createImageViewActivityIntent_fromUrl(Context context, String url, String saveDir)
	{
		return new Intent(context, ImageViewActivity.class)
				.putExtra(EXTRA_DATA_TYPE, DATA_FROM_URL)
				.putExtra(EXTRA_DATA_SRC, url)
				.putExtra(EXTRA_SAVE_DIR, saveDir);
	}

	/**
	 * 解析图片查看界面的 Intent。
	 *
	 * @return [数据来源(Integer)，文件路径或网络地址，保存目录]
	 */
	public static ArrayList<Object> parseImageViewActivityIntent(Intent intent)
	{
		ArrayList<Object> ret = new ArrayList<Object>();
		// A missing type reads as DATA_FROM_FILE and missing strings as null, so an intent without
		// these extras parses as [0, null, null].
		ret.add(intent.getIntExtra(EXTRA_DATA_TYPE, DATA_FROM_FILE));
		ret.add(intent.getStringExtra(EXTRA_DATA_SRC));
		ret.add(intent.getStringExtra(EXTRA_SAVE_DIR));
		return ret;
	}

	//------------------------------------------------------------------------------ 阅后即焚
	/**
	 * 查看收到的阅后即焚消息（图片为本地文件，或文字消息）。
	 *
	 * @param filePath 图片文件路径（文字消息时为 null）
	 * @param burnType 阅后即焚消息的类型：1 图片，0 文字
	 * @param chatMsgEntity 该条消息（文字消息的内容从中取得，查看后被销毁）
	 * @param friendUid 聊天对象的 uid（群聊时为 null）
	 */
	public static Intent createBurnReadActivityIntent_fromFile(Context context, String filePath, int burnType
			, ChatMsgEntity chatMsgEntity, String friendUid)
	{
		return new Intent(context, BurnReadActivity.class)
				.putExtra(EXTRA_DATA_TYPE, DATA_FROM_FILE)
				.putExtra(EXTRA_DATA_SRC, filePath)
				.putExtra(EXTRA_BURN_TYPE, burnType)
				.putExtra(EXTRA_CHAT_MSG, chatMsgEntity)
				.putExtra(EXTRA_FRIEND_UID, friendUid);
	}

	/**
	 * 查看收到的阅后即焚图片消息（图片先从网络下载到 saveDir 目录中）。
	 */
	public static Intent createBurnReadActivityIntent_fromUrl(Context context, String url, String saveDir, int burnType
			, ChatMsgEntity chatMsgEntity, String friendUid)
	{
		// Builds the file form first; putExtra on the same key then replaces the type with
		// DATA_FROM_URL and adds the save directory, while the address travels under
		// EXTRA_DATA_SRC just like a file path.
		return createBurnReadActivityIntent_fromFile(context, url, burnType, chatMsgEntity, friendUid)
				.putExtra(EXTRA_DATA_TYPE, DATA_FROM_URL)
				.putExtra(EXTRA_SAVE_DIR, saveDir);
	}

	/**
	 * 解析阅后即焚查看界面的 Intent。
	 *
	 * @return [数据来源(Integer)，文件路径或网络地址，保存目录，阅后即焚类型(Integer)，消息(ChatMsgEntity)，好友uid]
	 */
	public static ArrayList<Object> parseBurnReadActivityIntent(Intent intent)
	{
		// Starting from the image list keeps indices 0 to 2 the same; the burn type is index 3 and
		// reads 0 when absent, the message is index 4 and the friend uid index 5.
		ArrayList<Object> ret = parseImageViewActivityIntent(intent);
		ret.add(intent.getIntExtra(EXTRA_BURN_TYPE, 0));
		ret.add(intent.getParcelableExtra(EXTRA_CHAT_MSG));
		ret.add(intent.getStringExtra(EXTRA_FRIEND_UID));
		return ret;
	}

	//------------------------------------------------------------------------------ 短视频播放
	/**
	 * 播放本地的短视频文件。
	 */
	public static Intent createShortVideoPlayerActivityIntent_fromFile(Context context, String filePath)
	{
		return new Intent(context, ShortVideoPlayerActivity.class)
				.putExtra(EXTRA_DATA_TYPE, ShortVideoPlayerActivity.VideoDataType.FILE_PATH)
				.putExtra(EXTRA_DATA_SRC, filePath);
	}

	/**
	 * 播放网络上的短视频（先下载到 saveDir 目录中）。
	 */
	public static Intent createShortVideoPlayerActivityIntent_fromUrl(Context context, String url, String saveDir)
	{
		return new Intent(context, ShortVideoPlayerActivity.class)
				.putExtra(EXTRA_DATA_TYPE, ShortVideoPlayerActivity.VideoDataType.URL)
				.putExtra(EXTRA_DATA_SRC, url)
				.putExtra(EXTRA_SAVE_DIR, saveDir);
	}

	/**
	 * 解析短视频播放界面的 Intent。
	 *
	 * @return [数据来源(Integer，见 ShortVideoPlayerActivity.VideoDataType)，文件路径或网络地址，保存目录，usedFor，好友uid]
	 */
	public static ArrayList<Object> parseShortVideoPlayerActivityIntent(Intent intent)
	{
		ArrayList<Object> ret = new ArrayList<Object>();
		ret.add(intent.getIntExtra(EXTRA_DATA_TYPE, ShortVideoPlayerActivity.VideoDataType.FILE_PATH));
		ret.add(intent.getStringExtra(EXTRA_DATA_SRC));
		ret.add(intent.getStringExtra(EXTRA_SAVE_DIR));
		// Neither short-video create method puts EXTRA_USED_FOR or EXTRA_FRIEND_UID, so indices 3
		// and 4 are null unless the caller adds those extras to the intent itself.
		ret.add(intent.getStringExtra(EXTRA_USED_FOR));
		ret.add(intent.getStringExtra(EXTRA_FRIEND_UID));
		return ret;
	}
}
