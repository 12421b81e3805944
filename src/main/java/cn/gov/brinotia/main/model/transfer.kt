/*
 * Reads transfer applications and their package sub-records, either from a remote endpoint through
 * getPut or from the local database through myApp.db(). getTransList asks the server for
 * applications changed since updateTime and turns the returned JSON array into transferItem
 * objects with Gson. When that request fails and online is false, it returns getTransList_local
 * instead, which reads the stored rows. cacheTransfer calls getTransList with online set to true
 * and rewrites the transferApply and transferApplySub rows for each application returned. The
 * local reads therefore show whatever the last sync stored, and the companion object keeps no
 * state of its own.
 */
package cn.gov.brinotia.main.model

import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.getPut
import cn.gov.brinotia.main.tools.result_OK
import cn.gov.brinotia.main.tools.url_transferApply

import com.google.gson.Gson

import org.json.JSONArray

class transfer {
    companion object {
        /**
         * Builds one transferItem for each transferApply row with inUse=1 and auditState=1. For
         * each of those rows it runs a second query to collect that application's packages, and
         * count is always set to 0.
         */
        fun getTransList_local():ArrayList<transferItem> {
            val result = ArrayList<transferItem>()
            val sql = "select * from transferApply where inUse=1 and auditState=1"
            var c = myApp.db().rawQuery(sql,null)
            // On an empty cursor isAfterLast is already true after moveToFirst, so the loop is
            // skipped and an empty list is returned.
            c.moveToFirst()
            while ( !c.isAfterLast) {
                val applyNumber = c.getString(c.getColumnIndex("applyNumber"))
                val wasteName = c.getString(c.getColumnIndex("wasteName"))
                val wasteCode = c.getString(c.getColumnIndex("wasteCode"))
                val apparatusInfo = c.getString(c.getColumnIndex("apparatusInfo"))
                val productionLink = c.getString(c.getColumnIndex("productionLink"))
                val labelNumber = c.getString(c.getColumnIndex("labelNumber"))
                val auditState = c.getInt(c.getColumnIndex("auditState"))

                val subItemList = ArrayList<transferItemPackage>()
                val sqlSub = "select * from transferApplySub where applyNumber=?"
                // A null applyNumber is looked up as "", which matches the key cacheTransfer
                // writes when the server sends no applyNumber.
                val c2 = myApp.db().rawQuery(sqlSub, arrayOf(applyNumber ?: ""))
                c2.moveToFirst()
                while ( !c2.isAfterLast) {
                    val packageType = c2.getString(c2.getColumnIndex("packageType"))
                    val packageNumber = c2.getString(c2.getColumnIndex("packageNumber"))
                    val subitem = transferItemPackage(packageType,packageNumber)
                    subItemList.add(subitem)
                    c2.moveToNext()
                }
                c2.close()

                val item = transferItem(applyNumber,wasteName,wasteCode,apparatusInfo,productionLink,labelNumber
                    ,auditState,subItemList,0)
                result.add(item)

                c.moveToNext()
            }
            c.close()
            return result
        }


        /**
         * Maps a single row the same way as getTransList_local, but with no inUse or auditState
         * filter. It returns null when nothing matches; if several rows share the number, only the
         * first is read.
         */
        fun getApply(number:String):transferItem? {
            var result : transferItem? = null
            val sql = "select * from transferApply where applyNumber=?"
            var c = myApp.db().rawQuery(sql, arrayOf(number))
            c.moveToFirst()
            if (!c.isAfterLast) {
                val applyNumber = c.getString(c.getColumnIndex("applyNumber"))
                val wasteName = c.getString(c.getColumnIndex("wasteName"))
                val wasteCode = c.getString(c.getColumnIndex("wasteCode"))
                val apparatusInfo = c.getString(c.getColumnIndex("apparatusInfo"))
                val productionLink = c.getString(c.getColumnIndex("productionLink"))
                val labelNumber = c.getString(c.getColumnIndex("labelNumber"))
                val auditState = c.getInt(c.getColumnIndex("auditState"))

                val subItemList = ArrayList<transferItemPackage>()
                val sqlSub = "select * from transferApplySub where applyNumber=?"
                val c2 = myApp.db().rawQuery(sqlSub, arrayOf(applyNumber ?: ""))
                c2.moveToFirst()
                while ( !c2.isAfterLast) {
                    val packageType = c2.getString(c2.getColumnIndex("packageType"))
                    val packageNumber = c2.getString(c2.getColumnIndex("packageNumber"))
                    val subitem = transferItemPackage(packageType,packageNumber)
                    subItemList.add(subitem)
                    c2.moveToNext()
                }
                c2.close()

                result = transferItem(applyNumber,wasteName,wasteCode,apparatusInfo,productionLink,labelNumber
                    ,auditState,subItemList,0)
            }
            c.close()
            return result
        }

        /**
         * The server result is used only when r.state is 1 and r.success equals result_OK; each
         * array element is then parsed on its own into a transferItem. Setting online to true
         * turns off the local fallback, so a failed request gives an empty list.
         */
        fun getTransList(updateTime:String, online:Boolean = false):ArrayList<transferItem> {
            var result = ArrayList<transferItem>()
            val arg = """{"token":"{token}","updateTime":"$updateTime"}"""
            val r = getPut(url_transferApply, arg)
            if (r.state == 1 && r.success == result_OK) {
                var l = JSONArray(r.data)
                if (l.length() > 0){
                    for (i in 0 until l.length()) {
                        val item = Gson().fromJson(l.getString(i),transferItem::class.java)
                        result.add(item)
                    }
                }
            } else if (!online) {
                // request failed: fall back to the locally cached list
                result = getTransList_local()
            }
            return result
        }

        fun cacheTransfer(updateTime:String):Boolean{
            var result = true
            try{
                // Passing true matters here: with the fallback on, a failed request would return
                // the cached rows and this loop would write them back onto themselves. With it
                // off, a failed request gives an empty list, nothing is written, and the method
                // returns true.
                var transList = transfer.getTransList(updateTime, true)
                for (trans in transList) {
                    var transSub = trans.list
                    var applyNumber = trans.applyNumber ?: ""
                    // Deleting before inserting keeps one row per applyNumber. Every stored row
                    // gets inUse=1, so it becomes visible to getTransList_local.
                    val sql = "delete from transferApply where applyNumber=?"
                    myApp.db().execSQL(sql, arrayOf(applyNumber))

                    val insertSQL = "insert into transferApply(applyNumber,wasteName,wasteCode,apparatusInfo,productionLink,labelNumber,inUse,auditState) values(?,?,?,?,?,?,1,?)"
                    // A missing auditState is stored as 1, so that row passes the auditState=1
                    // filter in getTransList_local.
                    myApp.db().execSQL(insertSQL,
                        arrayOf(applyNumber
                            ,trans.wasteName ?: ""
                            ,trans.wasteCode ?: ""
                            ,trans.apparatusInfo ?: ""
                            ,trans.productionLink ?: ""
                            ,trans.labelNumber ?: ""
                            ,trans.auditState ?: 1))

                    // The package rows are replaced as a whole, so packages the server no longer
                    // lists are removed.
                    val deleteSub = "delete from transferApplySub where applyNumber=?"
                    myApp.db().execSQL(deleteSub, arrayOf(applyNumber))

                    for (sub in transSub) {
                        val insertSub = "insert into transferApplySub(applyNumber,packageType,packageNumber) values(?,?,?)"
                        myApp.db().execSQL(insertSub,
                            arrayOf(applyNumber
                                ,sub.packageType ?: ""
                                , sub.packageNumber ?: ""))
                    }
                }
            } catch (e:Exception){
                // Any exception, from parsing or SQL, turns the result false. No transaction wraps
                // the loop, so applications written before the failure stay stored.
                result = false
            }
            return result
        }
    }

    /**
     * The text fields and auditState are nullable, so callers use ?: defaults. Unlike the other
     * fields, list and count have no defaults, and the local readers always pass 0 for count.
     */
    data class transferItem(var applyNumber: String? = "",
                            var wasteName:String? = ""
                            ,var wasteCode:String? = ""
                            ,var apparatusInfo:String? = ""
                            ,var productionLink: String? = ""
                            ,var labelNumber:String? = "0"
                            ,var auditState:Int? = 1
                            ,var list: ArrayList<transferItemPackage>
                            ,var count:Int)

    /**
     * One package row of an application, keyed in the database by the parent's applyNumber.
     */
    data class transferItemPackage(var packageType:String? = "", var packageNumber:String? = "0")
}
