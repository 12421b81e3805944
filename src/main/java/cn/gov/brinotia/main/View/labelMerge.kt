/*
 * Builds a screen that merges labels. Each code typed or scanned into one text field is looked up,
 * checked, and then sent either into a list of old labels or into a single new-label slot,
 * depending on which input panel is active. inputPanel picks that route. firstLabel sets the waste
 * name and code that every later old label must match, and new_label holds the merge target.
 * doMerge sends the collected old codes and the new code to Label.mergeLabel on a worker thread
 * and shows the result in a dialog. Scans go through CaptureActivity and come back through
 * onActivityResult into the same input path.
 */
package cn.gov.brinotia.main.View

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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.tools.AlertConfirm
import cn.gov.brinotia.main.tools.MovableFloatingActionButton
import cn.gov.brinotia.main.tools.alertBackFragment
import cn.gov.brinotia.main.tools.backFragment
import cn.gov.brinotia.main.tools.showError
import cn.gov.brinotia.main.tools.myRecyclerView

import com.king.zxing.CaptureActivity

class labelMerge : Fragment() {
    var adapte: LabelListView? = null
    var new_label: Label.label? = null
    var firstLabel: Label.label? = null
    /**
     * Set while a scan activity is pending so that repeated taps on either scan button start only
     * one CaptureActivity. onActivityResult clears it.
     */
    var ongoing: Boolean = false
    /**
     * Starts at 1, which equals panel_old_id, so input goes to the old-label list until the user
     * taps the new panel.
     */
    var inputPanel = 1
    val panel_old_id = 1
    val panel_new_id = 2

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_label_merge, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener { //返回上一页
            alertBackFragment(context, activity)
        }
        requireView().findViewById<LinearLayout>(R.id.panel_new_input).setOnClickListener {
            changeInputPanel(panel_new_id)
        }
        requireView().findViewById<LinearLayout>(R.id.panel_old_input).setOnClickListener {
            changeInputPanel(panel_old_id)
        }
        requireView().findViewById<TextView>(R.id.btn_del_new)
            .setOnClickListener { delNewLabel() }
        requireView().findViewById<TextView>(R.id.btn_merge)
            .setOnClickListener { doMerge() }
        requireView().findViewById<EditText>(R.id.txt_input)
            .setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {//按下完成键
                    afterInput()
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
                    imm.hideSoftInputFromWindow(
                        activity?.window?.decorView?.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )
                }
                // Returns true for every editor action, not only IME_ACTION_DONE, so the field
                // consumes all of them.
                true;
            }

        requireView().findViewById<EditText>(R.id.txt_input).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // count is the number of characters just inserted in one change. A scanner or
                // paste that delivers a 12-character code gives count 12 and submits at once,
                // while normal typing gives count 1 per key and waits for the Done key.
                if (count > 6) {
                    afterInput()
                }
            }
        })

        val adapter = LabelListView(this)
        adapte = adapter
        val lm = LinearLayoutManager(this.requireContext())
        requireView().findViewById<myRecyclerView>(R.id.oldLabelList).setLayoutManager(lm)
        requireView().findViewById<myRecyclerView>(R.id.oldLabelList).setEnableLoadMore(false)
        requireView().findViewById<myRecyclerView>(R.id.oldLabelList).setAdapter(adapter)
        // Whenever the adapter reports an item delete, firstLabel is replaced by the label passed
        // with that callback. That label then becomes the reference for later waste name and code
        // checks.
        adapter.setOnItemDelete({ i, lableInfo ->
            firstLabel = lableInfo
        })
        requireView().findViewById<ImageView>(R.id.btn_scan).setOnClickListener {
            this.showScan()
        }
        requireView().findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB).show()
        requireView().findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB).setOnClickListener {
            this.showScan()
        }
        (activity as index).closeWait()
        requireView().findViewById<EditText>(R.id.txt_input).requestFocus()
    }

    fun showScan() {
        if (ongoing) return
        ongoing = true
        //启动扫描管理活动并接收回调
        val intent = Intent(this.requireContext(), CaptureActivity::class.java)
        // Request code 1 is the value onActivityResult checks before it reads the scan result.
        this.startActivityForResult(intent, 1)
    }

    fun afterInput() {
        val code = requireView().findViewById<EditText>(R.id.txt_input).text.toString().trim()
        // The blank check also stops nested calls. setText("") below fires the text watcher again,
        // and any later call finds the field already empty.
        if (code.isBlank()) return
        // The field is cleared before the lookup, so it is empty even when the code is rejected
        // below.
        requireView().findViewById<EditText>(R.id.txt_input).setText("")
        val label = Label.QueryLabel_Local(code)
        if (label == null) {
            showError(context = this.requireContext(), info = "无此条码")
            Toast.makeText(context, "无此条码", Toast.LENGTH_SHORT).show()
            return
        }
        //判断是否有重复条码
        if (inputPanel == panel_old_id) {
            // A result above -1 is taken as the list position of the same code, which is then
            // scrolled into view. When adapte is null the fallback 0 also counts as a duplicate.
            val r = adapte?.checkDuplication(code) ?: 0
            if (r > -1) {
                showError(context = this.requireContext(), info = "重复扫描")
                requireView().findViewById<myRecyclerView>(R.id.oldLabelList)
                    .smoothScrollToPosition(r);
                return
            }
        }
        // Each check returns an empty or blank string to accept the code, and any other text is
        // shown as the error.
        val errorInfo = if (inputPanel == panel_old_id) {
            Label.checkLabel_merge_old(code)
        } else {
            Label.checkLabel_merge_new(code)
        }
        if (errorInfo.isNotBlank()) {
            showError(context = this.requireContext(), info = errorInfo)
            return
        }

        if (inputPanel == panel_old_id) {
            val cateName = firstLabel?.wasteName ?: ""
            val cateCode = firstLabel?.wasteCode ?: ""
            // A missing name is compared as "". For example, if firstLabel has wasteName "A" and
            // the scanned label has none, "" differs from "A" and the label is rejected.
            if (firstLabel != null && (label.wasteName ?: "") != cateName) {
                showError(context = this.requireContext(), info = "危废类别不一致")
                return
            }
            if (firstLabel != null && (label.wasteCode ?: "") != cateCode) {
                showError(context = this.requireContext(), info = "危废代码不一致")
                return
            }
        }


        if (inputPanel == panel_old_id) {
            // Only the first accepted old label sets the category. Later ones are just appended
            // after passing the checks above.
            if (firstLabel == null) {
                firstLabel = label
            }
            adapte?.addLabel(label)
            // Scrolling to itemCount, one past the last index, brings the newly added label into
            // view.
            requireView().findViewById<myRecyclerView>(R.id.oldLabelList)
                .smoothScrollToPosition(adapte?.itemCount ?: 0);
        } else {
            // A new scan on this panel overwrites the earlier target. Only one new label is kept.
            new_label = label
            requireView().findViewById<TextView>(R.id.txt_new_label).setText(code)
        }
    }

    fun doMerge() {
        val oldLabel: ArrayList<String>? = adapte?.getLabelList()
        // Both the list of old codes and the new label are required before the confirmation dialog
        // appears.
        if (oldLabel == null || oldLabel.size == 0) {
            Toast.makeText(context, "请输入需要被合并的标签", Toast.LENGTH_SHORT).show()
            return;
        }
        val labelCode = this.new_label?.qrCode ?: ""
        if (labelCode == "") {
            Toast.makeText(context, "请输入合并后的新标签", Toast.LENGTH_SHORT).show()
            return;
        }
        AlertConfirm.getInstance(this.context)
            .setData("是否确认合并标签？")
            .setPositiveButton { //发起新窗口等待
                (activity as index).showWait()
                // mergeLabel runs off the main thread. Its result is passed back through
                // runOnUiThread, because the dialog and closeWait touch the UI.
                Thread(Runnable {
                    var info = Label.mergeLabel(labelCode, oldLabel)
                    // A blank return from mergeLabel means success. Any other text is shown to the
                    // user as it is.
                    if (info.isBlank()) info = "合并成功"
                    activity?.runOnUiThread {
                        //等待完成
                        (activity as index).closeWait()
                        //提示
                        AlertConfirm.getInstance(this.context)
                            .setData(info)
                            .setPositiveButton { //返回上一页
                                // The result dialog has only this button, and it leaves the screen
                                // whether the merge succeeded or failed.
                                backFragment(activity)
                            }.show()
                    };
                }).start()
            }
            .setNegativeButton {

            }.show()
    }

    fun delNewLabel() {
        requireView().findViewById<TextView>(R.id.txt_new_label).setText("")
        new_label = null
    }

    fun changeInputPanel(panelID: Int) {
        inputPanel = panelID
        // The literal 1 equals panel_old_id. Any other value, including panel_new_id, takes the
        // new-label branch.
        if (panelID == 1) {//old
            requireView().findViewById<TextView>(R.id.info_new_input)
                .setVisibility(View.GONE);
            requireView().findViewById<TextView>(R.id.info_old_input)
                .setVisibility(View.VISIBLE);
            requireView().findViewById<RelativeLayout>(R.id.panel_old_input_title)
                .setBackground(
                    this.context?.getDrawable(R.drawable.button_bg_3)
                )
            requireView().findViewById<RelativeLayout>(R.id.panel_new_input_title)
                .setBackground(
                    null
                )
        } else {
            requireView().findViewById<TextView>(R.id.info_new_input)
                .setVisibility(View.VISIBLE);
            requireView().findViewById<TextView>(R.id.info_old_input)
                .setVisibility(View.GONE);
            requireView().findViewById<RelativeLayout>(R.id.panel_new_input_title)
                .setBackground(
                    this.context?.getDrawable(R.drawable.button_bg_3)
                )
            requireView().findViewById<RelativeLayout>(R.id.panel_old_input_title)
                .setBackground(
                    null
                )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        /** 当调用 startActivityForResult()时会在这里返回结果  */
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared before the result check, so a cancelled scan also allows the next scan.
        ongoing = false
        //RESULT_OK是-1
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            //解析扫描结果
            val str = data?.getStringExtra("SCAN_RESULT")
            // Setting a long result fires onTextChanged with count equal to its length. If that is
            // more than 6, afterInput already runs from the watcher and clears the field, and the
            // explicit afterInput call below then returns at the blank check.
            requireView().findViewById<EditText>(R.id.txt_input).setText(str ?: "")

            afterInput()
        }
    }
}
