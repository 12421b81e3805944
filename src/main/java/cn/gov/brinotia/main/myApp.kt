/*
 * Application subclass that saves the app context and keeps process-wide session and device
 * settings in its companion object, along with an encrypted database handle. onCreate must run
 * before db(), because db() reads the lateinit context. db() opens the database through the shared
 * helper whenever the cached handle is missing or closed. closeDB clears the handle, so the next
 * db() call opens it again.
 */
package cn.gov.brinotia.main

import android.app.Application
import android.content.Context
import cn.gov.brinotia.main.DB.mySQLite
import java.util.Timer
import net.sqlcipher.database.SQLiteDatabase

class myApp :Application(){
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        lateinit var context: Context

        private var timer: Timer = Timer()
        fun getTimer() = timer
        fun setTimer(t: Timer) { timer = t }
        var token = ""
        var userName = ""
        var weightName = ""
        var weightAddress = ""
        var printerName = ""
        var printerAddress = ""
        private var mydb: SQLiteDatabase? = null
        var isOffLine = false
        var isLogin = false
        private const val DB_PWD = "123456"
        var serverTime = ""
        var enterpriseID = ""
        fun db(): SQLiteDatabase {
            if (mydb == null) {
                mydb = mySQLite.getInstance(context).getWritableDatabase(DB_PWD);
            }

            if (mydb?.isOpen != true) {
                mydb = mySQLite.getInstance(context).getWritableDatabase(DB_PWD);
            }

            return mydb!!

        }
        fun closeDB(){
            if(mydb!=null){
                mydb?.close()
                mydb = null
            }
        }

    }
}
