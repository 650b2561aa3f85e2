@file:JvmName("SongListFragmentKt")

package com.obrara.lyratica.music

// the fragment initialization parameters
private const val ARG_IS_MASTER = "song.list.is.master"
/**
 * Private top-level constants are visible only inside this file.
 */
private const val ARG_IS_PARTY = "isParty???^__^?"
