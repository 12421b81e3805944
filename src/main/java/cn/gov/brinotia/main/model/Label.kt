/*
 * Keeps the local SQLite table tb_label in step with a server and answers whether one label may go
 * through a given stock operation. Each server call builds a JSON string holding {token} and
 * {person} placeholders and sends it with getPut. getPut's state is 1 when the server was reached,
 * and success equals result_OK when the call worked. Returned label rows are parsed with Gson and
 * written through updateLable_local. The checkLabel_* methods read one row by QR_Code via
 * rowToLabel and return an empty string to allow the operation, or a message to refuse it.
 */
package cn.gov.brinotia.main.model

import androidx.annotation.Keep

import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.getCurrentDate
import cn.gov.brinotia.main.tools.getPut
import cn.gov.brinotia.main.tools.netFail_localSave
import cn.gov.brinotia.main.tools.result_OK
import cn.gov.brinotia.main.tools.url_activeLabel
import cn.gov.brinotia.main.tools.url_getLabels
import cn.gov.brinotia.main.tools.url_label_mergeLabel
import cn.gov.brinotia.main.tools.url_label_query
import cn.gov.brinotia.main.tools.url_label_replace
import cn.gov.brinotia.main.tools.url_newlabels

import com.google.gson.Gson

import org.json.JSONArray

class Label{
    companion object{
        /**
         * Returns the server's copy of the label when it was reached and answered with result_OK
         * and non-blank data. It returns null on a refusal, blank data or a Gson parse error. Only
         * when the server could not be reached (state not 1) does it fall back to
         * QueryLabel_Local, so a refusal never consults the local table.
         */
        fun QueryLabel(labelID: String):label? {
            val arg = "{\"token\":\"{token}\",\"person\":\"{person}\",\"label\":\"${labelID}\"}"
            val json = getPut(url_label_query, arg)
            if (json.state == 1) {
                var d = json.data
                if (json.success == result_OK&&!d.isBlank()) {
                    try{
                    return Gson().fromJson(d, label::class.java)
                    }catch (ex:Exception){
                        return null
                    }
                } else {
                    return null
                }
            } else {
                return QueryLabel_Local(labelID)
            }
        }

        /**
         * After moveToFirst, isAfterLast is true only for an empty result, so null means no row
         * has this QR_Code. If several rows match, only the first is mapped.
         */
        fun QueryLabel_Local(label:String):label?{
            val sql = "select * from tb_label where QR_Code=?"
            val r = myApp.db().rawQuery(sql, arrayOf(label))
            r.moveToFirst()
            var l:label?=null
            if (!r.isAfterLast) {
                l = rowToLabel(r)
            }
            r.close()
            return l
        }

        /**
         * Looks up every column by name, so the cursor must come from a select on tb_label that
         * includes all of them. The IS_CHUKU column fills isCuku. Fields that tb_label does not
         * hold (gongxu, chukuNumber, chukuWeight, the four changsheng values) get empty strings,
         * and isHighlight gets 0.
         */
        fun rowToLabel(r:android.database.Cursor):label{

            val labelStatus = r.getString(r.getColumnIndex("labelStatus"))
            val WASTE_NAME = r.getString(r.getColumnIndex("WASTE_NAME"))
            val WASTE_CODE = r.getString(r.getColumnIndex("WASTE_CODE"))
            val packageType = r.getString(r.getColumnIndex("packageType"))



            val COMPONENT = r.getString(r.getColumnIndex("COMPONENT"))
            val DANGEROUS = r.getString(r.getColumnIndex("DANGEROUS"))
            val MEASURES = r.getString(r.getColumnIndex("MEASURES"))
            val wac = r.getString(r.getColumnIndex("wac"))
            val APPARATUS_INFO = r.getString(r.getColumnIndex("APPARATUS_INFO"))
            val productionLink = r.getString(r.getColumnIndex("productionLink"))
            val REPOSITORY_NAME = r.getString(r.getColumnIndex("REPOSITORY_NAME"))
            val rukuNumber = r.getString(r.getColumnIndex("rukuNumber"))
            val RUKU_DATE = r.getString(r.getColumnIndex("RUKU_DATE"))
            val RUKU_PERSON = r.getString(r.getColumnIndex("RUKU_PERSON"))
            val cukuNumber = r.getString(r.getColumnIndex("cukuNumber"))
            val CUKU_DATE = r.getString(r.getColumnIndex("CUKU_DATE"))
            val CUKU_PERSON = r.getString(r.getColumnIndex("CUKU_PERSON"))
            val WEIGHT = r.getString(r.getColumnIndex("WEIGHT"))


            val WHEREABOUTS = r.getString(r.getColumnIndex("WHEREABOUTS"))


            val QR_CODE = r.getString(r.getColumnIndex("QR_Code"))
            val IS_MERGE = r.getInt(r.getColumnIndex("IS_MERGE"))
            val IS_BAOFEI = r.getInt(r.getColumnIndex("IS_BAOFEI"))
            val IS_RUKU = r.getInt(r.getColumnIndex("IS_RUKU"))
            val IS_CHUKU = r.getInt(r.getColumnIndex("IS_CHUKU"))
            val applyNumber = r.getString(r.getColumnIndex("applyNumber"))
            val isChansheng = r.getInt(r.getColumnIndex("isChansheng"))

            return label(labelStatus, WASTE_NAME, WASTE_CODE, packageType, COMPONENT,
                    DANGEROUS, MEASURES, wac, APPARATUS_INFO, productionLink, REPOSITORY_NAME, rukuNumber, RUKU_DATE, RUKU_PERSON,
                    cukuNumber, CUKU_DATE, CUKU_PERSON, WEIGHT, WHEREABOUTS, IS_MERGE, IS_BAOFEI, IS_RUKU, IS_CHUKU, QR_CODE,
                    applyNumber,"","","",isChansheng,0,"","","","")
        }



        /**
         * The old codes are quoted and comma-joined, so ["A","B"] becomes "A","B" inside the
         * labels array. An empty list still yields a single "" element, because joinToString emits
         * the prefix and postfix. Returns an empty string on success, after refreshing the
         * returned labels locally and logging the operation. If the server is unreachable, the
         * request is queued through offlineOperate with the current time and the result starts
         * with netFail_localSave.
         */
        fun mergeLabel(label:String,oldLabel:ArrayList<String>):String{
            var info = ""
            val labels = oldLabel.joinToString("\",\"","\"","\"")
            val arg = "{\"token\":\"{token}\",\"person\":\"{person}\",\"label\":\"${label}\",\"labels\":[${labels}]}"
            val json = getPut(url_label_mergeLabel, arg)
            if (json.state == 1) {
                if (json.success == result_OK) {
                    updateAfterAction(json.data)
                    other.saveOpLog(offlineOperate.mergeLable, url_label_mergeLabel, arg)
                } else {
                    info = json.message?: "标签合并失败"
                }
            } else {
                info = netFail_localSave + json.message
                offlineOperate.saveOfflineInfo(url_label_mergeLabel,arg,offlineOperate.mergeLable,offlineOperate.mergeLableStr,System.currentTimeMillis())
            }
            return info
        }

        /**
         * Every check runs and later ones overwrite info, so the last failing check decides the
         * message. For example, a row with isRuku=1, isCuku=1 and isBaofei=1 gets the message from
         * the final check, not the scrapped one.
         */
        fun checkLabel_merge_old(label1:String):String{
            var info = ""
            val sql = "select * from tb_label where QR_Code=?"
            val r = myApp.db().rawQuery(sql, arrayOf(label1))
            r.moveToFirst()
            if (!r.isAfterLast) {
                val l = rowToLabel(r)
                if(l.isMerge==1){
                    info="此条码被合并"
                }
                if(l.isRuku==0){
                    info="未入库的标签不能合并"
                }
                if(l.isBaofei==1){
                    info="此条码已报废"
                }
                if(l.isRuku==1&&l.isCuku==1){
                    info="已出库的标签不能合并"
                }
            } else {
                info="无此条码"
            }
            r.close()
            return info
        }


        /**
         * isChansheng is tested last. A label whose isChansheng is not 1 therefore always gets
         * that message, whatever its other flags.
         */
        fun checkLabel_merge_new(label1:String):String{
            var info = ""
            val sql = "select * from tb_label where QR_Code=?"
            val r = myApp.db().rawQuery(sql, arrayOf(label1))
            r.moveToFirst()
            if (!r.isAfterLast) {
                val l = rowToLabel(r)
                if(l.isMerge==1){
                    info="此条码被合并"
                }
                if(l.isBaofei==1){
                    info="此条码已报废"
                }
                if(l.isCuku==1){
                    info="已出库"
                }
                if(l.isChansheng!=1){
                    info="未产生"
                }
            } else {
                info="无此条码"
            }
            r.close()
            return info
        }

        /**
         * Follows the same reachable / result_OK / offline-queue pattern as mergeLabel. It uses
         * the replace URL and the replace constants of offlineOperate.
         */
        fun replaceLabel(label:String,replacedLabel:String):String{
            var info = ""
            val arg = "{\"token\":\"{token}\",\"person\":\"{person}\",\"label\":\"${label}\",\"replaceLabel\":\"${replacedLabel}\"}"
            val json = getPut(url_label_replace, arg)
            if (json.state == 1) {
                if (json.success == result_OK) {
                    updateAfterAction(json.data)
                    other.saveOpLog(offlineOperate.replaceLable, url_label_replace, arg)
                } else {
                    info = json.message?: "标签替换失败"
                }
            } else {
                info = netFail_localSave + json.message
                offlineOperate.saveOfflineInfo(url_label_replace,arg,offlineOperate.replaceLable,offlineOperate.replaceLableStr,System.currentTimeMillis())
            }
            return info
        }

        /**
         * The label being replaced is refused only if it is missing or scrapped. Merge and stock
         * flags are not checked here.
         */
        fun checkLabel_replace_old(label1:String):String{
            var info = ""
            val sql = "select * from tb_label where QR_Code=?"
            val r = myApp.db().rawQuery(sql, arrayOf(label1))
            r.moveToFirst()
            if (!r.isAfterLast) {
                val l = rowToLabel(r)
                if(l.isBaofei==1){
                    info="此条码已报废"
                }
            } else {
                info="无此条码"
            }
            r.close()
            return info
        }

        /**
         * The replacing label must be untouched: merged, scrapped or already stocked all refuse
         * it. The last check only repeats the message that isRuku==1 has already set.
         */
        fun checkLabel_replace_new(label1:String):String{
            var info = ""
            val sql = "select * from tb_label where QR_Code=?"
            val r = myApp.db().rawQuery(sql, arrayOf(label1))
            r.moveToFirst()
            if (!r.isAfterLast) {
                val l = rowToLabel(r)
                if(l.isMerge==1){
                    info="不是一个新条码"
                }
                if(l.isBaofei==1){
                    info="此条码已报废"
                }
                if(l.isRuku==1){
                    info="不是一个新条码"
                }
                if(l.isRuku==1&&l.isCuku==1){
                    info="不是一个新条码"
                }
            } else {
                info="无此条码"
            }
            r.close()
            return info
        }

        //入库前检查标签的合法性
        fun checkLabel_ruku(label1:String):String{
            // isChansheng is tested last, so a label that was never activated reports that first.
            // A stocked label reports 已出库 or 已入库 depending on isCuku, unless a later check
            // overrides it.
            var info = ""
            val sql = "select * from tb_label where QR_Code=?"
            val r = myApp.db().rawQuery(sql, arrayOf(label1))
            r.moveToFirst()
            if (!r.isAfterLast) {
                val l = rowToLabel(r)
                if(l.isMerge==1){
                    info="此条码被合并"
                }
                if(l.isBaofei==1){
                    info="此条码已报废"
                }
                if(l.isRuku==1){
                    info=if(l.isCuku==1) "已出库" else "已入库"
                }
                if(l.isChansheng!=1){
                    info = "未产生"
                }
            } else {
                info="无此条码"
            }
            r.close()
            return info
        }

        /**
         * The merged and scrapped checks come after the stock-state checks, so they take priority.
         * For example, isRuku=0 with isBaofei=1 returns the scrapped message.
         */
        fun checkLabel_chuku(label1:String):String{
            var info = ""
            val sql = "select * from tb_label where QR_Code=?"
            val r = myApp.db().rawQuery(sql, arrayOf(label1))
            r.moveToFirst()
            if (!r.isAfterLast) {
                val l = rowToLabel(r)
                if(l.isRuku==0){
                    info="未入库"
                }
                if(l.isRuku==1&&l.isCuku==1){
                    info="已出库"
                }
                if(l.isMerge==1){
                    info="此条码被合并"
                }
                if(l.isBaofei==1){
                    info="此条码已报废"
                }
            } else {
                info="无此条码"
            }
            r.close()
            return info
        }

        /**
         * Applies exactly the same rules, in the same order, as checkLabel_chuku.
         */
        fun checkLabel_yiku(label1:String):String{
            var info = ""
            val sql = "select * from tb_label where QR_Code=?"
            val r = myApp.db().rawQuery(sql, arrayOf(label1))
            r.moveToFirst()
            if (!r.isAfterLast) {
                val l = rowToLabel(r)
                if(l.isRuku==0){
                    info="未入库"
                }
                if(l.isRuku==1&&l.isCuku==1){
                    info="已出库"
                }
                if(l.isMerge==1){
                    info="此条码被合并"
                }
                if(l.isBaofei==1){
                    info="此条码已报废"
                }
            } else {
                info="无此条码"
            }
            r.close()
            return info
        }

        /**
         * The isCuku==0 test is last, so any label not yet taken out of stock reports that. This
         * holds even if it is also merged or scrapped.
         */
        fun checkLabel_cancelChuku(label1:String):String{
            var info = ""
            val sql = "select * from tb_label where QR_Code=?"
            val r = myApp.db().rawQuery(sql, arrayOf(label1))
            r.moveToFirst()
            if (!r.isAfterLast) {
                val l = rowToLabel(r)
                if(l.isMerge==1){
                    info="此条码被合并"
                }
                if(l.isBaofei==1){
                    info="此条码已报废"
                }
                if(l.isRuku==0){
                    info="未入库"
                }
                if(l.isCuku==0){
                    info="未出库"
                }
            } else {
                info="无此条码"
            }
            r.close()
            return info
        }

        /**
         * Pages through the server 50 rows at a time, with start 0, 50, 100 and so on. Paging
         * stops once a page has fewer than 50 rows. With 120 rows the pages hold 50, 50 and 20.
         * With exactly 100, a third request returns 0 rows and ends the loop.
         */
        fun cacheLabel(updateTime: String):Boolean{
            var result = true
            var startIndex = 0
            val rowCount = 50
            var hasData = true
            while (hasData) {
                try {
                    val arg =
                            "{\"token\": \"{token}\",\"updateTime\":\"$updateTime\",\"start\":\"$startIndex\",\"limit\":\"$rowCount\"}"
                    val info = getPut(url_getLabels, arg)
                    // An unreachable server, a non-OK reply or any exception (including a
                    // malformed array) makes the result false. Rows saved from earlier pages stay
                    // in tb_label.
                    if (info.state != 1) {
                        hasData = false
                        result = false
                    } else {
                        if (info.success == result_OK) {
                            val l = JSONArray(info.data)
                            if (l.length() < rowCount) hasData = false
                            for (i in 0 until l.length()) {
                                val m = Gson().fromJson(l.getString(i), label::class.java)
                                updateLable_local(m)
                            }
                            startIndex += rowCount
                        } else {
                            hasData = false
                            result = false
                        }
                    }
                } catch (ex: Exception) {
                    result = false
                    break
                }
            }
            return result
        }

        //合并、替换等操作完成后，用返回的标签数据更新本地标签表
        fun updateAfterAction(data: String) {
            // JSONArray throws on data that is not an array, and nothing here catches it. The
            // exception therefore reaches callers such as mergeLabel and replaceLabel.
            val l = JSONArray(data)
            for (i in 0 until l.length()) {
                val m = Gson().fromJson(l.getString(i), label::class.java)
                Label.updateLable_local(m)
            }
        }

        /**
         * Entries are written in list order. Each write replaces any earlier row with the same
         * qrCode, so the later duplicate is the one kept.
         */
        fun updateLables_local(ms:ArrayList<label>){
            ms.forEach{ updateLable_local(it) }
        }

        /**
         * Works as replace-by-key: the delete removes any row with this QR_Code before the insert,
         * so tb_label ends with at most one row per code from this path. The two statements run
         * separately, not in one transaction.
         */
        fun updateLable_local(m:label){
            var sql = "delete from tb_label where QR_Code=?"
            myApp.db().execSQL(sql, arrayOf(m.qrCode))

            // The 27 values line up one-to-one with the columns and placeholders in the insert
            // below. Null strings are stored as empty strings. applyNumber fills both APPLY_NUMBER
            // and applyNumber.
            val args = arrayOf(m.qrCode,m.wasteName?:"",m.wasteCode?:"",m.packageType?:"",m.applyNumber?:"",m.apparatusInfo?:"",
                    m.component?:"",m.dangerous?:"",m.measures?:"",m.weight?:"",m.repositoryName?:"",m.rukuDate?:"",m.rukuPerson?:"",m.rukuNumber?:"",
                    m.cukuDate?:"",m.cukuPerson?:"",m.cukuNumber?:"",m.whereabouts?:"",m.productionLink?:"",m.wac?:"",m.labelStatus?:"",m.isRuku,
                    m.isCuku,m.isBaofei,m.isMerge,m.applyNumber?:"",m.isChansheng)
            sql = "insert into tb_label(QR_Code,WASTE_NAME,WASTE_CODE,packageType,APPLY_NUMBER,APPARATUS_INFO,COMPONENT,DANGEROUS,MEASURES,WEIGHT,REPOSITORY_NAME,RUKU_DATE,RUKU_PERSON,rukuNumber,CUKU_DATE,CUKU_PERSON,cukuNumber,WHEREABOUTS,productionLink,wac,labelStatus,IS_RUKU,IS_CHUKU,IS_BAOFEI,IS_MERGE,applyNumber,isChansheng) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            myApp.db().execSQL(sql,args)
        }

        /**
         * r.error stays empty on success. Any failure message replaces it.
         */
        fun getNewLabels(wasteName:String,printNumber:String,enterpriseId:String,wasteCode:String):printInfo{
            val l = ArrayList<labelinfo>()
            val r = printInfo(l,"")
            val arg = "{\"token\":\"{token}\",\"wasteName\":\"${wasteName}\",\"printNumber\":\"${printNumber}\",\"enterpriseId\":\"${enterpriseId}\",\"wasteCode\":\"${wasteCode}\"}"
            val json = getPut(url_newlabels, arg)
            if (json.state == 1) {
                if (json.success == result_OK) {
                    try {
                        // Each new code is added to the result and saved locally as a blank label
                        // carrying only its brCode, with every flag 0. Until geneLabel stores the
                        // server's version, checkLabel_ruku reports 未产生 for it. If parsing fails
                        // partway, labels handled before the failure remain both in r.labels and
                        // in tb_label.
                        val j = JSONArray(json.data)
                        for(i in 0 until j.length()){
                            val m = Gson().fromJson(j.getString(i),labelinfo::class.java)
                            r.labels.add(m)
                            val newLabel = label("", "", "", "", "", "",
                                    "", "", "", "", "", "", "",
                                    "", "", "", "", "", "", 0, 0, 0, 0,
                                    m.brCode, "", "", "", "", 0, 0,"","","","")
                            Label.updateLable_local(newLabel)//新条码保存到本地标签表
                        }
                    } catch (ex: Exception) {
                        r.error = ex.message ?: "返回数据异常，请重试。"
                    }
                } else {
                    //调用服务器接口时没有成功返回结果
                    r.error = json.message ?: "获取条码失败，请重试。"
                }
            } else {
                //调用服务器接口时失败
                r.error = "访问网络失败，请重试。" + json.message
            }
            return r
        }

        //检查条码是否存在于本地标签表
        fun checkLabel_gene(label:String):String{
            var info = ""
            val sql = "select * from tb_label where QR_Code=?"
            val r = myApp.db().rawQuery(sql, arrayOf(label))
            r.moveToFirst()
            if (r.isAfterLast) {
                info = "查无此条码 " + label
            }
            r.close()
            return info
        }

        /**
         * Returns an empty string on success. Otherwise it returns the parse error, the server
         * message, or a call-failure message.
         */
        fun geneLabel(labels:Map<String,String>):String{
            var info = ""
            var paraLabels=""
            // Each map entry becomes one object, and the trailing comma is trimmed.
            // {"A":"1.5","B":"2"} gives {"label":"A","weight":"1.5"},{"label":"B","weight":"2"}.
            // An empty map sends an empty labels array.
            for ( w in labels.entries) {
                paraLabels+="{\"label\":\"${w.key}\",\"weight\":\"${w.value}\"},"
            }
            paraLabels = paraLabels.trimEnd(',')
            val gDate = getCurrentDate()
            val arg = "{\"token\":\"{token}\",\"person\":\"{person}\",\"generateDate\":\"$gDate\",\"labels\":[${paraLabels}]}"
            val json = getPut(url_activeLabel, arg)
            if (json.state == 1) {
                if (json.success == result_OK) {
                    try {
                        val j = JSONArray(json.data)
                        for(i in 0 until j.length()){
                            // Each label the server returns replaces the local row with the same
                            // code, including the placeholders stored by getNewLabels.
                            val m = Gson().fromJson(j.getString(i),label::class.java)
                            Label.updateLable_local(m)
                        }
                    } catch (ex: Exception) {
                        info = ex.message ?: "类型转换失败。"
                    }
                } else {
                    //调用服务器接口时没有成功返回结果
                    info = json.message ?: "保存失败"
                }
            } else {
                //调用服务器接口时失败
                info = "接口调用失败." + json.message
            }
            return info
        }
    }

    @Keep
    data class label(var labelStatus: String?, var wasteName: String?, var wasteCode: String?,
                     var packageType: String?,
                     var component: String?, var dangerous: String?, var measures: String?, var wac: String?,
                     var apparatusInfo: String?,
                     var productionLink: String?, var repositoryName: String?, var rukuNumber: String?, var rukuDate: String?,
                     var rukuPerson: String?,
                     var cukuNumber: String?, var cukuDate: String?, var cukuPerson: String?, var weight: String?,
                     var whereabouts: String?,var isMerge:Int=0, var isBaofei:Int=0, var isRuku:Int=0,
                     var isCuku:Int=0, var qrCode:String?="", var applyNumber:String?="",var gongxu:String?="",
                     var chukuNumber:String?="",var chukuWeight:String?="",var isChansheng:Int=0,var isHighlight:Int?=0,
                     val changshengNumber:String?,val changshengDate:String?,val changshengPerson:String?,val changshengWeight:String?)
    /**
     * Gson fills this from each new-code entry. getNewLabels uses only brCode, as the QR code of
     * the local placeholder label.
     */
    @Keep
    data class labelinfo(val para1:String, val para2:String,val para3:String,
                     val para4:String,val para5:String,val para6:String,
                     val para7:String,val para8:String, val address:String,
                     val wasteCode:String,
                     val wasteName:String, val linkMan:String, val component:String,
                     val createBy:String, val tel:String,
                     val brCode:String,val enterpriseName:String
                     )

    /**
     * Result of getNewLabels: the new codes, plus an error that is empty when the call succeeded.
     */
    @Keep
    data class printInfo(var labels:ArrayList<labelinfo>,var error:String)
}
