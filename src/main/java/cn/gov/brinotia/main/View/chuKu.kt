/*
 * Builds a screen that collects barcode labels into a list and submits them together as one
 * outbound record. Codes arrive by keyboard, by paste or from the CaptureActivity scanner, and all
 * of them pass through afterInput. That method rejects repeats, unknown codes and codes that fail
 * Label.checkLabel_chuku, then attaches a steady weight from readWeight and adds the label to the
 * adapter. doChuKu passes the adapter's labels and the current date to repository.outRepository on
 * a background thread, shows the result, then leaves the screen. onActivityCreated must wire the
 * views before any input arrives, and the ongoing flag keeps a second scanner from opening before
 * onActivityResult clears it.
 */
package cn.gov.brinotia.main.View

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.dropDownDataList
import cn.gov.brinotia.main.model.repository
import cn.gov.brinotia.main.tools.AlertConfirm
import cn.gov.brinotia.main.tools.MovableFloatingActionButton
import cn.gov.brinotia.main.tools.alertBackFragment
import cn.gov.brinotia.main.tools.backFragment
import cn.gov.brinotia.main.tools.getCurrentDate
import cn.gov.brinotia.main.tools.myRecyclerView
import cn.gov.brinotia.main.tools.showError
import cn.gov.brinotia.main.tools.weightBaseFragment
import com.king.zxing.CaptureActivity

class chuKu : weightBaseFragment() {

    /**
     * Holds every accepted label for this session; afterInput adds to it, cancel clears it, and
     * doChuKu reads from it.
     */
    var wastes: dropDownDataList? = null
    var adapte : LabelListView? = null;
    /**
     * Set by showScan and cleared in onActivityResult, so repeated taps on either scan button open
     * only one scanner.
     */
    var ongoing: Boolean = false;

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chu_ku, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            alertBackFragment(context,activity);
        }
        requireView().findViewById<ImageView>(R.id.btn_setting).setOnClickListener {
            setWeight();
        }
        requireView().findViewById<TextView>(R.id.btn_subject).setOnClickListener {
            doChuKu()
        }
        requireView().findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            // Cancelling resets the list and the count label; it does not leave the screen.
            AlertConfirm.getInstance(context)
                    .setData("是否确认取消？界面数据将清空！")
                    .setPositiveButton {
                        this.adapte?.clearAll()
                        requireView().findViewById<TextView>(R.id.txt_count).setText("当前已输入数量：")
                    }
                    .setNegativeButton {

                    }.show()
        }

        adapte = LabelListView(this)
        requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList).layoutManager = LinearLayoutManager(this.requireContext())
        requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList).setEnableLoadMore(false)
        requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList).adapter = adapte

        // The adapter reports the new item count after a row is deleted, which keeps the counter
        // in step with the list.
        adapte?.setOnItemDelete { count, _ ->
            requireView().findViewById<TextView>(R.id.txt_count).setText("当前已输入数量："+count)
        }
        requireView().findViewById<EditText>(R.id.txt_input).setOnEditorActionListener(object: TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    afterInput();
                    //执行完毕后隐藏软键盘
                    val m = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    m.hideSoftInputFromWindow(activity?.window?.decorView?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
                // Returning true consumes every editor action, not only DONE.
                return true;
            }
        })
        requireView().findViewById<EditText>(R.id.txt_input).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // count is the number of characters just inserted. Only a burst of seven or more at
                // once, as from a scanner or paste, triggers a lookup. Typing one character at a
                // time does not.
                if(count > 6) {
                    afterInput();
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        });
        requireView().findViewById<ImageView>(R.id.btn_scan).setOnClickListener {
            showScan()
        }

        requireView().findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB).show();
        requireView().findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB).setOnClickListener {
            showScan()
        }

        (activity as index).closeWait();
        requireView().findViewById<EditText>(R.id.txt_input).requestFocus()
    }

    fun showScan(){
        if (ongoing) return;
        ongoing = true;
        val intent = Intent(requireContext(), CaptureActivity::class.java)
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1)
    }

    fun afterInput(){
        var  input = requireView().findViewById<EditText>(R.id.txt_input).text.toString().trim()
        // Clearing first means a rejected code also leaves the field empty for the next scan.
        requireView().findViewById<EditText>(R.id.txt_input).setText("");

        // A result of -1 means the code is not yet in the list; any other value is the position of
        // the existing row, which is scrolled into view.
        val r = this.adapte?.checkDuplication(input) ?: 0;
        if (r > -1){
            showError(requireContext(), "重复扫描");
            requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList).smoothScrollToPosition(r)
            return;
        }

        // A null result means the code is not known locally.
        var label = Label.QueryLabel_Local(input);
        if (label == null ){
            showError(requireContext(), "无此条码");
            return;
        }

        // A blank message means the label passed the outbound check; any other text is shown as
        // the error.
        val checkMsg = Label.checkLabel_chuku(input);
        if (checkMsg.isNotBlank()){
            showError(requireContext(), checkMsg);
            return;
        }

        var weight = ""
        var tempName = label.wasteName ?: ""
        var stableFlag = 0;
        if (tempName.isNotBlank()){
            var tempWeight = ""
            // Wait until the scale reports the same value on consecutive reads, for three seconds
            // at most, so a silent or unsteady scale cannot hang the screen
            val end = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < end) {
                tempWeight = readWeight();
                if (tempWeight == "") {
                    Thread.sleep(200)
                    continue;
                }

                requireView().findViewById<TextView>(R.id.txt_weight).setText("称重：" + tempWeight);

                // A value is accepted after three equal non-blank reads in a row; any change
                // restarts the count from the new value. Reads 5.2, 5.3, 5.3, 5.3 end with weight
                // 5.3. Blank reads only add a delay and do not reset the count. If time runs out,
                // weight keeps the last non-blank value, or stays empty if every read was blank.
                when (stableFlag) {
                    0 -> {
                        weight = tempWeight;
                        stableFlag = 1
                    }
                    1 ->{
                        if (weight == tempWeight) {
                            stableFlag = 2
                        }else{
                            stableFlag = 1;
                            weight = tempWeight;
                        }
                    }

                    2 ->{
                        if (weight == tempWeight) {
                            break;
                        }else{
                            stableFlag = 1;
                            weight = tempWeight;
                        }
                    }
                    else -> {
                        break
                    }
                }
                Thread.sleep(200)
            }
        }else{
            showError(requireContext(), "条码的危废类别不能为空")
            return;
        }

        // The weight is stored on the label before it is added, so getLabelWithWeight can return
        // it at submit time.
        label.weight = weight;
        this.adapte?.addLabel(label);
        val count = this.adapte?.itemCount ?: 0
        requireView().findViewById<TextView>(R.id.txt_count).setText("当前已输入数量："+count)
        requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList).smoothScrollToPosition(count)
    }

    fun doChuKu(){
        var waste = "";

        // Labels and date are captured before the confirm dialog, so the submitted date is the
        // moment the button was pressed.
        var labels = this.adapte?.getLabelWithWeight();
        if (labels == null || labels.count() == 0  ){
            Toast.makeText(this.context, "请先输入条码", Toast.LENGTH_SHORT).show()
            return;
        }
        var outDate = getCurrentDate();
        AlertConfirm.getInstance(context)
                .setData("是否确认提交？")
                .setPositiveButton {
                    (activity as index).showWait();

                    // The repository call runs off the UI thread; all view and dialog work
                    // afterwards goes back through runOnUiThread.
                    Thread(Runnable {
                        var ret = repository.outRepository(waste, outDate, labels)
                        // The repository returns a blank string on success and a message
                        // otherwise; either way, confirming the dialog leaves the screen.
                        if (ret.isBlank())
                            ret = "出库成功"
                        activity?.runOnUiThread {
                            (activity as index).closeWait();
                            AlertConfirm.getInstance(context)
                                    .setData(ret)
                                    .setPositiveButton {
                                        backFragment(activity)
                                    }
                                    .show()
                        }
                    }).start()

                }
                .setNegativeButton {

                }.show()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden){

            // When the screen becomes visible again, the weight field is refreshed with one read,
            // but only if Bluetooth is on.
            val isopen = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
            if(isopen) {
                val weight = readWeight()
                requireView().findViewById<TextView>(R.id.txt_weight).setText("称重：" + weight)
            }

            requireView().findViewById<EditText>(R.id.txt_input).requestFocus()

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The flag is cleared whatever the result, so a cancelled or failed scan still allows the
        // next one.
        ongoing = false;
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // Setting the text fires the text watcher with the whole result as inserted
            // characters.
            val result: String = data?.getStringExtra("SCAN_RESULT") ?: ""
            requireView().findViewById<EditText>(R.id.txt_input).setText(result)
            // A code of more than six characters was already handled by the text watcher.
            if (result.length <= 6) afterInput();
        }
    }
}
