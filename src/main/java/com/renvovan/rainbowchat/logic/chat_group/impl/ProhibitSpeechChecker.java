package com.renvovan.rainbowchat.logic.chat_group.impl;

import android.os.Handler;

import java.util.Observer;

/**
 * 群禁言管理机制。
 *  <p>
 *   规则说明：
 *   1、目的：防止群内发言者发言过于频繁；
 *   2、判断依据：{@link ProhibitSpeechChecker#TIME_INTERVAL}时间内连续总的发言不可超过{@link #MAX_SEND_COUNT}句；
 *   3、当禁言发生：开启禁言倒计时，直到倒计时结束后自动解除禁言，
 *      禁言开始、倒计时变化及禁言解除时均会通知观察者（以便界面更新等）。
 *  </p>
 * */
public class ProhibitSpeechChecker
{
	/** 消息发送限频机制的间隔时间，单位：毫秒 */
	public static final int TIME_INTERVAL = 6000;
	/** 在{@link #TIME_INTERVAL}间隔时间内最多可以发送X条消息 */
	public static final int MAX_SEND_COUNT = 3;
	
	/** 禁言自动解禁倒计时的总次数（每次间隔{@link #AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND}毫秒） */
	public static final int AUTO_PROHIBIT_COUNTER_COUNT = 30;
	/** 禁言自动解禁倒计时运行间隔时间，单位：毫秒 */
	public static final int AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND = 1000;
	
	/** 最近一次发送时间的默认初始值（表示还未发送过消息） */
	private static final int DEFAULT_INIT_TIMESTAMP = 0;
	
	/**
	 * Observers get update(null, int[]{type, value}). The value is -1 except for the countdown
	 * type, where it is the number of seconds left.
	 */
	public static final int OBSERVER_NOTIFY_TYPE_PROHIBITNOW = 0;
	public static final int OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW = 1;
	public static final int OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN = 2;
	
	/** 本群聊最近一次的消息发送时间（以便实现消息“频率”发送检测） */
	private long lastSendTime = DEFAULT_INIT_TIMESTAMP;
	/** 上一次消息发送时间与当前时间的间隔未超过{@value #TIME_INTERVAL}毫秒时的累加*/
	private int accumulateCount = 0;
	
	/** 是否禁言了标识: true表示当前已被禁言了，反之亦然 */
	private boolean prohibit = false;
	
	private Observer prohibitObserver = null;
	
	private String logTAG = "";
	
	public ProhibitSpeechChecker(String logTAG)
	{
		this.logTAG = logTAG;
	}
	
	public Observer getProhibitObserver()
	{
		return prohibitObserver;
	}
	public void setProhibitObserver(Observer prohibitObserver)
	{
		this.prohibitObserver = prohibitObserver;
	}
	
	/** 该方法在每次“有消息发送动作”的时候调用以便更新{@link #lastSendTime}的值，从而实现消息“频率”发送检测机制 */
	public void updateForSend()
	{
		long currentTimestamp = System.currentTimeMillis();
		System.out.println("["+logTAG+"]》》【禁言[检查]程序运行中】标识更新[前]，prohibit="+prohibit
				+ ", lastSendTime="+lastSendTime
				+ ", currentTimestamp="+currentTimestamp
				+ ", 时间差：" + (currentTimestamp - lastSendTime)
				+ ", accumulateCount="+accumulateCount);
		
		// 首次发言的话
		if(lastSendTime == DEFAULT_INIT_TIMESTAMP)
		{
			// The window is anchored only here and on the reset below, not on every send, so every
			// send in a run is measured from the run's first send.
			lastSendTime = System.currentTimeMillis();
			accumulateCount = 1;
		}
		
		// 规则：上次发言与本次发言间隔超过6000毫秒的时候，重新开始计数
		else if(currentTimestamp - lastSendTime > TIME_INTERVAL)
		{
			// A gap longer than TIME_INTERVAL starts a new run and clears the flag. A countdown
			// that has already started is not stopped here.
			lastSendTime = System.currentTimeMillis();
			accumulateCount = 1;
			prohibit = false;
		}
		else if(currentTimestamp - lastSendTime <= TIME_INTERVAL)
		{
			// 规则：上次发言与本次发言未满6000毫秒的时候，
			//  1）若累加已满X次，则要禁言；
			if(accumulateCount >= MAX_SEND_COUNT-1)
			{
				// 禁言通知界面（为了UI简便，此处立即通知，而不再等延迟runnable）
				notifyProhibitNow();
				
				// The flag is set after the observer is notified, so an observer that reads
				// isProhibit() inside that callback still sees false.
				prohibit = true;
				// 启动禁言自动解禁倒计时
				new DelayedHandler()
				{
					@Override
					protected void runOver()
					{
						System.out.println("["+logTAG+"]【禁言自动解禁程序运行中】已经解禁了（交给界面处理之！）....");
						
						// 重置禁言检测相关状态量
						lastSendTime = DEFAULT_INIT_TIMESTAMP;
						// Putting lastSendTime back to its initial value makes the next send take
						// the first-send branch.
						accumulateCount = 0;
						prohibit = false;
						notifyUnprohibitNow();
					}
				};
			}
			//  2）若累加还未满X次，则累加器自增即可
			else
			{
				// Example: sends at 0, 2000 and 4000 ms give counts 1 and 2, and the third send
				// sees 2 >= MAX_SEND_COUNT-1 and starts the ban.
				accumulateCount++;
			}
		}

		System.out.println("["+logTAG+"]》》【禁言[检查]程序运行中】标识更新[后]，prohibit="+prohibit
				+ ", lastSendTime="+lastSendTime
				+ ", accumulateCount="+accumulateCount);
	}
	
	/**
	 * updateForSend never refuses a send, so callers must check this flag themselves.
	 */
	public boolean isProhibit()
	{
		return this.prohibit;
	}
	
	/** 通知界面已经进入禁言状态了 */
	private void notifyProhibitNow()
	{
		System.out.println("["+logTAG+"]【禁言[检查]程序运行中】您已被禁言了，禁言自动启动程序马上启动！");
		if(prohibitObserver != null)
			prohibitObserver.update(null, new int[]{OBSERVER_NOTIFY_TYPE_PROHIBITNOW, -1});
	}
	/** 通知界面已经解禁了 */
	private void notifyUnprohibitNow()
	{
		System.out.println("["+logTAG+"]【禁言[检查]程序运行中】禁言已经解除了！");
		if(prohibitObserver != null)
			prohibitObserver.update(null, new int[]{OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW, -1});
	}
	/** 通知界面解禁倒计时时间 */
	protected void notifyProhobitRemain(int remain)
	{
		System.out.println("["+logTAG+"]【禁言自动解禁程序运行中】当前解禁倒计时："+remain);
		if(prohibitObserver != null)
			prohibitObserver.update(null, new int[]{OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN, remain});
	}
	
	/**
	 * This is an inner class so runOver can reset the checker's fields. Counting starts as soon as
	 * the handler is constructed.
	 */
	private abstract class DelayedHandler extends Handler
	{
		private int counter = AUTO_PROHIBIT_COUNTER_COUNT;
		private Runnable runnable = new Runnable()
		{
			// With 30 ticks of 1000 ms, observers see 29 down to 0 at 1 s to 30 s, and runOver
			// fires at about 31 s.
			public void run()
			{
				// 还未倒计时结束
				if(counter > 0)
				{
					// 倒计时器自减
					counter--;
					
					// 通知界面当前解禁的倒计时的数值是多少
					notifyProhobitRemain(counter);
					
					// 下次继续执行
					postDelayed(this, AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND);
				}
				// 倒计时结束！
				else
				{
					runOver();
				}
			}
		};
		
		/**
		 * The no-argument Handler constructor binds to the calling thread's Looper, so
		 * updateForSend must run on a thread that has one.
		 */
		public DelayedHandler()
		{
			postDelayed(runnable, AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND);
		}

		public void stop()
		{
			// Removes the pending tick, so neither runOver nor the unban notice is delivered.
			removeCallbacks(runnable);
		}
		
		/** 倒计时结束时要做的工作 */
		protected abstract void runOver();
	}

}
