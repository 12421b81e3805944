/*
 * Runs a weighing screen where barcodes are typed or scanned, checked, paired with a scale reading
 * and collected in a list for submission. Input from the editor's Done action, a bulk paste of
 * more than six characters, or a scanner result all go to afterInput. afterInput rejects
 * duplicates and codes unknown to Label.QueryLabel_Local, then polls the inherited readWeight
 * until the value settles, and adds the weighted label to the adapter. doSubmit hands the
 * adapter's labels to Label.geneLabel on a worker thread, and clearData resets the list
 * afterwards. onActivityCreated must run first because it assigns the shared adapter that every
 * other method uses.
 */
package cn.gov.brinotia.main.View

import android.app.Activity
import android.bluetooth.BluetoothAdapter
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
import cn.gov.brinotia.main.tools.AlertConfirm
import cn.gov.brinotia.main.tools.MovableFloatingActionButton
import cn.gov.brinotia.main.tools.alertBackFragment
import cn.gov.brinotia.main.tools.showError
import cn.gov.brinotia.main.tools.myRecyclerView
import cn.gov.brinotia.main.tools.weightBaseFragment
import com.king.zxing.CaptureActivity

class WeightFragment : weightBaseFragment() {

    /**
     * Only inflates the layout; all view lookups happen later through requireView once the view
     * exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_weight, container, false)
    }

    /**
     * Assigned in onActivityCreated; doSubmit, afterInput and clearData throw
     * UninitializedPropertyAccessException if called before that.
     */
    lateinit var adapte: LabelListView;

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            alertBackFragment(context, activity);
        }

        requireView().findViewById<ImageView>(R.id.btn_setting).setOnClickListener {
            setWeight()
        }
        requireView().findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            // Only the positive button clears the list; the negative handler is empty, so
            // declining leaves everything as it was.
            AlertConfirm.getInstance(context).setData("是否确认取消？界面数据将清空！")
                .setPositiveButton {
                    clearData()
                }.setNegativeButton {}.show()
        }
        requireView().findViewById<TextView>(R.id.btn_subject).setOnClickListener {
            doSubmit()
        }

        adapte = LabelListView(this);
        val manager = LinearLayoutManager(requireContext())
        requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList).setLayoutManager(manager);
        requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList).setEnableLoadMore(false);
        requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList).setAdapter(adapte);
        // The callback's first argument is the remaining item count, which refreshes the counter;
        // the second argument is ignored.
        adapte.setOnItemDelete { c, _ ->
            requireView().findViewById<TextView>(R.id.txt_count).text = "当前已输入数量：${c}"
        }

        // Returning true consumes every editor action, but only Done triggers afterInput and hides
        // the soft keyboard.
        requireView().findViewById<EditText>(R.id.txt_input).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                afterInput();

                val m = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val binder = activity?.window?.decorView?.windowToken
                m.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            true
        }
        requireView().findViewById<EditText>(R.id.txt_input).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // count is the number of characters inserted by this single change, so typing one key
            // at a time never fires here; a scanner burst or setText of a ten-character code gives
            // count 10 and runs afterInput. afterInput's own setText("") arrives with count 0, so
            // it does not re-enter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(count > 6){
                    afterInput()
                }
            }

        })
        requireView().findViewById<ImageView>(R.id.btn_scan).setOnClickListener {
            showScan()
        }
        requireView().findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB).apply {
            this.show()
            this.setOnClickListener {
                showScan()
            }
        }

        (activity as index).closeWait();
        requireView().findViewById<EditText>(R.id.txt_input).requestFocus();
    }
    /**
     * Prevents a second scanner activity from launching while one is open; onActivityResult clears
     * it whatever the outcome.
     */
    var ongoing = false;
    fun showScan(){
        if(ongoing) return;
        else{
            ongoing = true;
            val intent = Intent(requireContext(), CaptureActivity::class.java)
            // Request code 1 is the value onActivityResult checks before using the result.
            startActivityForResult(intent, 1)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // getDefaultAdapter returns null on devices without Bluetooth; the safe call plus ==
            // true treats that the same as Bluetooth being off, so no reading is attempted.
            val open = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true;
            if(open){
                var weight = readWeight();
                // readWeight signals failure with a string beginning with "error", which is shown
                // as a toast instead of in the weight field.
                if(weight.startsWith("error")){
                    Toast.makeText(requireContext(), weight, Toast.LENGTH_LONG).show()
                }
                else{
                    requireView().findViewById<TextView>(R.id.txt_weight).text = "称重：${weight}"
                }
            }
            requireView().findViewById<EditText>(R.id.txt_input).requestFocus();
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ongoing = false;
        // A cancelled scan only resets ongoing; the input stays untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // A missing extra becomes an empty string in the input field.
            val d : String? = data?.getStringExtra("SCAN_RESULT");
            requireView().findViewById<EditText>(R.id.txt_input).setText(d ?: "");
            // A code of more than six characters was already handled by the text watcher.
            if ((d ?: "").length <= 6) afterInput()
        }
    }

    fun doSubmit(){
        // Submission is refused with a toast when the adapter has no labels to return.
        val labels = adapte.getLabelWithWeight()
        if(labels.isEmpty()){
            Toast.makeText(context, "请先刷入条码", Toast.LENGTH_SHORT).show()
            return;
        }
        AlertConfirm.getInstance(context).setData("是否确认提交？")
            .setPositiveButton {
                (activity as index).showWait();
                // geneLabel runs off the main thread, and a blank reply is replaced with a fixed
                // success message; the result dialog's positive button clears the list.
                Thread{
                    var info = Label.geneLabel(labels);
                    if(info.isBlank()) info = "产生成功"
                    // If the fragment has been detached, activity is null and no dialog appears.
                    activity?.runOnUiThread {
                        (activity as index).closeWait()
                        AlertConfirm.getInstance(context).setData(info).setPositiveButton {
                            clearData();
                        }.show()
                    }
                }.start()
            }.setNegativeButton {

            }.show()
    }
    fun afterInput(){
        val label = requireView().findViewById<EditText>(R.id.txt_input).text.toString().trim();
        // The field is emptied before any checks so a rejected code does not linger in front of
        // the next scan.
        requireView().findViewById<EditText>(R.id.txt_input).setText("")
        // checkDuplication returns the position of an existing entry or -1; a match scrolls the
        // list to it and stops.
        val r = adapte.checkDuplication(label);
        if(r > -1){
            showError(requireContext(), "重复扫描")
            requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList).smoothScrollToPosition(r);
            return;
        }
        val inputLabel = Label.QueryLabel_Local(label)
        if(inputLabel == null){
            showError(requireContext(), "无此条码")
            return;
        }
        // Poll the scale until two consecutive readings agree
        var value = "" ;
        // i records whether a first reading has been stored to compare against.
        var i = 0;
        // A reading starting with "error" stops the loop with whatever value was last stored. An
        // empty reading means no data yet, so it waits 500 ms and retries. The loop exits on
        // success when a reading equals the one before it, for example 1.20 followed by 1.20, and
        // after three seconds also with the last value, so a silent scale cannot hang the screen.
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end){
            val weight = readWeight();
            if(weight.startsWith("error")){
                Toast.makeText(requireContext(), weight, Toast.LENGTH_LONG).show()
                break
            }
            else if(weight == ""){
                Thread.sleep(500);
            }
            else {
                requireView().findViewById<TextView>(R.id.txt_weight).text = "称重：${weight}"
                // Trace with readings 1.18, 1.20, 1.20: the first stores 1.18, the second differs
                // and replaces it with 1.20, and the third matches, so the loop breaks with value
                // 1.20.
                when(i){
                    0 -> {
                        value = weight; i = 1;
                    }
                    1 -> {
                        if(value == weight) break;
                        else{
                            value = weight; i = 1;
                        }
                    }
                    2 -> {
                        if(value == weight) break;
                        else{
                            value = weight; i = 1;
                        }
                    }
                    else -> break
                }
                Thread.sleep(500);
            }
        }
        // value stays empty if an error or the timeout came before any non-empty reading, and the
        // label is still added with that weight.
        inputLabel.weight = value;
        Thread.sleep(500);
        adapte.addLabel(inputLabel)

        // The count after the add is used both for the counter text and as the scroll target.
        val c = adapte.itemCount
        requireView().findViewById<TextView>(R.id.txt_count).text = "当前已输入数量：${c}"
        requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList).smoothScrollToPosition(c);
    }

    fun clearData(){
        // clearAll empties the data and notifyDataSetChanged makes the list redraw; the counter is
        // then reset to its label without a number.
        adapte.clearAll();
        adapte.notifyDataSetChanged();
        requireView().findViewById<TextView>(R.id.txt_count).text = "当前已输入数量："
    }
}
