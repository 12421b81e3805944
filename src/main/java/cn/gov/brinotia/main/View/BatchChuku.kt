/*
 * Collects a batch of waste labels for one outbound shipment, reads one stable weight from the
 * scale, and submits the labels and weight together. Labels come from the keyboard, from a barcode
 * gun (seen as a burst of characters) or from the camera scanner, and each path ends in
 * afterInput. afterInput rejects duplicates, unknown codes, labels without a waste category,
 * labels whose category and code differ from the first accepted one, and labels that the outbound
 * check refuses. Adding a label clears the stored weight, so the weight must be read after the
 * last label and before submitting, and doChuKu refuses to run without both. The adapter,
 * primaryKey and currentWeight are the shared state, and the cancel dialog resets the list, the
 * key and the displays.
 */
package cn.gov.brinotia.main.View

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import cn.gov.brinotia.main.model.repository
import cn.gov.brinotia.main.tools.AlertConfirm
import cn.gov.brinotia.main.tools.MovableFloatingActionButton
import cn.gov.brinotia.main.tools.alertBackFragment
import cn.gov.brinotia.main.tools.backFragment
import cn.gov.brinotia.main.tools.getCurrentDate
import cn.gov.brinotia.main.tools.showError
import cn.gov.brinotia.main.tools.myRecyclerView
import cn.gov.brinotia.main.tools.weightBaseFragment
import com.king.zxing.CaptureActivity

/**
 * 批量出库
 */
@SuppressLint("ValidFragment", "SetTextI18n")
class  BatchChuku : weightBaseFragment() {
    /**
     * Holds the list adapter created in onActivityCreated; the other methods reach the label list
     * only through it, so it stays null until then.
     */
    var adapte: LabelListView? =null
    /**
     * Set while the camera scanner is open and cleared in onActivityResult, so repeated taps on
     * either scan button start only one scanner.
     */
    var ongoing=false
    /**
     * Empty means no category is fixed yet; the first accepted label fills it, and it is emptied
     * again by cancel or when that first label is refused.
     */
    var primaryKey=""       //用于保存已经添加的危废的主键：危废类别+危废代码

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_batch_chuku, container, false)
    }

    /**
     * Stable weight found by getWeight; empty means there is no valid reading. afterInput empties
     * it whenever a label is added, so a weight read before the last label is never submitted.
     */
    var currentWeight=""
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The layout is inflated in onCreateView, so view is present here; every control is wired
        // before the wait overlay is closed at the end.
        view!!.findViewById<ImageView>(R.id.btn_back).setOnClickListener { alertBackFragment(context,activity) }
        view!!.findViewById<ImageView>(R.id.btn_setting).setOnClickListener { setWeight() } //读取称重设置
        view!!.findViewById<TextView>(R.id.btn_subject).setOnClickListener { doChuKu() } //数据提交
        view!!.findViewById<TextView>(R.id.btn_cancel).setOnClickListener { //取消按钮
            AlertConfirm.getInstance(context)
                .setData("是否确认取消？界面数据将清空！")
                .setPositiveButton {
                    adapte?.clearAll()
                    view!!.findViewById<TextView>(R.id.txt_count).setText("当前已输入数量：")
                    primaryKey=""
                    view!!.findViewById<TextView>(R.id.txt_weight).setText("")
                }
                .setNegativeButton { }
                .show()
        }

        view!!.findViewById<TextView>(R.id.btn_weight).setOnClickListener { getWeight() } //读取重量
        view!!.findViewById<ImageView>(R.id.btn_scan).setOnClickListener{showScan()}
        this.view!!.findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB).show()
        this.view!!.findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB).setOnClickListener { showScan() }

        val adapter= LabelListView(this)
        adapte=adapter
        val manager = LinearLayoutManager(context!!)
       view!!.findViewById<myRecyclerView>(R.id.recycle_LabelList).setLayoutManager(manager)
        view!!.findViewById<myRecyclerView>(R.id.recycle_LabelList).setEnableLoadMore(false)
        view!!.findViewById<myRecyclerView>(R.id.recycle_LabelList).setAdapter(adapter)

        // The first value the adapter passes on deletion is shown as the current count.
        adapte?.setOnItemDelete { a, _ ->
           this.view!!.findViewById<TextView>(R.id.txt_count).setText("当前已输入数量：$a")
        }
        // Pressing Done on the soft keyboard submits the typed code; returning true consumes every
        // editor action, not only Done.
        this.view!!.findViewById<EditText>(R.id.txt_input).setOnEditorActionListener { v, actionId,  event->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                afterInput()

                //隐藏键盘
                val m = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                m.hideSoftInputFromWindow(activity?.window?.decorView?.windowToken , InputMethodManager.HIDE_NOT_ALWAYS);
            }
            true
        }

        //单次输入超过6个字符时（如条码枪输入）自动提交
        this.view!!.findViewById<EditText>(R.id.txt_input).addTextChangedListener( object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // count is the number of characters inserted by this one change. Typing gives 1, while
            // a barcode gun, or a setText of a long scan, inserts the whole code at once, e.g. 12
            // characters, which passes the test. The setText("") in afterInput reports count 0, so
            // it does not fire again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(count>6)
                    afterInput()
            }
        })
        //关闭遮罩
        (activity as index).closeWait()

        // Focus goes to the input so a barcode gun can type straight into it.
        view!!.findViewById<EditText>(R.id.txt_input).requestFocus()
    }

    fun showScan() {
        if (ongoing) return
        ongoing=true
        // Request code 1 is the one onActivityResult checks for.
        val intent = Intent(this.requireContext(), CaptureActivity::class.java)
        startActivityForResult(intent, 1)
    }

    //连续三次读数相同时确认为当前重量
    // Three seconds at most, so a silent or unsteady scale cannot hang the screen.
    fun getWeight(){
        // i counts matching readings in a row. With readings 5.2, 5.3, 5.3, 5.3: 5.2 sets weight
        // and i=1; 5.3 differs, so weight=5.3 and i stays 1; the next 5.3 makes i=2; the last 5.3
        // matches at i=2 and is stored. A changed reading restarts at i=1 because it already
        // counts as the first of a new run.
        var i=0;
        var tempWeight =""
        var weight=""
        val end = System.currentTimeMillis() + 3000
        // If the three seconds end without three matching readings, currentWeight is left as it
        // was.
        while(System.currentTimeMillis() < end) {
            tempWeight = readWeight()

            // An empty reading is skipped without touching the count, and the loop waits before
            // trying again.
            if (tempWeight == "") {
                Thread.sleep(200)
                continue
            }
            else {
                val weightName="称重：$tempWeight"
                // Every non-empty reading is shown at once, even before it is confirmed as stable.
                view!!.findViewById<TextView>(R.id.txt_weight).setText(weightName)
            }

            when (i) {
                0 -> {
                    weight = tempWeight
                    i++
                }
                1 -> {
                    //对比2次的值是否相同，如果不同，则重新判断。如果相同，则累加次数
                    if (weight == tempWeight)
                        i++
                    else {
                        weight = tempWeight
                        i = 1
                    }
                }
                2 -> {
                    if (weight == tempWeight) {
                        currentWeight=weight;
                        break
                    }
                    else{
                        weight = tempWeight
                        i = 1
                    }
                }
                else->{currentWeight=weight;break}
            }
            Thread.sleep(200)
        }
    }

    //输入条码后的处理
    fun afterInput()
    {
        // The field is read and emptied first, so each code is handled once, whichever check fails
        // below.
        val label = view!!.findViewById<EditText>(R.id.txt_input).text.toString().trim()
        view!!.findViewById<EditText>(R.id.txt_input).setText("")
        //检查输入的条码是否已经存在于列表中
        val r=adapte?.checkDuplication(label) ?: 0
        // The result of checkDuplication is used as a list position; -1 means the code is not yet
        // listed.
        if(r>-1)
        {
            showError(requireContext(),"重复扫描")
            view!!.findViewById<myRecyclerView>(R.id.recycle_LabelList).smoothScrollToPosition(r)
            return
        }

        //转换条码为对象
        val inputLabel=Label.QueryLabel_Local(label)
        // A null from QueryLabel_Local means the code is not known.
        if(inputLabel==null)
        {
            showError(requireContext(),"无此条码")
            return
        }
        else if((inputLabel.wasteName?:"").isBlank())
        {
            showError(requireContext(),"条码的危废类别不能为空")
            return
        }

        //所有条码的危废名称+危废代码必须相同
        if (primaryKey.isNullOrBlank()) {
            // The key is the name followed by the code, e.g. name A and code HW01 give AHW01. It
            // is set before the outbound check below, which is why a refused first label has to
            // clear it again.
            primaryKey=inputLabel.wasteName+inputLabel.wasteCode
        } else {
            val k= inputLabel.wasteName+inputLabel.wasteCode
            if(k!=primaryKey) {
                showError(requireContext(), "危险名称+危险代码需是相同的。")
                return
            }
        }

        //验证条码是否在库区
        val er= Label.checkLabel_chuku(label)
        // A non-blank string from checkLabel_chuku is the reason for refusal and is shown as the
        // error.
        if(er.isNotBlank()) {
            // A first label that is refused fixes no category.
            if ((adapte?.itemCount ?: 0) == 0) primaryKey = ""
            showError(requireContext(),er)
            return
        }

        // An earlier weight no longer covers the grown list, so it must be read again before
        // submitting.
        currentWeight=""

        adapte?.addLabel(inputLabel)
        val c=adapte?.itemCount ?: 0
        view!!.findViewById<TextView>(R.id.txt_count).text="当前已输入数量："+c.toString()
        view!!.findViewById<myRecyclerView>(R.id.recycle_LabelList).smoothScrollToPosition(c)
    }

    //提交按钮
    fun doChuKu() {
        //检查称重
        if(currentWeight=="")
        {
            Toast.makeText(context,"请先读取称重",Toast.LENGTH_SHORT).show()
            return
        }

        // getLabelWithWeight supplies the list sent to the repository; a null adapter or an empty
        // list stops the submission.
        val labels=adapte?.getLabelWithWeight()
        if(labels==null || labels.isEmpty()){
            Toast.makeText(context,"请先输入条码",Toast.LENGTH_SHORT).show()
            return
        }
        // The date is taken when submit is pressed, not when the dialog is confirmed.
        val outDate=getCurrentDate()

        AlertConfirm.getInstance(context)
            .setData("是否确认提交？")
            .setPositiveButton {

                (activity as index).showWait()
                // The repository call runs off the main thread, and its result comes back through
                // runOnUiThread, which is skipped if the fragment has lost its activity.
                Thread {
                    var inf=repository.batchChuku(currentWeight,outDate, labels)
                    // A blank reply means success; any other text is shown as the outcome, and
                    // confirming either one leaves the screen.
                    if(inf.isBlank()) inf="出库成功"
                    activity?.runOnUiThread {
                        (activity as index).closeWait()
                        AlertConfirm.getInstance(context).setData(inf)
                            .setPositiveButton {
                                backFragment(activity)
                            }
                            .show()
                    }
                }.start()
            }
            .setNegativeButton {}
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared for every result, including a cancelled scan, so the scanner can be opened
        // again.
        ongoing=false
        if(resultCode== Activity.RESULT_OK){
            if(requestCode==1){
                val d=data?.getStringExtra("SCAN_RESULT")
                this.view!!.findViewById<EditText>(R.id.txt_input).setText(d?:"")
                // A code of more than six characters was already handled by the text watcher.
                if ((d?:"").length <= 6) afterInput()
            }
        }
    }
}
