/*
 * Holds the key strings passed to Pref's save and get methods, such as KEY_USER_ID, which
 * autoGetUserID reads and writes.
 */
package com.obrara.lyratica.base

class PrefKeys {
	companion object {
		val KEY_USER_ID = "key.user.id"
		val isTutorialCompleted = "is.tutorial.complete"
		val isPartyTutorialCompleted = "is.party.tutorial.complete"
		val isFirstTimeHere = "is.tutorial.complete"
		val KEY_TEMP_EMAIL = "email.to.be.verified"
		val KEY_VIBRATION_AMP = "key.vibration.amp"
		val KEY_DIFFICULTY = "key.difficulty"
		val KEY_YTBG_ALPHA = "youtube.background.in.game.alpha"
		val KEY_GAME_BG_WAVE = "game.bg.showing.score.wave"
		val KEY_TRACKS_WIDTH = "settings.width.of.tracks"
		/**
		 * These keys keep their spaces and apostrophe, so stored entries match only this exact
		 * text.
		 */
		val VERSION_NEWS = "latest news that already been read"
		val VERSION_SHEETS = "Sheet generator's version"
	}
}
