/*
 * Queues requests in the local cacheLocal table while offline, replays them later through getPut,
 * and archives every attempt in cacheLocal_bak. saveOfflineInfo adds rows with status 0. getAll
 * lists those rows, and cancelAll and cancelOne remove them. syncOne(ID) and upOfflineData first
 * move rows off status 0, so that no other path can claim them. They then pass each row to
 * syncOne(item), which deletes it, sends it and writes an archive row holding the result text. If
 * sending reports a state other than 1, the request is queued again as a new status-0 row that
 * keeps its original cdt.
 */
package cn.gov.brinotia.main.model

import android.database.Cursor

import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.getPut
import cn.gov.brinotia.main.tools.result_OK

class offlineOperate {
    /**
     * Row shape used for both tables. Only rowToObj2 fills info; rowToObj sets it to an empty
     * string.
     */
    data class cacheLocal(var ID:Int,var url:String, var args:String,var type:String,var des:String,var status:Int,var cdt:Long,var info:String?)
    companion object {
        /**
         * Codes stored in the type column, each paired with its display label.
         */
        val mergeLable = "1"
        val mergeLableStr = "合并标签"
        val replaceLable = "2"
        val replaceLableStr = "替换标签"
        val inrepo = "3"
        val inrepoStr = "入库"
        val outrepo = "4"
        val outrepoStr = "出库"
        val moverepo = "5"
        val moverepoStr = "移库"
        val cancelOut = "6"
        val cancelOutStr = "出库取消"
        val activeLabel = "7"
        val activeLabelStr = "标签激活"

        val batchChuku = "8"
        val batchChukuStr = "批量出库"

        /**
         * Reads the row under the cursor's current position. The caller positions the cursor and
         * closes it.
         */
        fun rowToObj(r: Cursor): cacheLocal {
            val ID = r.getInt(r.getColumnIndex("ID"))
            val url = r.getString(r.getColumnIndex("url"))
            val args = r.getString(r.getColumnIndex("args"))
            val type = r.getString(r.getColumnIndex("type"))
            val des = r.getString(r.getColumnIndex("des"))
            val status = r.getInt(r.getColumnIndex("status"))
            val cdt = r.getLong(r.getColumnIndex("cdt"))
            return cacheLocal(ID,url,args,type,des,status,cdt,"")
        }
        /**
         * Same as rowToObj, but it also reads info, a column that only the cacheLocal_bak insert
         * writes.
         */
        fun rowToObj2(r: Cursor): cacheLocal {
            val ID = r.getInt(r.getColumnIndex("ID"))
            val url = r.getString(r.getColumnIndex("url"))
            val args = r.getString(r.getColumnIndex("args"))
            val type = r.getString(r.getColumnIndex("type"))
            val des = r.getString(r.getColumnIndex("des"))
            val status = r.getInt(r.getColumnIndex("status"))
            val cdt = r.getLong(r.getColumnIndex("cdt"))
            val info = r.getString(r.getColumnIndex("info"))
            return cacheLocal(ID,url,args,type,des,status,cdt,info)
        }
        /**
         * Returns rows newest first by cdt. An empty table gives an empty list, because
         * moveToFirst on an empty cursor leaves isAfterLast true.
         */
        fun getLogs():ArrayList<cacheLocal>{
            val list = ArrayList<cacheLocal>()
            val sqlquery = "select * from cacheLocal_bak  order by cdt desc"
            val r = myApp.db().rawQuery(sqlquery,null)
            r.moveToFirst()
            while (!r.isAfterLast()){
                var item = rowToObj2(r)
                list.add(item)
                r.moveToNext()
            }
            r.close()
            return list
        }
        fun getAll():ArrayList<cacheLocal>{
            val list = ArrayList<cacheLocal>()
            // Only status 0 rows are returned, so rows already claimed by a sync or cancel do not
            // appear.
            val sqlquery = "select * from cacheLocal where status=0 order by cdt desc"
            val r = myApp.db().rawQuery(sqlquery,null)
            r.moveToFirst()
            while (!r.isAfterLast()){
                var item = rowToObj(r)
                list.add(item)
                r.moveToNext()
            }
            r.close()
            return list
        }
        fun cancelAll():String{
            val info = "成功删除全部缓存"
            // Rows already moved to status 1 or 2 by a sync are left in place.
            val sqldel = "delete from cacheLocal where status=0"
            myApp.db().execSQL(sqldel)
            return info
        }
        fun cancelOne(ID:Int):String{
            var info = "成功删除"
            // This claims the row first, so the select below can tell whether it was still
            // pending. If a sync already took or removed it, the update matches nothing and the
            // select finds no row.
            val sqlSetflag = "update cacheLocal set status=2 where status=0 and ID=$ID"
            myApp.db().execSQL(sqlSetflag)
            val sqlquery = "select * from cacheLocal where status=2 and ID=$ID"
            val r = myApp.db().rawQuery(sqlquery,null)
            r.moveToFirst()
            if (r.isAfterLast){
                info = "数据已被同步，无法删除。"
            }
            r.close()
            // The delete depends on the unchanged success text, so the row is removed only when
            // the claim above succeeded.
            if (info == "成功删除")
            {
                val sqlDelete = "delete from cacheLocal where ID=$ID"
                myApp.db().execSQL(sqlDelete)
            }
            return info
        }
        fun syncOne(ID:Int):String{
            var info = "操作成功"
            // Same claim as in cancelOne. If no pending row has this ID, nothing is sent and the
            // success text is returned.
            val sqlSetflag = "update cacheLocal set status=2 where status=0 and ID=$ID"
            myApp.db().execSQL(sqlSetflag)
            val sqlquery = "select * from cacheLocal where status=2 and ID=$ID"
            val r = myApp.db().rawQuery(sqlquery,null)
            r.moveToFirst()
            if (!r.isAfterLast){
                val item = rowToObj(r)
                info = syncOne(item)
            }
            r.close()
            return info
        }
        fun syncOne(item:cacheLocal):String{
            var info = "操作成功"
            // The queued row is removed before the request. After a network failure the request
            // survives only as the row inserted below, which gets a new ID.
            val sqlDelete = "delete from cacheLocal Where ID=${item.ID}"
            myApp.db().execSQL(sqlDelete)
            val result = getPut(item.url,item.args)
            // Only a state other than 1 leads to re-queuing. A state of 1 with a success value
            // other than result_OK is reported as a failure and is not queued again.
            if (result.state == 1) {
                if (result.success == result_OK) {
                    Label.updateAfterAction(result.data)
                    other.saveOpLog( item.type,item.url, item.args)
                } else {
                    info = "操作失败"
                }
            } else {
                info = "网络连接失败"
                // keep the request cached so it can be retried later
                saveOfflineInfo(item.url, item.args, item.type, item.des,item.cdt )
            }
            // Every attempt is archived, whatever its outcome, with the old ID, status 1, the
            // current time as cdt and the result text.
            val backArgs = arrayOf(item.url, item.args, item.type,item.des, System.currentTimeMillis(),info)
            val sqlBackOffline = "insert into cacheLocal_bak(ID, url, args,type,des, status,cdt,info) values(${item.ID},?,?,?,?,1,?,?)"
            myApp.db().execSQL(sqlBackOffline, backArgs)

            return info
        }
        fun saveOfflineInfo(url:String,args:String,type:String,des:String,cdt:Long)
        {
            // The caller's cdt is stored, so a re-queued request keeps its original place in
            // getAll's ordering.
            val myarg = arrayOf(url,args,type,des,cdt)
            val sql = "insert into cacheLocal(url, args,type,des, status,cdt) values(?,?,?,?,0,?)"
            myApp.db().execSQL(sql,myarg)
        }
        fun upOfflineData()
        {
            // The whole pending batch is marked 1 before it is read. Rows queued during the loop,
            // including re-queued failures inserted with status 0, are left for a later pass.
            // cancelOne cannot claim the batch, because its update only matches status 0.
            val sqlSetflag = "update cacheLocal set status=1 where status=0"
            myApp.db().execSQL(sqlSetflag)
            val sqlquery = "select * from cacheLocal where status=1"
            val r = myApp.db().rawQuery(sqlquery,null)
            r.moveToFirst()
            while (!r.isAfterLast){
                val item = rowToObj(r)
                syncOne(item)
                r.moveToNext()
            }
            r.close()
        }
    }
}
