/*
 * Wraps the server calls for repositories and for label stock actions, with a local fallback.
 * Repository lists come from getPut, and cacheCK copies them into the cz_repository table, which
 * getCK_local reads back. Each action method builds its JSON body with string templates and sends
 * it through getPut, then branches on the reply. If state and success are both good, it passes
 * r.data to Label.updateAfterAction and logs the body with other.saveOpLog. If the server refuses,
 * it returns the server message or a fixed text. If state is not 1, it stores the body with
 * offlineOperate.saveOfflineInfo and returns netFail_localSave, so an empty result string means
 * success.
 */
package cn.gov.brinotia.main.model

import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.getPut
import cn.gov.brinotia.main.tools.netFail_localSave
import cn.gov.brinotia.main.tools.result_OK
import cn.gov.brinotia.main.tools.url_batchChuku
import cn.gov.brinotia.main.tools.url_cancel_cuku
import cn.gov.brinotia.main.tools.url_changeRepo
import cn.gov.brinotia.main.tools.url_cuku
import cn.gov.brinotia.main.tools.url_repository
import cn.gov.brinotia.main.tools.url_ruku

import com.google.gson.Gson

import org.json.JSONArray

/**
 * Holds only a companion object, so every member is called on the class itself and no instance
 * state is kept.
 */
class repository {

    /**
     * One repository entry; isNew defaults to 1, is written to and read from the isNew column, and
     * getCK_local loads only rows where it equals 1.
     */
    data class repo(var isNew: Int? = 1, var repositoryName: String)

    companion object {

        /**
         * Returns the parsed server list when the call succeeds; on any other reply it uses
         * getCK_local only when online is false, and otherwise returns an empty list.
         */
        fun getCK(enterpriseId: String, online: Boolean = true): ArrayList<repo> {
            var result: ArrayList<repo> = ArrayList()

            val arg = "{\"token\":\"{token}\",\"enterpriseId\":\"$enterpriseId\"}"

            val r = getPut(url_repository, arg)

            if (r.state == 1 && r.success == result_OK) {

                // r.data is read as a JSON array whose elements are each parsed by Gson into a
                // repo; an empty array leaves the list empty.
                val l = JSONArray(r.data)
                if (l.length() > 0) {
                    for (i in 0..(l.length() - 1)) {
                        val t = Gson().fromJson<repo>(l.getString(i), repo::class.java)

                        result.add(t)
                    }
                }
            } else {
                if (!online)
                    result = getCK_local()
            }

            return result
        }

        /**
         * Walks the cursor from first row to after-last; with no matching rows the cursor starts
         * after last, the loop is skipped and an empty list is returned.
         */
        fun getCK_local(): ArrayList<repo> {
            val result: ArrayList<repo> = ArrayList()
            val sql = "select * from cz_repository where isNew=1"
            val cur = myApp.db().rawQuery(sql, null)
            cur.moveToFirst()

            while (!cur.isAfterLast()) {
                val repositoryName: String = cur.getString(cur.getColumnIndex("REPOSITORY_NAME"))
                val isNew = cur.getInt(cur.getColumnIndex("isNew"))
                val r = repo(isNew, repositoryName)
                result.add(r)
                cur.moveToNext()
            }
            cur.close()

            return result
        }

        /**
         * Calls getCK with an empty enterprise id in online mode, so a failed request yields an
         * empty list, writes nothing and still returns true.
         */
        fun cacheCK(): Boolean {
            var result = true
            try {
                val ls = getCK("", true)
                ls.forEach {
                    // Each name is deleted before it is inserted, so repeated caching keeps one
                    // row per REPOSITORY_NAME; names the server stops returning stay in the table.
                    val s = "delete from cz_repository where REPOSITORY_NAME=?"
                    myApp.db().execSQL(s, arrayOf<Any?>(it.repositoryName))

                    val insert = "Insert into cz_repository(REPOSITORY_NAME,isNew) values (?,?)"
                    myApp.db().execSQL(insert, arrayOf<Any?>(it.repositoryName, it.isNew))
                }
            } catch (ex: Exception) {
                // Any exception ends the loop and gives false, and rows written before it remain
                // in the table.
                result = false
            }
            return result
        }

        /**
         * Returns an empty string on success, otherwise the text to show.
         */
        fun inRepository(applyNumber: String, repositoryName: String, rukuDate: String, labels: ArrayList<String>): String {
            var result = ""

            // Quotes every label and joins them with commas, for example A1 and B2 give "A1","B2"
            // inside the brackets below; an empty list still yields one pair of quotes.
            val paraLabels = labels.joinToString("\",\"", "\"", "\"")

            val arg = "{\"token\":\"{token}\",\"person\":\"{person}\",\"applyNumber\":\"$applyNumber\",\"repositoryName\":\"$repositoryName\"," +
                    "\"rukuPerson\":\"${myApp.userName}\", \"rukuDate\":\"$rukuDate\",\"labels\":[$paraLabels]}"

            val r = getPut(url_ruku, arg)

            // state is tested before success, so only a reply with state 1 can succeed or carry a
            // server message, and any other state queues the body offline.
            if (r.state == 1) {

                if (r.success == result_OK) {
                    // Labels are updated from the response before the body is logged, so both
                    // happen only for an accepted request.
                    Label.updateAfterAction(r.data)
                    other.saveOpLog(offlineOperate.inrepo, url_ruku, arg)
                } else {
                    result = r.message ?: "入库失败"

                }

            } else {
                result = netFail_localSave
                // The exact body built above, with its literal {token} and {person} markers, is
                // stored with the operation code, its display text and the current time in
                // milliseconds.
                offlineOperate.saveOfflineInfo(url_ruku, arg, offlineOperate.inrepo, offlineOperate.inrepoStr, System.currentTimeMillis())
            }

            return result
        }

        /**
         * Each map entry becomes a label with its weight, for example L1=2.5 and L2=3 give
         * {"label":"L1","weight":"2.5"},{"label":"L2","weight":"3"}.
         */
        fun outRepository(outwardNumber: String, cukuDate: String, labels: Map<String, String>): String {
            var result = ""

            var paraLabels = ""

            labels.forEach { key, value ->
                paraLabels += "{\"label\":\"${key}\",\"weight\":\"${value}\"},"

            }

            // Drops the comma the loop leaves after the last entry; an empty map gives an empty
            // labels array.
            paraLabels = paraLabels.trimEnd(',')

            val arg = "{\"token\":\"{token}\",\"person\":\"{person}\",\"outwardNumber\":\"$outwardNumber\"," +
                    "\"cukuPerson\":\"${myApp.userName}\", \"cukuDate\":\"$cukuDate\",\"labels\":[$paraLabels]}"

            val r = getPut(url_cuku, arg)

            if (r.state == 1) {
                if (r.success == result_OK) {
                    Label.updateAfterAction(r.data)
                    other.saveOpLog(offlineOperate.outrepo, url_cuku, arg)

                } else {
                    result = r.message ?: "出库失败"

                }
            } else {
                result = netFail_localSave
                offlineOperate.saveOfflineInfo(url_cuku, arg, offlineOperate.outrepo, offlineOperate.outrepoStr, System.currentTimeMillis())
            }

            return result
        }

        /**
         * Follows the same flow as inRepository, but sends the target name under the key repo and
         * adds no person name or date of its own.
         */
        fun moveRepo(repositoryName: String, labels: ArrayList<String>): String {
            var result = ""

            val paraLabels = labels.joinToString("\",\"", "\"", "\"")

            val arg = "{\"token\":\"{token}\",\"person\":\"{person}\",\"repo\":\"$repositoryName\",\"labels\":[$paraLabels]}"

            val r = getPut(url_changeRepo, arg)

            if (r.state == 1) {
                if (r.success == result_OK) {
                    Label.updateAfterAction(r.data)
                    other.saveOpLog(offlineOperate.moverepo, url_changeRepo, arg)

                } else {
                    result = r.message ?: "移库失败"

                }
            } else {
                result = netFail_localSave
                offlineOperate.saveOfflineInfo(url_changeRepo, arg, offlineOperate.moverepo, offlineOperate.moverepoStr, System.currentTimeMillis())
            }

            return result
        }

        /**
         * Sends only the quoted label list and uses the cancelOut codes for logging and offline
         * storage.
         */
        fun cancelCuku(labels: ArrayList<String>): String {
            var result = ""

            val paraLabels = labels.joinToString("\",\"", "\"", "\"")

            val arg = "{\"token\":\"{token}\",\"person\":\"{person}\",\"labels\":[$paraLabels]}"

            val r = getPut(url_cancel_cuku, arg)

            if (r.state == 1) {
                if (r.success == result_OK) {
                    Label.updateAfterAction(r.data)
                    other.saveOpLog(offlineOperate.cancelOut, url_cancel_cuku, arg)

                } else {
                    result = r.message ?: "取消出库失败"

                }
            } else {
                result = netFail_localSave
                offlineOperate.saveOfflineInfo(url_cancel_cuku, arg, offlineOperate.cancelOut, offlineOperate.cancelOutStr, System.currentTimeMillis())
            }

            return result
        }

        /**
         * Only the map keys are sent, for example keys L1 and L2 give "L1","L2"; the map values
         * are ignored and one weight field goes with all labels.
         */
        fun batchChuku(weight: String, cukuDate: String, labels: Map<String, String>): String {
            var result = ""

            var paraLabels = ""

            labels.forEach { key, _ ->
                paraLabels += "\"${key}\","

            }

            paraLabels = paraLabels.trimEnd(',')

            val arg = "{\"token\":\"{token}\",\"person\":\"{person}\",\"weight\":\"$weight\"," +
                    "\"cukuPerson\":\"${myApp.userName}\", \"cukuDate\":\"$cukuDate\",\"labels\":[$paraLabels]}"

            val r = getPut(url_batchChuku, arg)

            if (r.state == 1) {
                if (r.success == result_OK) {
                    Label.updateAfterAction(r.data)
                    other.saveOpLog(offlineOperate.batchChuku, url_batchChuku, arg)

                } else {
                    result = r.message ?: "出库失败"

                }
            } else {
                result = netFail_localSave
                offlineOperate.saveOfflineInfo(url_batchChuku, arg, offlineOperate.batchChuku, offlineOperate.batchChukuStr, System.currentTimeMillis())
            }

            return result
        }
    }
}
