/*
 * Runs the store-in, issue-out, batch issue-out and label query screens from the home menu. Codes
 * are typed, camera-scanned or fed back as a scan result, and weights come from scale(). Each job
 * first checks its rejections by toast, then submits and reads the changed label from WasteServer
 * and the local label table. Further cases cover a store-in that is queued when the server is
 * down. Another covers a query screen that falls back to local data and can be left while a
 * request hangs.
 */
package cn.gov.brinotia.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import cn.gov.brinotia.main.View.BatchChuku
import cn.gov.brinotia.main.View.Query
import cn.gov.brinotia.main.View.chuKu
import cn.gov.brinotia.main.View.home
import cn.gov.brinotia.main.View.ruku
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.offlineOperate
import cn.gov.brinotia.main.model.spinnerDataItem
import cn.gov.brinotia.main.tools.MovableFloatingActionButton
import cn.gov.brinotia.main.tools.url_label_query
import com.king.zxing.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

class StockJobsTest : AppTest() {
    @Test
    fun storeInChosenWarehouseAndCancelRestoresChoice() {
        home()
        val r = open("入库") as ruku
        pick("一号仓库")
        assertEquals("一号仓库", text(r, R.id.txt_ck))
        click(r, R.id.sel_ck)
        choose("二号仓库")
        // The negative button discards the choice made in the dialog, so the warehouse list keeps
        // 一号仓库 selected.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("一号仓库", spinnerDataItem.selectList(r.ckData!!.list))
        type(r, R.id.txt_input, "LB20260001")
        assertEquals("未产生", errorToast())
        cameraScan(r, "LB20260012")
        assertEquals(0, ShadowToast.shownToastCount())
        type(r, R.id.txt_input, "LB20260011")
        assertEquals("入库成功", submit(r))
        assertEquals(1, server.label("LB20260011")!!.get("isRuku").asInt)
        assertEquals("一号仓库", Label.QueryLabel_Local("LB20260011")!!.repositoryName)
    }

    @Test
    fun storeInWithoutServerIsQueued() {
        home()
        val r = open("入库") as ruku
        pick("一号仓库")
        type(r, R.id.txt_input, "LB20260011")
        server.stop()
        // With the server stopped, the submit reports 接口调用失败. and the job stays in the offline
        // queue under the store-in description.
        assertEquals("接口调用失败.", submit(r))
        val queued = offlineOperate.getAll()
        assertEquals(1, queued.size)
        assertEquals(offlineOperate.inrepoStr, queued[0].des)
        press()
        waitFor { top() is home }
    }

    @Test
    fun issueOutWeighsEachCode() {
        scale("=08.3=08.3=08.3=08.3=08.3=08.3=08.3=08.3")
        home()
        val c = open("出库") as chuKu
        type(c, R.id.txt_input, "LB20260031")
        assertEquals("已出库", errorToast())
        type(c, R.id.txt_input, "LB20260021")
        assertEquals("称重：3.80", text(c, R.id.txt_weight))
        assertEquals("出库成功", submit(c))
        assertEquals(1, server.label("LB20260021")!!.get("isCuku").asInt)
        // For cuku, WasteServer stores each code's own weight from its entry in the request, so
        // this is the weight read for LB20260021.
        assertEquals("3.80", server.label("LB20260021")!!.get("chukuWeight").asString)
        // Empties the scale stream; the next code is still accepted and counted.
        DeviceSocket.stream = ByteArray(0)
        type(c, R.id.txt_input, "LB20260022")
        assertEquals("当前已输入数量：2", text(c, R.id.txt_count))
    }

    @Test
    fun batchIssueOutNeedsOneWasteAndAStableWeight() {
        scale("=0.05=0.05=0.05=0.05=0.05=0.05=0.05=0.05")
        home()
        val b = open("批量出库") as BatchChuku
        type(b, R.id.txt_input, "LB20260062")
        assertEquals("已出库", errorToast())
        type(b, R.id.txt_input, "LB20260021")
        assertEquals("当前已输入数量：1", text(b, R.id.txt_count))
        type(b, R.id.txt_input, "LB20260022")
        cameraScan(b, "LB20260023")
        assertEquals(0, ShadowToast.shownToastCount())
        type(b, R.id.txt_input, "LB20260061")
        assertEquals("危险名称+危险代码需是相同的。", errorToast())
        click(b, R.id.btn_subject)
        // Submitting before a weight has been read is refused.
        assertEquals("请先读取称重", ShadowToast.getTextOfLatestToast())
        click(b, R.id.btn_weight)
        assertEquals("称重：50.0", text(b, R.id.txt_weight))
        assertEquals("出库成功", submit(b))
        // batchCuku writes the request's single weight to every code, so LB20260022 gets 50.0 as
        // well.
        assertEquals("50.0", server.label("LB20260022")!!.get("chukuWeight").asString)
        assertEquals(1, Label.QueryLabel_Local("LB20260021")!!.isCuku)
    }

    @Test
    fun queryByCameraScanShowsDetailsAndFallsBackToLocalTable() {
        home()
        val q = open("查询标签") as Query
        val fab = q.requireView().findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB)
        val words = mutableListOf<String>()
        // A Canvas that only records drawText calls, used to read the label the button draws.
        fab.draw(object : Canvas(Bitmap.createBitmap(fab.width, fab.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { words += text }
        })
        assertEquals(listOf("扫描"), words)
        val touch = { action: Int, x: Float -> fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0)) }
        val left = fab.x
        // A press, a 50-pixel move to the left and a release drag the button by that amount and
        // must not start the scanner.
        touch(MotionEvent.ACTION_DOWN, 100f); touch(MotionEvent.ACTION_MOVE, 50f); touch(MotionEvent.ACTION_UP, 50f)
        assertEquals(left - 50, fab.x)
        assertNotEquals(CaptureActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult?.intent?.component?.className)
        // A press and release without moving counts as a tap and opens CaptureActivity for a
        // result.
        touch(MotionEvent.ACTION_DOWN, 50f); touch(MotionEvent.ACTION_UP, 50f)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "LB20260041"))
        waitFor { text(q, R.id.txt_wasteName) == "废矿物油（已合并）" }
        // The input field is cleared once the scanned code is shown.
        assertEquals("", q.requireView().findViewById<EditText>(R.id.txt_input).text.toString())
        server.stop()
        // With the server stopped, the query still fills in from the local label table.
        type(q, R.id.txt_input, "LB20260051")
        waitFor { text(q, R.id.txt_wasteName) == "废矿物油（已报废）" }
        assertEquals("一号仓库", text(q, R.id.txt_repositoryName))
        // The socket is bound but never accepts, so a query sent to it gets no answer. Pointing
        // url_label_query at it keeps the next query pending while the back button is pressed.
        val hung = ServerSocket(0)
        url_label_query = "http://127.0.0.1:${hung.localPort}/queryLabel"
        type(q, R.id.txt_input, "LB20260041")
        q.requireView().findViewById<View>(R.id.btn_back).performClick()
        hung.close()
        // Gives the pending query time to end after the socket closes, before checking that home
        // is shown again.
        Thread.sleep(1000)
        waitFor { top() is home && !top().isHidden }
    }
}
