package com.prisaza.voicemailplus;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The launcher icon's count of new messages, shown while the "iconcount" setting is on.
 */
public final class SetBadge {

	private SetBadge() {
	}

	public static void setBadge(Context c, int count) {
		if (AppConfig.IconCount && 0 < count)
			ShortcutBadger.applyCount(c, count);
		else
			ShortcutBadger.removeCount(c);
	}
}
