package com.obrara.lyratica.main

/**
 * These are private, so only code in this file can use these keys.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
