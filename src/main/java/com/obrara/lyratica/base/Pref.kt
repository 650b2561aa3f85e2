/*
 * Wraps the default SharedPreferences with typed save and read helpers and a persistent user id.
 * Saves use apply, so a read right after a save sees the new value while the disk write runs in
 * the background.
 */
package com.obrara.lyratica.base

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import java.util.Random

@Suppress("unused")
class Pref(	var ctx: Context) {
	var sp:SharedPreferences =
			PreferenceManager.getDefaultSharedPreferences(ctx)
	/**
	 * Stays empty until autoGetUserID fills it.
	 */
	var userId: String = ""

	/**
	 * Returns the stored id if there is one; otherwise builds one from the current millis, an
	 * underscore and a random Int (which may be negative, e.g. 123_-45), then stores it so later
	 * calls reuse it.
	 */
	fun autoGetUserID(): String {
		if (sp.contains(PrefKeys.KEY_USER_ID)) {
			userId = sp.getString(PrefKeys.KEY_USER_ID, "")
		} else {
			userId = System.currentTimeMillis().toString() + "_" + Random().nextInt().toString()
			sp.edit().putString(PrefKeys.KEY_USER_ID, userId).apply()
		}
		Log.d("Pref", "get-userID:$userId")
		return userId
	}

	fun saveString(key: String, value: String) {
		sp.edit().putString(key, value).apply()
	}

	fun getString(key: String): String = sp.getString(key, "")

	fun getString(key: String, default: String): String = sp.getString(key,default)

	/**
	 * Returns this so that saves can be chained; saveBoolean does the same.
	 */
	fun saveInt(key: String, value: Int): Pref {
		sp.edit().putInt(key, value).apply()
		return this
	}

	fun getInt(key: String) = sp.getInt(key, 0)

	fun getInt(key: String, defaultValue: Int) = sp.getInt(key, defaultValue)

	fun saveLong(key: String, value: Long) {
		sp.edit().putLong(key, value).apply()
	}

	fun getLong(key: String) = sp.getLong(key, 0)

	fun getLong(key: String, defaultValue: Long) = sp.getLong(key, defaultValue)

	fun saveBoolean(key: String, value: Boolean): Pref {
		sp.edit().putBoolean(key, value).apply()
		return this
	}

	fun getBoolean(key: String) = sp.getBoolean(key, false)

	fun getBoolean(key: String, defaultValue: Boolean) = sp.getBoolean(key, defaultValue)
}
