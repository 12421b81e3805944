/*
 * Shows a screen where the user picks a waste name and a print count, then fetches new labels for
 * those choices and prints each one over Bluetooth, listing every barcode with its progress.
 * setWasteList loads the waste choices on a background thread when the activity is created, and
 * onHiddenChanged or onActivityResult open the printer socket off the UI thread. runPrint fetches
 * labels on a worker thread and hands them to showPrintData, which prints them one at a time
 * through printLabel and posts each list update back to the UI thread. The shared list backs the
 * ListView through m_adapter, which is only built in onStart. onStop closes the socket when the
 * last connect attempt succeeded.
 */
package cn.gov.brinotia.main.View

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.RFID
import cn.gov.brinotia.main.model.dropDownData
import cn.gov.brinotia.main.model.dropDownDataList
import cn.gov.brinotia.main.model.spinnerDataItem
import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.AlertDialog
import cn.gov.brinotia.main.tools.alertBackFragment
import cn.gov.brinotia.main.tools.bluetoothType
import cn.gov.brinotia.main.tools.changeFragment
import cn.gov.brinotia.main.tools.isFastClick
import cn.gov.brinotia.main.tools.printer.myprinter

import java.util.UUID

/**
 * Bundle keys that newInstance writes and onCreate reads back into param1 and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class PrintLabelFragment : Fragment() {
    /**
     * Reading this before connectBlueTooth assigns it throws, so every read is wrapped in a try
     * block.
     */
    lateinit var bluesocket : BluetoothSocket
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Becomes true only after a socket connects, and is reset to false at the start of each
     * connect attempt.
     */
    var isValid: Boolean = false
    lateinit var m_adapter : SimpleAdapter
    lateinit var pNumber :dropDownDataList
    /**
     * Zero means no count has been chosen, and the print button refuses to run.
     */
    var printNumber :Int = 0
    lateinit var wasteList :dropDownDataList
    /**
     * Each row map holds the keys brCode and status, matching the from keys given to the
     * SimpleAdapter in onStart.
     */
    val list = ArrayList<MutableMap<String, String>>()
    var wasteName : String = ""
    var enterpriseId : String = ""
    var wasteCode:String = ""
    /**
     * Request code for the Bluetooth enable intent, matched again in onActivityResult.
     */
    val rCode : Int = 202


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_print_label, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The print counts load synchronously here, so the count dialog always has data. The waste
        // list loads asynchronously and may still be missing.
        pNumber = dropDownData.getPrintNumber()
        setWasteList()
        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            if (isFastClick()) return@setOnClickListener
            alertBackFragment(context, activity)
        }
        requireView().findViewById<ImageView>(R.id.btn_setting).setOnClickListener {
            if (isFastClick()) return@setOnClickListener
            setPrinter()
        }
        requireView().findViewById<TextView>(R.id.btn_clear).setOnClickListener {
            clearList()
        }
        requireView().findViewById<TextView>(R.id.btn_print).setOnClickListener {
            if (isFastClick()) return@setOnClickListener
            if (printNumber==0) {
                Toast.makeText(requireContext(), "请先选择打印数量", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (wasteName.isBlank()) {
                Toast.makeText(requireContext(), "请先选择危废名", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            runPrint()
        }
        requireView().findViewById<TextView>(R.id.txt_wastename).setOnClickListener {
            // The waste list is still loading in setWasteList until it is set.
            if (isFastClick() || !::wasteList.isInitialized) return@setOnClickListener
            AlertDialog.getInstance(context)
                .setData(wasteList)
                .setPositiveButton(""
                ) { _ ->
                    try {
                        // If the selection throws, the earlier wasteName and wasteCode are kept
                        // unchanged.
                        wasteName = spinnerDataItem.selectList(wasteList.list)
                        wasteCode = spinnerDataItem.selectValue(wasteList.list)
                        requireView().findViewById<TextView>(R.id.txt_wastename).text = wasteName
                    }catch (e:Exception){}
                }
                .setNegativeButton("取消"
                ) { _ -> }
                .setAfterClose { _ ->
                }
                .show()
        }
        requireView().findViewById<TextView>(R.id.txt_number).setOnClickListener {
            if (isFastClick()) return@setOnClickListener
            AlertDialog.getInstance(context)
                .setData(pNumber)
                .setPositiveButton(""
                ) { _ ->
                    val r = spinnerDataItem.selectList(pNumber.list)
                    try {
                        // For example, a choice of "5" sets printNumber to 5. Text that is not a
                        // number resets it to 0, which blocks printing, but the label text is not
                        // updated.
                        printNumber = r.toInt()
                        requireView().findViewById<TextView>(R.id.txt_number).text = "打印数量: $r"
                    }catch (e:Exception){ printNumber=0}
                }
                .setNegativeButton("取消"
                ) { _ -> }
                .setAfterClose { _ -> }
                .show()
        }
        (activity as index).closeWait()
        // Without a saved printer address, the user is sent straight to printer selection.
        if (myApp.printerAddress.isBlank()) setPrinter()
        // Only the underline flag is set; the paint's other flags, such as anti-aliasing, stay.
        requireView().findViewById<TextView>(R.id.txt_wastename).paint.isUnderlineText = true
        requireView().findViewById<TextView>(R.id.txt_number).paint.isUnderlineText = true

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Connecting runs off the UI thread each time the fragment is shown again; if Bluetooth is
        // off, the enable request is sent first and onActivityResult connects instead.
        if (!hidden) {
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // This is false only when an adapter exists and is off. On a device with no adapter,
            // it goes to connectBlueTooth, where the device lookup fails and shows the "no
            // printer" toast.
            if (mBluetoothAdapter?.isEnabled == false) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, rCode)
            } else Thread { connectBlueTooth() }.start()
        }
    }

    override fun onStart() {
        super.onStart()
        // A new adapter is built on each start over the same list, so existing rows survive a stop
        // and start.
        m_adapter = SimpleAdapter(
            requireContext()
            ,list
            ,android.R.layout.simple_list_item_2
            ,arrayOf("brCode","status")
            ,intArrayOf(android.R.id.text1,android.R.id.text2)
        )
        requireView().findViewById<ListView>(R.id.listView1).adapter = m_adapter
    }

    override fun onStop() {
        super.onStop()
        // isValid keeps this from touching a socket that never connected or was never assigned.
        if (isValid) {
            try {
                if (bluesocket.isConnected) bluesocket.close()
            }catch (e:Exception){}
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == rCode) {//蓝牙返回
            // A cancelled enable request leaves the printer disconnected until the fragment is
            // shown again.
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(requireContext(), "不开启蓝牙无法进行打印！", Toast.LENGTH_LONG).show()
            } else {
                Thread { connectBlueTooth() }.start()
            }
        }
    }

    fun setWasteList(){
        enterpriseId = myApp.enterpriseID
        // wasteList is assigned on this thread, so the waste-name click handler checks whether it
        // is initialized before opening the dialog.
        Thread {
            val w = RFID.getWastes(enterpriseId)
            wasteList = dropDownData.getWasteList(w)
        }.start()
    }

    fun clearList(){
        list.clear()
        // This must run on the UI thread and needs onStart to have created m_adapter.
        m_adapter.notifyDataSetChanged()
    }

    fun setPrinter(){
        changeFragment(activity,SelBluetooth(bluetoothType.printer))
    }

    private fun connectBlueTooth() {
        try {
            // An unassigned socket throws here. The exception is swallowed, and a fresh connection
            // is attempted.
            if (bluesocket.isConnected) return
        } catch (e: Exception) {}
        isValid = false
        if (myApp.printerAddress.isBlank()) {
            activity?.runOnUiThread { Toast.makeText(context, "未设置打印机，请进设置页面配置！", Toast.LENGTH_LONG).show() }
        }else {
            var device: BluetoothDevice? = null
            try {
                // getRemoteDevice throws on a malformed address. A null default adapter also
                // throws here, and both cases end in the toast below.
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(myApp.printerAddress)
            } catch (e: Exception) {
                activity?.runOnUiThread { Toast.makeText(context, "未获取到打印机，请确保蓝牙已经匹配！", Toast.LENGTH_LONG).show() }
                device = null
            }
            if (device != null) {
                try {
                    // Uses the first service UUID the device reports. A null or empty uuids array
                    // throws and falls into the catch block.
                    val mUUID: UUID? = device.uuids[0].uuid
                    bluesocket = device.createInsecureRfcommSocketToServiceRecord(mUUID)
                    bluesocket.connect()
                    isValid = true
                } catch (e: Exception) {
                    // Closing a socket that failed to connect may itself throw, so that exception
                    // is ignored.
                    try { bluesocket.close() } catch (x: Exception) {}
                    activity?.runOnUiThread { Toast.makeText(context, "连接打印机失败，请确保设备已开机！", Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    fun runPrint(){
        // The button stays hidden until showPrintData finishes or the request returns an error, so
        // a second run cannot start in the meantime.
        requireView().findViewById<TextView>(R.id.btn_print).visibility = View.GONE
        Thread {
            // The count is sent as text, for example "3" for printNumber 3.
            val r = Label.getNewLabels(wasteName, printNumber.toString(), enterpriseId, wasteCode)
            if (r.error.isBlank()) {
                // Still on the worker thread, which the blocking print calls in showPrintData
                // need.
                showPrintData(r.labels)
            }else{
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), r.error, Toast.LENGTH_LONG).show()
                    requireView().findViewById<TextView>(R.id.btn_print).visibility = View.VISIBLE
                }
            }
        }.start()
    }

    /**
     * Runs on the worker thread from runPrint, so every list change and adapter refresh is posted
     * to the UI thread.
     */
    fun showPrintData(labels:ArrayList<Label.labelinfo>){
        val sum = labels.size
        if (sum >0) {
            for (i in 0 until sum) {
                val label = labels[i]
                val m: MutableMap<String, String> = HashMap()
                m["brCode"] = label.brCode
                m["status"] = "打印中"
                // The row index this label will get. For example, with three rows already listed,
                // p is 3, and the same index later marks that row as done.
                val p:Int = list.size
                activity?.runOnUiThread {
                    list.add(p,m)
                    m_adapter.notifyDataSetChanged()
                }
                // Blocks this worker thread, including the pause in printLabel, so labels print
                // strictly one after another.
                printLabel(label)
                activity?.runOnUiThread {
                    // Edits the shared map at index p in place, so the adapter shows the new
                    // status after the refresh.
                    list[p]["status"]="打印完成"
                    m_adapter.notifyDataSetChanged()
                }
            }
        }
        // Restored even when no labels came back, so the user can try again.
        activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.btn_print).visibility = View.VISIBLE
        }
    }

    fun printLabel(labelinfo:Label.labelinfo){
        val address = myApp.printerAddress
        val con = requireContext()
        // A non-blank return value is treated as a message for the user, and a blank one means
        // nothing to report.
        val r = myprinter.print(address, con, labelinfo)
        if (r.isNotBlank()){
            activity?.runOnUiThread {
                Toast.makeText(context, r, Toast.LENGTH_LONG).show()
            }
        }
        // give the printer time to finish the current label
        Thread.sleep(2000)
    }

    companion object {
        /**
         * Creates the fragment with both strings stored in its arguments, where onCreate reads
         * them.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            PrintLabelFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
