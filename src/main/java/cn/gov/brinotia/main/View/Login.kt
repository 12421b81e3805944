package cn.gov.brinotia.main.View

/**
 * Keys for Fragment argument Bundle entries, private to this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
