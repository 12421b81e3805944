package cn.gov.brinotia.main

import android.widget.ListView
import cn.gov.brinotia.main.View.PrintLabelFragment
import cn.gov.brinotia.main.View.SelBluetooth
import cn.gov.brinotia.main.View.WeightFragment
import cn.gov.brinotia.main.model.Label
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceJobsTest : AppTest() {
    private val printer = "00:11:22:33:44:55"

    @Test
    fun printChosenLabelsOnThePairedPrinter() {
        DeviceSocket.pair(printer, "LabelPrinter")
        home()
        val sel = open("打印")
        assertTrue(sel is SelBluetooth)
        waitFor { sel.requireView().findViewById<ListView>(R.id.listView1).adapter.count == 1 }
        val list = sel.requireView().findViewById<ListView>(R.id.listView1)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals(printer, myApp.printerAddress)
        assertEquals("已选择蓝牙设备：LabelPrinter", text(sel, R.id.txt_info))
        click(sel, R.id.btn_confirm)
        val p = top() as PrintLabelFragment
        waitFor { runCatching { p.wasteList }.isSuccess }
        click(p, R.id.txt_wastename)
        choose("废矿物油")
        press()
        click(p, R.id.txt_number)
        choose("1")
        press()
        assertEquals("打印数量: 1", text(p, R.id.txt_number))
        click(p, R.id.btn_print)
        waitFor { p.list.size == 1 && p.list[0]["status"] == "打印完成" }
        val code = p.list[0]["brCode"]!!
        val sent = String(DeviceSocket.sent.toByteArray(), charset("GBK"))
        assertTrue(sent.contains("QRCODE") && sent.contains(code) && sent.contains("废矿物油") && sent.contains("示例化工有限公司"))
        assertEquals("废矿物油", server.label(code)!!.get("wasteName").asString)
        assertEquals(0, Label.QueryLabel_Local(code)!!.isChansheng)
    }

    @Test
    fun generateWeighsEachCodeAndSubmits() {
        scale("=05.21=05.21=05.21=05.21=05.21=05.21=05.21=05.21=05.21=05.21")
        home()
        val w = open("产生") as WeightFragment
        type(w, R.id.txt_input, "LB20260099")
        assertEquals("无此条码", errorToast())
        type(w, R.id.txt_input, "LB20260001")
        assertEquals("当前已输入数量：1", text(w, R.id.txt_count))
        assertEquals("称重：12.50", text(w, R.id.txt_weight))
        type(w, R.id.txt_input, "LB20260001")
        assertEquals("重复扫描", errorToast())
        assertEquals("产生成功", submit(w))
        assertEquals(1, server.label("LB20260001")!!.get("isChansheng").asInt)
        assertEquals("12.50", server.label("LB20260001")!!.get("weight").asString)
        assertEquals(1, Label.QueryLabel_Local("LB20260001")!!.isChansheng)
    }

    @Test
    fun readWeightTakesBothScaleKinds() {
        scale("")
        home()
        val w = open("产生") as WeightFragment
        DeviceSocket.reply = DeviceSocket.binary(1250)
        assertEquals("12.5", w.readWeight())
        assertTrue(DeviceSocket.sent.toByteArray().contentEquals(DeviceSocket.readCommand))
        DeviceSocket.stream = "=0.3-=0.3-=0.3-=0.3-=0.3-=0.3-=0.3-".toByteArray()
        assertEquals("-3.0", w.readWeight())
        DeviceSocket.stream = "=5.0=5.0=5.0=5.0=5.0=5.0=5.0=5.0".toByteArray()
        assertEquals("0.5", w.readWeight())
        DeviceSocket.stream = "0000000000000000000000000000000000".toByteArray()
        assertEquals("", w.readWeight())
    }
}
