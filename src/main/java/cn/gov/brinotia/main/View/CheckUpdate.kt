package cn.gov.brinotia.main.View

/**
 * File-private keys; Kotlin makes these constants visible only inside this file.
 */
private const val ARG_info = "info"
private const val ARG_url = "url"
