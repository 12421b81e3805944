/*
 * Prints one label on a bonded Bluetooth printer. command() turns a Label.labelinfo into a TSPL
 * script. print() opens an RFCOMM socket on the device's first service UUID, writes the script as
 * GBK bytes and closes the socket. Any exception becomes the returned message instead of
 * propagating.
 */
package cn.gov.brinotia.main.tools.printer

import android.bluetooth.BluetoothAdapter
import android.content.Context

import cn.gov.brinotia.main.model.Label

import java.nio.charset.Charset

/**
 * 蓝牙标签打印机（TSPL指令，中文按GBK发送）
 */
class myprinter {
    companion object {
        /**
         * 打印一张标签：成功返回""，否则返回错误信息
         */
        fun print(address: String, context: Context, labelinfo: Label.labelinfo): String {
            try {
                val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                // A device without cached UUIDs makes this index throw, which ends in the error
                // message below.
                val socket = device.createRfcommSocketToServiceRecord(device.uuids[0].uuid)
                socket.connect()
                try {
                    socket.outputStream.write(command(labelinfo).toByteArray(Charset.forName("GBK")))
                    socket.outputStream.flush()
                } finally {
                    // Closing in finally releases the link even when the write fails, before the
                    // outer catch reports the error.
                    socket.close()
                }
                return ""
            } catch (e: Exception) {
                return "打印失败：" + (e.message ?: e.toString())
            }
        }

        fun command(l: Label.labelinfo): String {
            val lines = arrayListOf("名称：" + t(l.wasteName), "代码：" + t(l.wasteCode), "成分：" + t(l.component),
                t(l.para1), t(l.para2), t(l.para3), t(l.para4), t(l.para5), t(l.para6), t(l.para7), t(l.para8),
                "单位：" + t(l.enterpriseName), "地址：" + t(l.address), "联系人：" + t(l.linkMan),
                "电话：" + t(l.tel), "制作人：" + t(l.createBy))
            val s = StringBuilder("SIZE 100 mm,100 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\n")
            s.append("QRCODE 560,20,L,6,A,0,\"${t(l.brCode)}\"\r\n")
            s.append("TEXT 20,20,\"TSS24.BF2\",0,1,1,\"${t(l.brCode)}\"\r\n")
            // Text rows start below the code line at y=60 and step 40 dots, so the 16th row lands
            // at y=660.
            var y = 60
            for (line in lines) {
                s.append("TEXT 20,$y,\"TSS24.BF2\",0,1,1,\"$line\"\r\n")
                y += 40
            }
            s.append("PRINT 1,1\r\n")
            return s.toString()
        }

        // Gson leaves missing fields null; a quote inside a TSPL string is written \["]
        private fun t(s: String?) = (s ?: "").replace("\"", "\\[\"]")
    }
}
