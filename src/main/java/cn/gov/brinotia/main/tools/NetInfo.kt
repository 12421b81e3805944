/*
 * Carries one server reply; success starts as Result_Fail until filled.
 */
package cn.gov.brinotia.main.tools

data class NetInfo(
    var state: Int = 1,
    var success: String = Result_Fail,
    var message: String? = "",
    var data: String = "",
    val enterpriseId: String?
)
