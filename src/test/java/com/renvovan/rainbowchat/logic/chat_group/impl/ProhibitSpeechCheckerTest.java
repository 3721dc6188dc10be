/*
 * Checks ProhibitSpeechChecker's send-rate limit with an observer that records each notice array.
 * Three quick sends trip the prohibition. Idling the main looper for 32 seconds runs the whole
 * countdown, and the notice count checks one prohibit, one per countdown tick and one unprohibit.
 */
package com.renvovan.rainbowchat.logic.chat_group.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** 群聊发言限频：6 秒内第三句被禁言，倒计时结束后自动解禁。 */
@RunWith(RobolectricTestRunner.class)
public class ProhibitSpeechCheckerTest
{
	@Test
	public void thirdQuickSendProhibitsUntilCountdownEnds()
	{
		ProhibitSpeechChecker checker = new ProhibitSpeechChecker("test");
		List<int[]> notices = new ArrayList<>();
		checker.setProhibitObserver((o, arg) -> notices.add((int[]) arg));

		// Two sends in a row stay under the limit; the third sets the prohibition and sends the
		// first notice.
		checker.updateForSend();
		checker.updateForSend();
		assertFalse(checker.isProhibit());
		checker.updateForSend();
		assertTrue(checker.isProhibit());
		assertEquals(ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHIBITNOW, notices.get(0)[0]);

		// Runs every main-looper task due within 32 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
		assertFalse(checker.isProhibit());
		int[] last = notices.get(notices.size() - 1);
		assertEquals(ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW, last[0]);
		// 29..0 倒计时各通知一次
		assertEquals(1 + ProhibitSpeechChecker.AUTO_PROHIBIT_COUNTER_COUNT + 1, notices.size());
	}
}
