/*
 * Loads outward plans with their cask names and waste items, either from the server through getPut
 * or from three local SQLite tables, and writes fetched plans into those tables as a cache.
 * getOutwardPlan parses the server's JSON array with Gson and falls back to getOutwardPlan_local
 * on a failed or near-empty reply unless online data is demanded. cacheOutwardPlan replaces each
 * plan's master, cask and waste rows keyed by outwardNumber. All reads and writes share the
 * database from myApp.db().
 */
package cn.gov.brinotia.main.model

import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.getDate
import cn.gov.brinotia.main.tools.getPut
import cn.gov.brinotia.main.tools.result_OK
import cn.gov.brinotia.main.tools.url_outwardplan

import com.google.gson.Gson

import org.json.JSONArray

/**
 * Holds no instance state; the functions live in the companion and are called on the class itself.
 */
class outwardPlan {

    companion object {


        /**
         * Returns the (wasteCode, wasteName) pairs stored for one plan number, in cursor order; an
         * unknown number yields an empty list, because isAfterLast is already true on an empty
         * cursor.
         */
        fun getWasteList(outName:String):ArrayList<wySub>{
            val result = ArrayList<wySub>()
            //本地获取
            var sql="select wasteName,wasteCode from outwardPlanWastes where outwardNumber=?"
            // 1，用游标获取SQLite中的数据
            val r = myApp.db().rawQuery(sql, arrayOf(outName))
            // 2，数据指针指到开始位置
            r.moveToFirst()
            // 3，循环获取数据
            while (!r.isAfterLast){// 是否到尾部
                val wasteName = r.getString(r.getColumnIndex("wasteName"))
                val wasteCode = r.getString(r.getColumnIndex("wasteCode"))
                val one=wySub(wasteCode,wasteName)
                result .add(one)
                r.moveToNext()// 指向下一个，否则死循环
            }
            r.close()

            return result
        }

        /**
         * Builds one wyItem per master row, running two extra queries per row to fill its cask
         * names and waste items, so a plan with no child rows gets empty lists.
         */
        fun getOutwardPlan_local(outName:String=""):ArrayList<wyItem>{
            val result = ArrayList<wyItem>()
            //本地获取
            var oldDate = getDate(-5)
            var newDate = getDate(35)
            // Keeps only plans that are neither deleted nor selected, with outwardDate strictly
            // between the two getDate results; the comparison is textual, so it orders correctly
            // only when both sides share one fixed-width date format.
            var sql="select * from outwardPlan where isDel=0 and is_Sel=0 and outwardDate>'${oldDate}' and outwardDate<'${newDate}' "
            val sqlArgs = ArrayList<String>()
            // A blank name means no number filter, so every plan in the window is returned; a
            // given name is bound as a parameter.
            if(!outName.isBlank()){
                sql+=" and outwardNumber=?"
                sqlArgs.add(outName)
            }
            // 1，用游标获取SQLite中的数据
            val r1 = myApp.db().rawQuery(sql, sqlArgs.toTypedArray())
           // 2，数据指针指到开始位置
            r1.moveToFirst()
            // 3，循环获取数据
            while (!r1.isAfterLast){// 是否到尾部
                val outwardNumber = r1.getString(r1.getColumnIndex("outwardNumber"))
                val outwardDate = r1.getString(r1.getColumnIndex("outwardDate"))
                val whereabouts = r1.getString(r1.getColumnIndex("whereabouts"))
                val isDel = r1.getInt(r1.getColumnIndex("isDel"))
                val is_Sel = r1.getInt(r1.getColumnIndex("is_Sel"))
                val caskNameList=ArrayList<String>()
                val subItemList=ArrayList<wySub>()
                ///caskName
                var sqlCask="select * from outwardPlanCask where outwardNumber=?"
                val r2= myApp.db().rawQuery(sqlCask, arrayOf(outwardNumber))
                r2.moveToFirst()
                while (!r2.isAfterLast){// 是否到尾部
                     val caskName=r2.getString(r2.getColumnIndex("caskName"))
                     caskNameList.add(caskName)
                     r2.moveToNext()// 指向下一个，否则死循环
                }
                r2.close()
                //wastelist
                var sqlsubItem="select * from outwardPlanWastes where outwardNumber=?"
                val r3= myApp.db().rawQuery(sqlsubItem, arrayOf(outwardNumber))
                r3.moveToFirst()
                while (!r3.isAfterLast){// 是否到尾部
                    val wasteCode=r3.getString(r3.getColumnIndex("wasteCode"))
                    val wasteName=r3.getString(r3.getColumnIndex("wasteName"))
                    var wasteItem=wySub(wasteCode, wasteName)
                    subItemList.add(wasteItem)
                    r3.moveToNext()// 指向下一个，否则死循环
                }
                r3.close()


                //wyItem把本地数据放进去
                var tempItem =wyItem(outwardNumber,outwardDate, subItemList,caskNameList,whereabouts,isDel,is_Sel)
                result .add(tempItem )
                r1.moveToNext()// 指向下一个，否则死循环
            }
            r1.close()

            return result
        }

        /**
         * With online=false a failed fetch returns the cached plans; with online=true it returns
         * an empty list, so callers can tell fresh server data from cache.
         */
        fun getOutwardPlan(updateTime:String,online:Boolean=false):ArrayList<wyItem>{
             var result = ArrayList<wyItem>()
             //从服务器获取
             val arg = "{\"token\":\"{token}\",\"updateTime\":\"${updateTime}\"}"
             val r = getPut(url_outwardplan, arg)
             // The reply counts as usable only with state 1, the OK code and data longer than five
             // characters; for example, "[]" (length 2) is treated like a failure.
             if (r.state == 1 && r.success == result_OK && r.data.length > 5) {
                 val ja = JSONArray(r.data)
                 if (ja.length() > 0) {
                     for (i in 0 until ja.length()) {
                         val jo = ja.getString(i)
                         // Each array element is read back as JSON text and mapped to wyItem field
                         // by field.
                         val outItem: wyItem = Gson().fromJson(jo, wyItem::class.java)
                         result.add(outItem)
                     }
                 }
             }else{
                if(!online){
                    //如果获取不到，如果是要在线数据则返回0，否则返回缓存中的数据
                    result= getOutwardPlan_local()
                }
            }

        return result
        }


        /**
         * Returns true even when the fetch fails, since online=true then yields an empty list and
         * nothing is written.
         */
        fun cacheOutwardPlan(updateTime:String):Boolean {
            var result = true
            try {
            val wyList=getOutwardPlan(updateTime, true)
            for (wy in wyList){
                val Sublist = wy .list
                val caskList = wy.caskName
                val args = arrayOf<Any>(wy .outwardNumber ?: "")
                // Deleting before inserting keeps one master row per plan number even when a plan
                // is cached again.
                val sqlDeleteMast = "delete from outwardPlan where outwardNumber=?"
                myApp.db().execSQL(sqlDeleteMast, args)

                val argsAll = arrayOf<Any>(
                    wy .outwardNumber?:"",
                    wy .outwardDate?:"",
                    wy .whereabouts?:"",
                    wy .isSel?:0,
                    wy .isDel?:0
                )
                val sqlInsertMast = "insert into outwardPlan(outwardNumber, outwardDate,whereabouts,is_Sel,isDel) values(?,?,?,?,?)"
                myApp.db().execSQL(sqlInsertMast, argsAll)

                // Child rows are cleared for the same number so a refreshed plan does not keep
                // casks or wastes from an earlier copy.
                val sqldeleteCask = "delete from outwardPlanCask where outwardNumber=?"
                myApp.db().execSQL(sqldeleteCask, args)
                val sqldeleteWastes = "delete from outwardPlanWastes where outwardNumber=?"
                myApp.db().execSQL(sqldeleteWastes, args)

                //缓存出库池子
                for (strCask in caskList) {
                    var argsCask = arrayOf<Any>(
                        wy .outwardNumber?:"",
                        strCask
                    )
                    val sqlInsertCask = "insert into outwardPlanCask(outwardNumber,caskName) values(?,?)"
                    myApp.db().execSQL(sqlInsertCask, argsCask)
                }

                //缓存出库任务
                for (sub in Sublist) {
                    // Unlike the master and cask rows, a null outwardNumber is passed through here
                    // rather than replaced by an empty string.
                    var argsSub = arrayOf<Any?>(
                        wy .outwardNumber,
                        sub.wasteCode,
                        sub.wasteName
                    )
                    val sqlInsertSub = "insert into outwardPlanWastes(outwardNumber,wasteCode,wasteName) values(?,?,?)"
                    myApp.db().execSQL(sqlInsertSub, argsSub)
                }
            }


            }catch (ex:Exception){
                // Any exception from the fetch or the writes ends the loop; rows written for
                // earlier plans remain.
                result=false
            }


            return result
        }

    }

    /**
     * One waste entry; the first constructor argument is the code, the second the name.
     */
    data class wySub(
        var wasteCode: String? = "",
        var wasteName: String? = ""
    )
    /**
     * One plan as received from the server or rebuilt from the cache; the two lists have no
     * defaults and must be supplied.
     */
    data class wyItem (
        var outwardNumber:String?="",//出库计划单号
        var outwardDate:String?="",//计划出库时间
        var list: ArrayList<wySub>,//出库计划单明细
        var caskName: ArrayList<String>,//桶名列表
        var whereabouts: String?="",//去向
        var isDel: Int?=0,//是否删除
        var isSel: Int?=0//是否已选
    )
}
