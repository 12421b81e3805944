/*
 * Sends a POST request and turns the server's JSON reply into a NetInfo. The {token} and {person}
 * placeholders are filled from myApp before sending. Any failure yields a NetInfo with state 0.
 * When a description is given, that failed call is also recorded in the local cacheLocal table.
 */
package cn.gov.brinotia.main.tools

import cn.gov.brinotia.main.myApp
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 网络请求
 */
fun getPut(url: String, args: String,desc:String=""): NetInfo {
    // Placeholders are replaced before URL-encoding, so the substituted token and user name are
    // encoded along with the rest of the body.
    val argsEncode = URLEncoder.encode(
        args
            .replace("{token}", myApp.token)
            .replace("{person}", myApp.userName), "UTF-8"
    )
    var info: NetInfo
    try {
        val client = OkHttpClient()
            .newBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        val mType = "application/json"
        val requestbody = argsEncode.toRequestBody(mType.toMediaTypeOrNull())

        val request = Request.Builder()
            .url(url).post(requestbody)
            .addHeader("Content-Type", "application/json")
            .build()

        // execute is synchronous and blocks the calling thread until a reply arrives or the
        // 20-second connect or read timeout is reached.
        val response = client.newCall(request).execute()

        val result = response.body?.string()?:""
        // A reply that is not a JSON object, or that lacks data, success or message, throws here
        // and falls to the outer catch, which gives state 0.
        val o = JSONObject(result)

        val d = o.getString("data")
        val s = o.getString("success")
        val m = o.getString("message")
        var r = ""
        // enterpriseId is optional; when it is absent, r stays empty and the call still counts as
        // a success.
        try {
            r = o.getString("enterpriseId")
        } catch (e: Exception) {
        }
        info = NetInfo(1, s, m, d, r)
    } catch (ex: Exception) {
        // State 0 marks a transport or parsing failure, and the exception's message is carried as
        // the message.
        info = NetInfo(0, Result_Fail, ex.message, "", "")
    }
    // The raw args, with placeholders still unreplaced, are stored instead of the encoded body,
    // with status 0.
    if(info.state==0&&desc.isNotBlank()){
        //插入数据
        val cacheArgs = arrayOf(url,args,desc)
        val sqlInsert = "insert into cacheLocal(url,args,des,status) values(?,?,?,0)"
        myApp.db().execSQL(sqlInsert,cacheArgs)
    }
    return info
}
