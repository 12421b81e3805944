/*
 * Robolectric tests of whole user jobs run against the WasteServer that AppTest starts. They cover
 * the offline queue and its sync, the operation log, background sync, NFC badge reading, back-key
 * handling, the database test screen and the selection dialog. Each test logs in through home(),
 * drives views directly or with synthetic touches and intents, then checks the screen together
 * with server or local database state.
 */
package cn.gov.brinotia.main

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.gov.brinotia.main.View.home
import cn.gov.brinotia.main.View.showLog
import cn.gov.brinotia.main.View.showOffline
import cn.gov.brinotia.main.model.dropDownDataList
import cn.gov.brinotia.main.model.offlineOperate
import cn.gov.brinotia.main.model.other
import cn.gov.brinotia.main.model.repository
import cn.gov.brinotia.main.model.spinnerDataItem
import cn.gov.brinotia.main.tools.AlertDialog
import cn.gov.brinotia.main.tools.changeFragment
import cn.gov.brinotia.main.tools.interfaces
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class AppJobsTest : AppTest() {
    /**
     * Lays the list out at 480x2000 so the RecyclerView binds rows without a real window. It then
     * keeps only children that contain txt_cdt.
     */
    private fun rows(f: androidx.fragment.app.Fragment, id: Int): List<View> {
        val rv = f.requireView().findViewById<RecyclerView>(id)
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 2000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.txt_cdt) != null }
    }

    /** Two operations queued while the web service is down. */
    private fun queueTwo() = unreachable {
        repository.inRepository("", "一号仓库", "2026-12-17 10:00:00", arrayListOf("LB20260011"))
        repository.cancelCuku(arrayListOf("LB20260031"))
    }

    @Test
    fun offlineQueueSyncsAndDeletes() {
        home()
        queueTwo()
        val o = open("离线数据") as showOffline
        val items = rows(o, R.id.recycle_cacheList)
        assertEquals(2, items.size)
        // The 入库 row is picked by its type text, so the test does not depend on row order.
        val sync = items.first { it.findViewById<TextView>(R.id.txt_type).text == "入库" }
        assertEquals("LB20260011,废矿物油\n", sync.findViewById<TextView>(R.id.txt_labels).text.toString())
        sync.findViewById<View>(R.id.btn_sync).performClick()
        // Polls without idling the main looper, then allows 200 ms more before checking that both
        // rows are still listed after the sync.
        while (offlineOperate.getLogs().isEmpty()) Thread.sleep(10)
        Thread.sleep(200)
        assertEquals(2, o.requireView().findViewById<RecyclerView>(R.id.recycle_cacheList).adapter!!.itemCount)
        waitFor { ShadowToast.getTextOfLatestToast() == "操作成功" }
        assertEquals(1, server.label("LB20260011")!!.get("isRuku").asInt)
        // Rows are fetched again after the sync. The delete toast and the empty queue are checked
        // right after the click, with no waiting.
        rows(o, R.id.recycle_cacheList)[0].findViewById<View>(R.id.btn_delete).performClick()
        assertEquals("成功删除", ShadowToast.getTextOfLatestToast())
        assertEquals(0, offlineOperate.getAll().size)
        assertEquals(0, myApp.db().rawQuery("select count(*) from cacheLocal", null).use { it.moveToFirst(); it.getInt(0) })
        assertEquals(1, server.label("LB20260031")!!.get("isCuku").asInt)
    }

    @Test
    fun logShowsSyncedOperationsWithResults() {
        home()
        queueTwo()
        // Uploads the queue directly so the log already holds both results when it is opened.
        offlineOperate.upOfflineData()
        // The caption is the second child of btn_log's parent. Tapping the caption, not the
        // button, must still open the log screen.
        val word = ((top() as home).requireView().findViewById<View>(R.id.btn_log).parent as ViewGroup).getChildAt(1) as TextView
        assertTrue(word.isShown && word.text == "日志")
        val at = IntArray(2).also { word.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Down and up are sent at the caption's centre through the decor view, so normal hit
            // testing picks the target.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + word.width / 2f, at[1] + word.height / 2f, 0))
        waitFor { top() is showLog }
        // Opening the log again through changeFragment must leave exactly one showLog in the
        // fragment manager.
        changeFragment(activity, showLog())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is showLog })
        val items = rows(top(), R.id.recycle_log)
        // The types are compared as a set, so row order does not matter.
        assertEquals(setOf("入库", "出库取消"), items.map { it.findViewById<TextView>(R.id.txt_type).text.toString() }.toSet())
        assertTrue(items.all { it.findViewById<TextView>(R.id.txt_info).text == "操作成功" })
    }

    @Test
    fun backgroundSyncUploadsQueueAndRefreshesCaches() {
        home()
        queueTwo()
        activity.syncData()
        waitFor { offlineOperate.getAll().isEmpty() && offlineOperate.getLogs().size == 2 }
        // Waits until the stored sync time moves off 1900-01-01 01:00:00, which shows the refresh
        // step ran after the upload.
        waitFor { other.getOldSyncInfo().dateTime != "1900-01-01 01:00:00" }
        assertEquals(1, server.label("LB20260011")!!.get("isRuku").asInt)
    }

    /**
     * Builds a Tag through its hidden createMockTag factory with this id and no technologies or
     * extras.
     */
    private fun tag(id: ByteArray): Tag = ReflectionHelpers.callStaticMethod(Tag::class.java, "createMockTag",
        ClassParameter.from(ByteArray::class.java, id), ClassParameter.from(IntArray::class.java, IntArray(0)),
        ClassParameter.from(Array<Bundle>::class.java, arrayOf<Bundle>()), ClassParameter.from(Long::class.javaPrimitiveType, 0L))

    private fun tap(id: ByteArray) {
        // Delivers the tag to the running activity as an ACTION_TAG_DISCOVERED intent.
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(id)))
    }

    @Test
    fun nfcReadsCardsAndChecksTwoBadges() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        home()
        open("读卡", wait = false)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.panel_justReadFid).visibility)
        tap(byteArrayOf(4, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()))
        // The id shows as upper-case hex, so bytes 04 A1 B2 C3 read as 04A1B2C3.
        assertEquals("04A1B2C3", activity.findViewById<TextView>(R.id.txt_showRFID).text.toString())
        activity.findViewById<View>(R.id.btn_closeRead).performClick()
        var result = ""
        val callback = object : interfaces.rfidCheckCallback {
            override fun onPass() { result = "pass" }
            override fun onFail() { result = "fail" }
        }
        // Mode "2" reads two badges in turn and calls back on whether both belong to one unit.
        // A1B2C3 with 99AA11 fails, and A1B2C3 with D4E5F6 passes.
        activity.showRFID("2", callback)
        tap(byteArrayOf(4, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()))
        tap(byteArrayOf(4, 0x99.toByte(), 0xAA.toByte(), 0x11))
        waitFor { result == "fail" }
        assertEquals("两张工牌不属于同一单位", ShadowToast.getTextOfLatestToast())
        tap(byteArrayOf(4, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()))
        tap(byteArrayOf(4, 0xD4.toByte(), 0xE5.toByte(), 0xF6.toByte()))
        waitFor { result == "pass" }
        // On pass, the result is stored under the mode key and the read panel is hidden.
        assertEquals("E1", activity.rfidResultMap["2"]!!.enterpriseId)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.panel_readRFID).visibility)
    }

    @Test
    fun backKeyReturnsHomeThenExitsOnSecondPress() {
        home()
        open("查询标签")
        // On a sub-screen, back asks for confirmation before returning home.
        activity.onBackPressed()
        assertTrue(message().contains("是否返回主界面"))
        press()
        waitFor { top() is home && !top().isHidden }
        // On home, the first back only shows a toast and the second finishes the activity, leaving
        // myApp.token empty.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.click_onemore_return), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals("", myApp.token)
    }

    @Test
    fun databaseTestScreenInsertsCountsQueriesAndClears() {
        // MainActivity is built on its own, without login, because it hosts the database test
        // buttons.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // btn_Add10W inserts 100000 rows, as the btn_query1 count shows. btn_query3 then empties
        // the table, so the second count is 0.
        main.findViewById<Button>(R.id.btn_Add10W).performClick()
        main.findViewById<Button>(R.id.btn_query1).performClick()
        val log = main.findViewById<TextView>(R.id.txt_log)
        assertTrue(log.text.contains("统计总数结束,共计 100000 条记录"))
        main.findViewById<Button>(R.id.btn_query2).performClick()
        assertTrue(log.text.contains("执行查询中间值"))
        main.findViewById<Button>(R.id.btn_query3).performClick()
        main.findViewById<Button>(R.id.btn_query1).performClick()
        assertTrue(log.text.contains("共计 0 条记录"))
    }

    @Test
    fun selectionDialogFiltersAndMultiSelects() {
        home()
        val data = dropDownDataList("请选择危废：", arrayListOf(spinnerDataItem("1", "废矿物油"), spinnerDataItem("2", "废乳化液"), spinnerDataItem("3", "废包装物")), true)
        var closed = false
        // Blank button texts must turn into the default labels, and afterClose must fire when a
        // button closes the dialog.
        AlertDialog.getInstance(activity).setData(data).setPositiveButton("") { }.setNegativeButton("") { }.setAfterClose { closed = true }.show()
        assertEquals("确定", dialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
        choose("废矿物油")
        choose("废包装物")
        press()
        assertEquals("废矿物油,废包装物", spinnerDataItem.selectList(data.list))
        assertTrue(closed)
        AlertDialog.getInstance(activity).setData(data).setPositiveButton("") { }.setNegativeButton("取消") { }.show()
        // Filtering on 乳化 leaves one visible checkbox. That entry is ticked, then cancelling must
        // restore the earlier two ticks.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText("乳化")
        choose("废乳化液")
        assertEquals(1, views(dialog().window!!.decorView).count { it is android.widget.CheckBox && it.isShown })
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("废矿物油,废包装物", spinnerDataItem.selectList(data.list))
        val one = dropDownDataList("请选择仓库：", arrayListOf(spinnerDataItem("1", "一号仓库"), spinnerDataItem("2", "二号仓库")), false)
        AlertDialog.getInstance(activity).setData(one).setPositiveButton("") { }.setNegativeButton("取消") { }.show()
        val filter = views(dialog().window!!.decorView).filterIsInstance<EditText>().first()
        // Setting a filter and then clearing it must bring every row back before one is chosen.
        filter.setText("二")
        filter.setText("")
        choose("二号仓库")
        press()
        assertEquals("二号仓库", spinnerDataItem.selectList(one.list))
    }
}
