package com.sina.mask.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * Utility class to simplify tracking of vote events for the
 * 'like' and 'dislike' buttons. This class does not actually
 * perform any voting, but only records the fact that a user clicked on such buttons.
 */
public final class VoteTracker {
	/**
	 * Called after a vote event is generated from the 'like' and 'dislike' buttons.
	 * @param context The caller's context.
	 * @param goodOrNot <b>true</b> if was a 'like' vote, <b>false</b> if was a 'dislike' vote.
	 * @param voteOnOrOff <b>true</b> a vote action is activated, <b>false</b> a vote action is disabled.
	 */
	public static void trackVote(Context context, boolean goodOrNot, boolean voteOnOrOff) {
		// Each button and state pair maps to exactly one distinct event name. Renaming an event
		// string starts a new count instead of adding to the old one.
		if (goodOrNot) { // 'like' button
			if (voteOnOrOff)
				MobclickAgent.onEvent(context, "click_good_true"); 
			else
				MobclickAgent.onEvent(context, "click_good_false");
		} else { // 'dislike' button
			if (voteOnOrOff)
				MobclickAgent.onEvent(context, "click_bad_true");
			else
				MobclickAgent.onEvent(context, "click_bad_false");
		}
	}
}
