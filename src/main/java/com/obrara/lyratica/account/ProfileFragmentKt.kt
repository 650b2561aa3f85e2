package com.obrara.lyratica.account

/**
 * Argument key names, visible only inside this file.
 */
private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"
