package com.renvovan.rainbowchat.logic.chat_group.impl;

import java.util.HashMap;

/**
 * {@link ProhibitSpeechChecker}对象的管理缓存中心（按群id在内存中各缓存一份实例）。
 * */
public class ProhibitSpeechCheckerProvider
{
	/** 本类的单例引用 */
	private static ProhibitSpeechCheckerProvider instance = null;
	/** 禁言状态机对象放在内存里，只要进程不杀掉，那么该禁言状态机就依旧存在 */
	private HashMap<String, ProhibitSpeechChecker> checkerList = new HashMap<String, ProhibitSpeechChecker>();
	
	/**
	 * Created lazily on the first call, with no locking.
	 */
	public static ProhibitSpeechCheckerProvider getInstance()
	{
		if(ProhibitSpeechCheckerProvider.instance == null)
			instance = new ProhibitSpeechCheckerProvider();
		return instance;
	}
	
	/**
	 * The same gid always returns the same checker, so counts and bans last as long as the
	 * process, not as long as a chat screen.
	 */
	public ProhibitSpeechChecker getChecker(String gid)
	{
		ProhibitSpeechChecker checker = checkerList.get(gid);
		if(checker == null)
		{
			checker = new ProhibitSpeechChecker("群"+gid);
			checkerList.put(gid, checker);
		}
		return checker;
	}
	
	public void clear()
	{
		// Drops every checker, so the next getChecker for any group starts with zero counts.
		checkerList.clear();
	}
}
