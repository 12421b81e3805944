/*
 * Reads a weight from a Bluetooth scale whose address is stored in myApp.weightAddress, as an open
 * fragment class. readWeight connects through connectBlueTooth when needed and talks over an
 * RFCOMM socket. Afterwards it closes the streams and socket and clears isValid, so each reading
 * opens a fresh connection. isValid and bluesocket are the shared connection state, and onStop
 * closes the socket while it is valid. When the fragment is shown again with Bluetooth off, it
 * asks the user to enable it and connects in onActivityResult once rCode comes back without a
 * cancel.
 */
package cn.gov.brinotia.main.tools

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment

import cn.gov.brinotia.main.View.SelBluetooth
import cn.gov.brinotia.main.myApp

open class weightBaseFragment:Fragment() {

    /**
     * True only after connectBlueTooth has created and connected a new socket; readWeight clears
     * it after every reading and after a failed reconnect.
     */
    var isValid=false
    var bluesocket: BluetoothSocket?=null
    /**
     * Request frame written to the scale when no data is already waiting; built once from
     * getCommand when the fragment is constructed.
     */
    val readCommand = getCommand()

    fun getCommand(): ByteArray {
        return byteArrayOf(5, 0, 0, 2, 1, 8, 6)
    }


    /**
     * Request code that links the enable-Bluetooth result in onActivityResult to the request made
     * in onHiddenChanged.
     */
    val rCode = 202

    fun setWeight(){
        changeFragment(activity,SelBluetooth(bluetoothType.weighter))
    }


    override fun onStop() {
        super.onStop()
        // Only a socket connected by connectBlueTooth is closed here; a failure is shown as a
        // toast rather than thrown.
        if (isValid) {
            try {
                if (bluesocket != null && bluesocket!!.isConnected) {
                    bluesocket!!.close()
                }
            } catch (ex: Exception) {
                Toast.makeText(requireContext(), ex.message ?: "", Toast.LENGTH_LONG).show()
            }
        }
    }


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // A device with no adapter gives null here, so the comparison is false and nothing is
            // requested.
            if (bluetoothAdapter?.isEnabled == false) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, rCode)
            }
        }

    }


    /**
     * Returns an empty string when no connection can be made, "error:" plus a message when parsing
     * or closing fails, and otherwise the weight as text; it blocks the caller for at least 200
     * ms.
     */
    fun readWeight(): String {
        try{
            if(!isValid) connectBlueTooth()
            else{
                try {
                    if (bluesocket != null && !bluesocket!!.isConnected)
                        bluesocket!!.connect()
                }
                catch (ex:Exception){
                    Toast.makeText(requireContext(), "连接电子称失败，请确保设备已开机。", Toast.LENGTH_LONG).show()
                    isValid=false
                }
            }
            // Covers both a failed new connection and a failed reconnect; the socket is dropped so
            // the next call builds a new one.
            if (!isValid) {
                try {
                    bluesocket?.close()
                } catch (ex: Exception) {
                }
                bluesocket = null
                return ""
            }
            val inStream = bluesocket?.inputStream
            val ouStream = bluesocket?.outputStream
            var result = ""
            // Gives a scale that streams on its own time to have data waiting; whether anything is
            // available then picks the request/reply branch or the streaming branch.
            Thread.sleep(200)
            if (inStream?.available() == 0) {
                // Nothing pending: ask the scale for a reading and parse the binary reply
                ouStream?.write(readCommand)
                ouStream?.flush()
                // Gives the reply the same time to arrive before it is measured
                Thread.sleep(200)
                var length = inStream.available()
                if (length > 0) {

                    val buff = ByteArray(length)

                    // A reply shorter than 15 bytes makes buff[14] throw, and the catch below
                    // turns that into an "error:" result.
                    length = inStream.read(buff)
                    try {
                        // Read as unsigned, so a status byte with its high bit set has no minus sign
                        var dtemp = (buff[0].toInt() and 0xFF).toString(2)
                        dtemp = "00000000$dtemp"

                        // The two lowest bits of the status byte give the number of decimal places
                        val d = dtemp.substring(dtemp.length - 8)
                        // Example: status byte 0x82 gives "10000010", so d[6]=1, d[7]=0, s=2 and
                        // chushu becomes 100.
                        val s = d[6].toString().toInt() * 2 + d[7].toString().toInt()
                        var chushu = 1
                        if (s > 0)
                            for (i in 1..s)
                                chushu *= 10

                        // Bytes 14 (high) and 13 (low) hold the raw weight value
                        val h = (if (buff[14] > 0) buff[14].toInt() * 256 else buff[14].toInt())
                        val l = (0x00FF and buff[13].toInt())
                        // Example: buff[14]=1 and buff[13]=0x2C give h=256, l=44 and w=300, which
                        // is "3.0" with chushu 100; a negative high byte makes w minus the low
                        // byte alone.
                        val w = if (h >= 0) h + l else l * (-1)
                        val w2 = w.toDouble() / chushu

                        result = w2.toString()

                    } catch (ex: Exception) {
                        result = "error:" + ex.message
                        Toast.makeText(requireContext(), ex.message ?: "", Toast.LENGTH_LONG).show()
                    }

                }
            } else {
                // Streaming scale: the value between '=' separators is sent with its digits reversed
                val buff = ByteArray(30)
                // At least one block is read; older pending data beyond 30 bytes is read away.
                do {
                    inStream?.read(buff)
                } while (inStream?.available()?:0 > 30)
                val sValue = String(buff)
                // At least three parts are needed so that wList[l - 2] is a field closed by '=' on
                // both sides; the last part may be cut off by the 30-byte buffer.
                val wList = sValue.split("=")
                if (wList.size < 3)
                    return ""
                val l = wList.size

                // Example: the field "05.21000" reverses to "00012.50" and loses its leading zeros
                // to give "12.50".
                val r = wList[l - 2].reversed().toString().trimStart('0')
                if (r.startsWith('.'))
                    result = "0$r"
                else if (r.startsWith('-')) {
                    val temp1 = r.trimStart('-').trimStart('0')
                    result = if (temp1.startsWith('.'))
                        "-0$temp1"
                    else "-$temp1"
                } else result = r
            }

            // Each close is tried on its own, and any failure replaces the reading with an
            // "error:" result.
            try {
                inStream?.close()
            } catch (ex: Exception) {

                result = "error:" + ex.message
                Toast.makeText(requireContext(), ex.message ?: "", Toast.LENGTH_LONG).show()
            }
            try {
                ouStream?.close()
            } catch (ex: Exception) {

                result = "error:" + ex.message
                Toast.makeText(requireContext(), ex.message ?: "", Toast.LENGTH_LONG).show()
            }
            try {
                bluesocket?.close()
            } catch (ex: Exception) {

                result = "error:" + ex.message
                Toast.makeText(requireContext(), ex.message ?: "", Toast.LENGTH_LONG).show()
            }
            // Clearing both makes connectBlueTooth create and connect a new socket on the next
            // reading.
            bluesocket = null
            isValid = false
            return result
        }
        finally {

        }

    }


    /**
     * Reuses an existing socket and connects it if needed, leaving isValid unchanged. Otherwise it
     * makes a new RFCOMM socket to myApp.weightAddress and sets isValid only after connect
     * returns.
     */
    private fun connectBlueTooth() {
        try {
            if (bluesocket != null) {
                if (bluesocket!!.isConnected) return
                else {
                    if (bluesocket != null)
                        bluesocket!!.connect()
                    return
                }
            }
        }
        catch (ex:Exception){
            Toast.makeText(requireContext(), ex.message ?: "", Toast.LENGTH_LONG).show()
            return
        }
        isValid = false
        // A blank address leaves isValid false, so readWeight returns an empty string.
        if (myApp.weightAddress.isBlank()) {
            Toast.makeText(requireContext(), "未设置电子称，请进设置页面配置！", Toast.LENGTH_LONG).show()
        } else {
            if (bluesocket == null) {
                val mmDevice: BluetoothDevice?
                try {
                 mmDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(myApp.weightAddress)
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), "未获取到电子秤设备，请确保蓝牙已经匹配！", Toast.LENGTH_LONG).show()
                    return
                }
                try {
                    if (mmDevice != null) {

                        // Uses the first service UUID the device reports; if it reports none, the
                        // indexing throws and the catch below shows the connection message.
                        val uuid = mmDevice.uuids[0].uuid
                        bluesocket = mmDevice.createRfcommSocketToServiceRecord(uuid)
                        bluesocket?.connect()
                        isValid=true
                    }

                } catch (ex: Exception) {
                    Toast.makeText(requireContext(), "连接电子称失败，请确保设备已开机！${ex.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }




    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == rCode) {
            // The user declined to turn Bluetooth on.
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(requireContext(), "不开启蓝牙无法读取称重！", Toast.LENGTH_LONG).show()
            } else
                connectBlueTooth()



        }

    }

     override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no scale configured, opens SelBluetooth for the weighter type through
        // changeFragment as soon as the view exists.
        if (myApp.weightAddress.isBlank())
            setWeight()
    }
}
