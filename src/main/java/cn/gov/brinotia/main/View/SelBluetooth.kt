/*
 * Shows the device's paired Bluetooth devices in a list and saves the one the user taps into
 * myApp, as printer or weight name and address depending on opType. onStart builds the adapter
 * over the shared list, gets the default adapter and either asks the system to enable Bluetooth or
 * loads the list straight away. When the user answers the enable request, onActivityResult reloads
 * the list. Selection takes effect on the tap itself, so the back and confirm buttons only leave
 * the screen.
 */
package cn.gov.brinotia.main.View

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.fragment.app.Fragment

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.backFragment
import cn.gov.brinotia.main.tools.bluetoothType

import java.util.ArrayList
import java.util.HashMap

/**
 * Lets the user pick a paired Bluetooth device. opType decides whether the choice is saved to the
 * printer fields or the weight fields of myApp; it is kept in the arguments, so a fragment that
 * the framework recreates keeps it.
 */
class SelBluetooth() : Fragment() {
    /**
     * Stores opType in the arguments bundle; the framework recreates the fragment through the
     * empty constructor and the bundle is restored with it.
     */
    constructor(opType: bluetoothType) : this() { arguments = Bundle().apply { putSerializable("opType", opType) } }
    /**
     * Read from the arguments on every access; requireArguments throws if the fragment was built
     * with the empty constructor and given no arguments.
     */
    val opType: bluetoothType get() = requireArguments().getSerializable("opType") as bluetoothType
    lateinit var myBluetoothAdapter: BluetoothAdapter
    /**
     * The same list instance is handed to m_adapter, so loadPairedList changes it in place and
     * then calls notifyDataSetChanged to redraw.
     */
    val list: MutableList<Map<String, String>> = ArrayList()
    /**
     * Created in onStart, which runs before any refresh tap or enable result can call
     * loadPairedList.
     */
    lateinit var m_adapter: SimpleAdapter
    /**
     * Request code for the enable-Bluetooth prompt, matched again in onActivityResult.
     */
    val rCode = 202

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_sel_bluetooth, container, false)
        // Only the printer case changes the heading and hint; for any other opType the layout's
        // own texts stay.
        if (opType == bluetoothType.printer) {
            val title = v.findViewById<TextView>(R.id.txt_Title)
            val info = v.findViewById<TextView>(R.id.txt_info)
            title.text = "打印机选择"
            info.text = "从已匹配蓝牙设备中选打印机："
        }
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //返回键，返回上一个 Fragment
        val btnBack = view?.findViewById(R.id.btn_back) as ImageView
        btnBack.setOnClickListener(View.OnClickListener {
            backFragment(activity)
        })
        //刷新键，重新 load Paired List
        val btnRefresh = view?.findViewById(R.id.btn_refresh) as TextView
        btnRefresh.setOnClickListener(View.OnClickListener { loadPairedList() })
        //确认键，返回上一个 Fragment
        val btnConfirm = view?.findViewById(R.id.btn_confirm) as TextView
        // The chosen device was already written to myApp on tap, so confirming needs no extra
        // step.
        btnConfirm.setOnClickListener(View.OnClickListener {
            backFragment(activity)
        })

    }

    override fun onStart() {
        super.onStart()
        //启动此Fragment时，设置 Adapter 并打开默认的蓝牙适配器
        m_adapter = SimpleAdapter(
            requireContext(), list,
            android.R.layout.simple_list_item_2,
            arrayOf("DeviceName", "BDAddress"), intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        (view?.findViewById(R.id.listView1) as ListView).adapter = m_adapter
        //获得本机默认的蓝牙适配器
        val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
        // With no adapter the method returns before the click listener is set, and
        // myBluetoothAdapter stays uninitialized; loadPairedList checks for that.
        if (defaultAdapter == null) {
            (view?.findViewById(R.id.txt_info) as TextView).text = "没有找到蓝牙设备！"
            return
        }
        myBluetoothAdapter = defaultAdapter
        //如果蓝牙没有打开，则需要打开蓝牙，否则加载已配对的设备
        if (!myBluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The list is not loaded here; it loads when the result reaches onActivityResult.
            startActivityForResult(enableBtIntent, rCode)
        } else loadPairedList()
        //设置ListView 的点击监听器
        val listDevice = view?.findViewById(R.id.listView1) as ListView
        listDevice.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if (opType == bluetoothType.printer) {
                myApp.printerAddress = list[position]["BDAddress"] ?: ""
                myApp.printerName = list[position]["DeviceName"] ?: ""
            } else{
                myApp.weightAddress = list[position]["BDAddress"] ?: ""
                myApp.weightName = list[position]["DeviceName"] ?: ""
            }
            //显示选中的蓝牙设备名称
            val litView = parent as ListView
            // The tag holds the row highlighted last, so tapping row 2 after row 0 clears row 0's
            // background before row 2 turns blue.
            if (litView.getTag() != null) {
                val v = litView.getTag() as View
                v.setBackgroundDrawable(null)
            }
            litView.tag = view
            view.setBackgroundColor(Color.BLUE)
            val selectDevice = list[position]["DeviceName"] ?: ""
            (this.view?.findViewById(R.id.txt_info) as TextView).text = "已选择蓝牙设备：$selectDevice"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than cancel loads the list.
        if (requestCode == rCode) {
            // The user refused to turn Bluetooth on.
            if (resultCode == Activity.RESULT_CANCELED) (view?.findViewById(R.id.txt_info) as TextView).text =
                "蓝牙未打开，请打开蓝牙后刷新！" else loadPairedList()
        }
    }

    fun loadPairedList() {
        // Cleared first so a reload never keeps old rows.
        list.clear()
        // 本机没有蓝牙适配器时无设备可加载
        if (!::myBluetoothAdapter.isInitialized) return
        val pairedDevices = myBluetoothAdapter.bondedDevices
        // Notifying even when empty removes rows shown by an earlier load.
        if (pairedDevices.isEmpty()) { m_adapter.notifyDataSetChanged(); return }
        for (device in pairedDevices) {
            val map: MutableMap<String, String> = HashMap()
            map["DeviceName"] = device.name
            map["BDAddress"] = device.address
            list.add(map)
        }
        m_adapter.notifyDataSetChanged()
        // After each load the hint shows the device saved earlier for this opType, but only if
        // both its name and address are non-blank.
        if (opType == bluetoothType.printer) {
            if (!myApp.printerName.isBlank() && !myApp.printerAddress.isBlank()) {
                (view?.findViewById(R.id.txt_info) as TextView).text = "已选择蓝牙设备：${myApp.printerName}"
            }
        } else{
            if (!myApp.weightName.isBlank() && !myApp.weightAddress.isBlank()) {
                (view?.findViewById(R.id.txt_info) as TextView).text = "已选择蓝牙设备：${myApp.weightName}"
            }
        }
    }

}
