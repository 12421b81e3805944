/*
 * Wraps small jobs that touch a remote service and the local SQLite database: posting a weight,
 * fetching version and sync settings through getPut, and reading or writing rows in config,
 * LogInfo and opLog through myApp.db(). Everything sits in the companion object, so callers use
 * other.method() without an instance. The config table holds the sync state: initSync seeds its
 * dateTime, sync and init rows, saveSync updates the first two, and getOldSyncInfo reads them
 * back, falling back to the same seed values. The remote getters return null when the call fails
 * or its data cannot be parsed.
 */
package cn.gov.brinotia.main.model

import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.getPut
import cn.gov.brinotia.main.tools.result_OK
import cn.gov.brinotia.main.tools.url_sync
import cn.gov.brinotia.main.tools.url_uploadWeight
import cn.gov.brinotia.main.tools.url_version

import com.google.gson.Gson

class other {

    companion object {
        //上传体重
        fun uploadWeight(weight: String) {
            // The JSON body is built by string interpolation, so weight is inserted without
            // escaping, and the result of getPut is discarded.
            val para = "{\"weight\":\"${weight}\"}"
            getPut(url_uploadWeight, para)
        }

        //版本信息
        fun getVersion(): updateInfo? {
            var version: updateInfo? = null
            val para = "{\"token\":\"{token}\"}"
            var result = getPut(url_version, para)
            // Parsing happens only when state is 1 and success equals result_OK; otherwise version
            // stays null.
            if (result.state == 1 && result.success == result_OK) {
                try {
                    // A parse failure is swallowed, which also leaves null.
                    version = Gson().fromJson(result.data, updateInfo::class.java)
                } catch (ex: Exception) {
                }
            }
            return version
        }


        //保存错误信息
        fun saveError(errorInfo: String, stackInfo: String) {
            // The timestamp goes straight into the SQL text, while the two strings are bound as
            // parameters.
            val cdt = System.currentTimeMillis()
            val sql =
                "insert into LogInfo(errorInfo,stackInfo,cdt) values(?,?,${cdt})"
            try {
                // Any insert failure is swallowed, so saving an error never throws.
                myApp.db().execSQL(sql, arrayOf(errorInfo, stackInfo))
            } catch (ex: Exception) {
            }
        }


        //取新同步信息

        data class syncInfo(
            var dateTime: String,
            var sync: Long
        )

        fun getNewSyncInfo(): syncInfo? {
            var s: syncInfo? = null
            val para = "{\"token\":\"{token}\"}"
            val result = getPut(url_sync, para)
            if (result.state == 1 && result.success == result_OK) {
                try {
                    s = Gson().fromJson(result.data, syncInfo::class.java)
                } catch (ex: Exception) {
                }
            }
            return s
        }

        //从数据库取旧同步的同步信息
        fun getOldSyncInfo(): syncInfo {
            // The starting values equal those initSync inserts, so a missing row or any query
            // error still yields a usable result.
            val s = syncInfo("1900-01-01 01:00:00",300000)
            try {
                val sql = "select value from config where name='dateTime'"
                val r = myApp.db().rawQuery(sql, null)
                r.moveToFirst()
                // An empty result keeps the default dateTime.
                if (!r.isAfterLast) {
                    val dt = r.getString(r.getColumnIndex("value"))
                    s.dateTime = dt
                }
                r.close()
                val sqlSync = "select value from config where name='sync'"
                val r2 = myApp.db().rawQuery(sqlSync, null)
                r2.moveToFirst()
                if (!r2.isAfterLast) {
                    val dt1 = r2.getString(r.getColumnIndex("value"))
                    s.sync = dt1.toLong()
                }
                r2.close()
            } catch (ex: Exception) {
            }
            return s
        }

        /**
         * Both statements are UPDATEs, so nothing changes unless initSync has created the rows.
         * Neither call is wrapped in try.
         */
        fun saveSync(dT:String,sync:Long) {
            var sqlSaveDT: String = "update config set value=? where name='dateTime'"
            myApp.db().execSQL(sqlSaveDT, arrayOf(dT))
            sqlSaveDT = "update config set value='${sync}' where name='sync'"
            myApp.db().execSQL(sqlSaveDT)
        }

        fun initSync() {
            var sqlAddDT: String = "insert into config(name,value) values('dateTime','1900-01-01 01:00:00')"
            // One try covers all three inserts, so if one throws, the ones after it are skipped
            // without any error.
            try {

                myApp.db().execSQL(sqlAddDT)
                sqlAddDT = "insert into  config(name,value) values('sync','300000')"
                myApp.db().execSQL(sqlAddDT)

                var sqlinsert=
                    "insert into config(name,value) values('init','no')"
                myApp.db().execSQL(sqlinsert)

            } catch (ex: Exception) {
            }

        }
        /**
         * Stores the call with the current myApp.token and a millisecond timestamp. Exceptions
         * from execSQL reach the caller.
         */
        fun saveOpLog(type:String,url:String,args:String){
            val myArg =
                arrayOf(
                    type,
                    url,
                    args,
                    myApp.token
                )
            val sql =
                "insert into opLog(type ,url , args ,token ,cdt ) values (?,?,?,?,${System.currentTimeMillis()})"
            myApp.db().execSQL(sql, myArg)

        }


        //版本信息
        data class updateInfo(
            var version: Int,
            var fileURL: String,
            var info: String
        )

    }

}
