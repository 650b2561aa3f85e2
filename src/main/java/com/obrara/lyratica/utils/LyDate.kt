package com.obrara.lyratica.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LyDate {
    /** The current local time as yyyy-MM-dd HH:mm:ss. */
    fun getDateTimeString(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}
