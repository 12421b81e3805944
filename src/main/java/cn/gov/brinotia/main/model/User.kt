/*
 * Logs a user in online through url_login, and falls back to the local SQLCipher database when the
 * request's state is not 1. After a successful online login it puts the token, user name and
 * enterprise ID into myApp. It then inserts or updates the user row and rewrites a per-user config
 * row named "enterpriseID:<user>". The offline path needs a saved row matching both ID and
 * password; it reuses that row's token and the saved enterprise ID, and refreshes lastLogin. The
 * returned string is the server message, an empty string, or a local failure message.
 */
package cn.gov.brinotia.main.model

import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.getPut
import cn.gov.brinotia.main.tools.result_OK
import cn.gov.brinotia.main.tools.url_login
import net.sqlcipher.Cursor
import org.json.JSONObject

class User{
    companion object{
        fun login(user:String, pwd:String): String {
            var msg=""
            // This query is used only by the offline branch.
            val sql = "select * from user where ID=? and pwd=?"
            // data is reused below to hold SQL text.
            var data = JSONObject().put("username", user).put("password", pwd).toString()
            val result = getPut(url_login, data)
            if(result.state==1) {
                msg = result.message ?: ""
                if(result.success==result_OK){
                    val token=result.data
                    myApp.token=token
                    myApp.userName=user
                    myApp.enterpriseID=result.enterpriseId?:""
                    //刷新token
                    // Looked up by ID alone, so a password changed on the server replaces the saved one.
                    val s: Cursor = myApp.db().rawQuery("select * from user where ID=?", arrayOf(user))
                    s.moveToFirst()
                    // On an empty cursor, moveToFirst leaves it after the last row, so exists is
                    // false.
                    val exists = !s.isAfterLast
                    s.close()

                    val args: Array<Any>
                    if (exists) {
                        data = "update user set pwd=?,token=?,lastLogin=? where ID=?"
                        args = arrayOf(pwd, token, System.currentTimeMillis(), user)
                    } else {
                        data = "insert into user(ID,pwd,token,lastLogin) values(?,?,?,?)"
                        args = arrayOf(user, pwd, token, System.currentTimeMillis())
                    }
                    myApp.db().execSQL(data, args)
                    // Kept for an offline login, which has no server to give it.
                    myApp.db().execSQL("delete from config where name=?", arrayOf<Any>("enterpriseID:$user"))
                    myApp.db().execSQL("insert into config(name,value) values(?,?)", arrayOf<Any>("enterpriseID:$user", myApp.enterpriseID))
                }
            }else{
                // Offline, with no server to verify the login, the password must match the saved
                // row.
                val s: Cursor = myApp.db().rawQuery(sql, arrayOf(user, pwd))
                s.moveToFirst()
                if (!s.isAfterLast) {
                    val token: String = s.getString(s.getColumnIndex("token"))
                    myApp.token=token
                    myApp.userName=user
                    val e: Cursor = myApp.db().rawQuery("select value from config where name=?", arrayOf("enterpriseID:$user"))
                    // When no config row exists, myApp.enterpriseID keeps whatever value it
                    // already had.
                    if (e.moveToFirst()) myApp.enterpriseID = e.getString(0)
                    e.close()
                    data = "update user set token=?,lastLogin=? where ID=? and pwd=?"
                    myApp.db().execSQL(data, arrayOf<Any>(token, System.currentTimeMillis(), user, pwd))
                } else {
                    // This failure message is set only when no saved row matches; an online reply
                    // with state 1 and no success returns the server message and leaves the
                    // database untouched.
                    msg="登录失败，请重试"
                }
                s.close()
            }
            return msg
        }
    }

}
