package cn.gov.brinotia.main.View

/**
 * File-private keys; Kotlin makes these constants visible only inside this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
