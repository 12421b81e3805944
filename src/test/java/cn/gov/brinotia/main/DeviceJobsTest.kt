/*
 * Tests of jobs that use Bluetooth devices, running over the DeviceSocket and FreshSocketDevice
 * shadows. They choose and print on a paired label printer, weigh each code in the 产生 job, and
 * parse both kinds of scale reply in readWeight.
 */
package cn.gov.brinotia.main

import android.bluetooth.BluetoothAdapter
import android.widget.ListView
import cn.gov.brinotia.main.View.PrintLabelFragment
import cn.gov.brinotia.main.View.SelBluetooth
import cn.gov.brinotia.main.View.WeightFragment
import cn.gov.brinotia.main.View.home
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.tools.url_wastename
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

class DeviceJobsTest : AppTest() {
    private val printer = "00:11:22:33:44:55"

    @Test
    fun printChosenLabelsOnThePairedPrinter() {
        // Pairing happens before home() so the printer is already bonded when the selection screen
        // lists devices.
        DeviceSocket.pair(printer, "LabelPrinter")
        home()
        val sel = open("打印")
        assertTrue(sel is SelBluetooth)
        waitFor { sel.requireView().findViewById<ListView>(R.id.listView1).adapter.count == 1 }
        val list = sel.requireView().findViewById<ListView>(R.id.listView1)
        // Clicking the first row selects that device and stores its address.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals(printer, myApp.printerAddress)
        assertEquals("已选择蓝牙设备：LabelPrinter", text(sel, R.id.txt_info))
        click(sel, R.id.btn_confirm)
        val p = top() as PrintLabelFragment
        // Reading wasteList throws until it is set, so success means the waste names have loaded.
        waitFor { runCatching { p.wasteList }.isSuccess }
        click(p, R.id.txt_wastename)
        choose("废矿物油")
        press()
        click(p, R.id.txt_number)
        choose("1")
        press()
        assertEquals("打印数量: 1", text(p, R.id.txt_number))
        click(p, R.id.btn_print)
        // Polls on the test thread until bytes reach the socket. At that moment the list is still
        // empty, and it later gets one 打印完成 row.
        while (DeviceSocket.sent.size() == 0) Thread.sleep(10)
        assertEquals(0, p.list.size)
        waitFor { p.list.size == 1 && p.list[0]["status"] == "打印完成" }
        val code = p.list[0]["brCode"]!!
        // Decoded as GBK because myprinter writes GBK.
        val sent = String(DeviceSocket.sent.toByteArray(), charset("GBK"))
        assertTrue(sent.contains("QRCODE") && sent.contains(code) && sent.contains("废矿物油") && sent.contains("示例化工有限公司"))
        assertEquals("废矿物油", server.label(code)!!.get("wasteName").asString)
        assertEquals(0, Label.QueryLabel_Local(code)!!.isChansheng)
        waitFor { p.isValid }
        // Counted by DeviceSocket.connect, so every connect ran off the main thread.
        assertEquals(0, DeviceSocket.mainThreadConnects)
        click(p, R.id.btn_back)
        press()
        waitFor { top() is home && !top().isHidden }
        // A listening socket that is never served gives the waste-name request no answer. Opening
        // settings must still work while that request is pending.
        val hung = ServerSocket(0)
        url_wastename = "http://127.0.0.1:${hung.localPort}/getWasteName"
        val again = open("打印") as PrintLabelFragment
        click(again, R.id.txt_wastename)
        hung.close()
        click(again, R.id.btn_setting)
        val setting = top() as SelBluetooth
        // With no bonded devices, a refresh leaves the list empty.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emptySet())
        click(setting, R.id.btn_refresh)
        assertEquals(0, setting.requireView().findViewById<ListView>(R.id.listView1).count)
        controller.recreate()
    }

    @Test
    fun generateWeighsEachCodeAndSubmits() {
        // The assertions show readWeight reading each frame after '=' with its characters
        // reversed, so 05.21 gives the 12.50 shown.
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
        // cameraScan clears earlier toasts, so a count of zero means the scan raised none.
        cameraScan(w, "LB20260002")
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals("当前已输入数量：2", text(w, R.id.txt_count))
        assertEquals("产生成功", submit(w))
        assertEquals(1, server.label("LB20260001")!!.get("isChansheng").asInt)
        assertEquals("12.50", server.label("LB20260001")!!.get("weight").asString)
        assertEquals(1, Label.QueryLabel_Local("LB20260001")!!.isChansheng)
        // With no scale data, a code is still counted.
        DeviceSocket.stream = ByteArray(0)
        type(w, R.id.txt_input, "LB20260011")
        assertEquals("当前已输入数量：3", text(w, R.id.txt_count))
    }

    @Test
    fun readWeightTakesBothScaleKinds() {
        scale("")
        home()
        val w = open("产生") as WeightFragment
        // Status 2 means two decimals, so raw 1250 reads 12.5. Status 0x81 has low bits 1, so the
        // same raw value reads 125.0.
        DeviceSocket.reply = DeviceSocket.binary(1250)
        assertEquals("12.5", w.readWeight())
        assertTrue(DeviceSocket.sent.toByteArray().contentEquals(DeviceSocket.readCommand))
        DeviceSocket.reply = DeviceSocket.binary(1250, 0x81)
        assertEquals("125.0", w.readWeight())
        DeviceSocket.stream = "=0.3-=0.3-=0.3-=0.3-=0.3-=0.3-=0.3-".toByteArray()
        assertEquals("-3.0", w.readWeight())
        DeviceSocket.stream = "=5.0=5.0=5.0=5.0=5.0=5.0=5.0=5.0".toByteArray()
        assertEquals("0.5", w.readWeight())
        // Only two complete frames are needed, and 5.1 reverses to 1.5.
        DeviceSocket.stream = "=5.1=5.1=".toByteArray()
        assertEquals("1.5", w.readWeight())
        DeviceSocket.stream = "0000000000000000000000000000000000".toByteArray()
        assertEquals("", w.readWeight())
    }
}
