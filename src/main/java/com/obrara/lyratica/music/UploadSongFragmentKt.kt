@file:JvmName("UploadSongFragmentKt")

package com.obrara.lyratica.music

// the fragment initialization parameters
private const val ARG_PARAM1 = "param1"
/**
 * These keys are private to this file; JvmName sets its Java class name.
 */
private const val ARG_PARAM2 = "param2"
