/*
 * Collects label barcodes, typed or scanned, into a list, checks each one, and submits the whole
 * list to undo a stock-out on a background thread. Input arrives through the IME Done action, a
 * text change inserting more than six characters, or the scanner activity's result, and every path
 * ends in afterInput. afterInput clears the field and then accepts a code only if it is not
 * already listed, exists locally, passes Label.checkLabel_cancelChuku and has the same wasteName
 * as firstLabel. Submitting sends the adapter's current list to repository.cancelCuku and then
 * returns to the previous fragment.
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
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.repository
import cn.gov.brinotia.main.tools.AlertConfirm
import cn.gov.brinotia.main.tools.MovableFloatingActionButton
import cn.gov.brinotia.main.tools.alertBackFragment
import cn.gov.brinotia.main.tools.backFragment
import cn.gov.brinotia.main.tools.myRecyclerView
import cn.gov.brinotia.main.tools.showError

import com.king.zxing.CaptureActivity

/**
 * Its views are wired in onActivityCreated, so the adapter and listeners exist only after that
 * callback has run.
 */
class cancelChuKu : Fragment() {

    /**
     * The category reference: the first accepted label sets it, cancel clears it, and the
     * adapter's delete callback overwrites it.
     */
    var firstLabel: Label.label? = null
    /**
     * Set while the scanner activity is open so that the two scan buttons cannot launch it twice;
     * onActivityResult clears it for every result.
     */
    var ongoing = false

    var adapte: LabelListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cancel_chu_ku, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.run {
            findViewById<ImageView>(R.id.btn_back).setOnClickListener {
                alertBackFragment(this@cancelChuKu.context, activity)
            }
            // Only IME_ACTION_DONE triggers input handling and hides the keyboard.
            findViewById<EditText>(R.id.txt_input).setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    afterInput()
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(activity?.window?.decorView?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
                // The listener returns true for every action, so the field's default editor-action
                // behaviour never runs.
                true
            }
            findViewById<EditText>(R.id.txt_input).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // count is the number of characters inserted by one change, so ordinary typing
                    // never exceeds six, but pasted or injected text does. The afterInput call's
                    // own setText("") reports count 0 and does not trigger it again.
                    if (count > 6) {
                        afterInput()
                    }
                }

            })
            findViewById<TextView>(R.id.btn_subject).setOnClickListener {
                // The list is read when the button is tapped, and that snapshot is what gets
                // submitted.
                val labels = adapte?.getLabelList()
                if (labels == null || labels.size == 0) {
                    Toast.makeText(this@cancelChuKu.context, "请先输入条码", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                AlertConfirm.getInstance(this@cancelChuKu.context)
                        .setData("是否确认提交？")
                        .setPositiveButton {
                            (activity as index).showWait()
                            // The repository call runs off the main thread, and the dialog and
                            // navigation calls go back through runOnUiThread.
                            Thread {
                                var info = repository.cancelCuku(labels)
                                // A blank reply from the repository counts as success and is shown
                                // as the success message.
                                if (info.isBlank()) info = "操作成功！"
                                activity?.runOnUiThread {
                                    (activity as index).closeWait()
                                    AlertConfirm.getInstance(this@cancelChuKu.context)
                                            .setData(info)
                                            .setPositiveButton {
                                                backFragment(activity)
                                            }
                                            .show()
                                }
                            }.start()
                        }
                        .setNegativeButton { }
                        .show()
            }
            // The adapter takes this fragment in its constructor and is created before any input
            // can reach afterInput.
            adapte = LabelListView(this@cancelChuKu)
            findViewById<myRecyclerView>(R.id.recycle_LabelList).layoutManager = LinearLayoutManager(requireContext())
            findViewById<myRecyclerView>(R.id.recycle_LabelList).setEnableLoadMore(false)
            findViewById<myRecyclerView>(R.id.recycle_LabelList).adapter = adapte
            // The callback passes the new item count and a label, and the count text and
            // firstLabel are both updated from them.
            adapte?.setOnItemDelete { count, label ->
                findViewById<TextView>(R.id.txt_count).text = "当前已输入数量：$count"
                firstLabel = label
            }
            findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
                AlertConfirm.getInstance(this@cancelChuKu.context)
                        .setData("是否确认取消？界面数据将清空！")
                        .setPositiveButton {
                            // Clearing firstLabel together with the list lets the next code start
                            // a new waste category.
                            firstLabel = null
                            findViewById<TextView>(R.id.txt_count).text = "当前已输入数量：："
                            adapte?.clearAll()
                        }
                        .setNegativeButton { }
                        .show()
            }
            findViewById<ImageView>(R.id.btn_scan).setOnClickListener {
                showScan()
            }
            findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB).show()
            findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB).setOnClickListener {
                showScan()
            }
        }
        (activity as index).closeWait()
        // Focus on the input field lets typed or wedge-scanned text go straight to the watcher.
        view?.findViewById<EditText>(R.id.txt_input)?.requestFocus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ongoing = false
        // Request code 1 matches the one used in showScan, and any cancelled or other result stops
        // here after the flag is reset.
        if (resultCode != Activity.RESULT_OK || requestCode != 1) {
            return
        }
        // A missing extra or missing data gives an empty code, which then goes through afterInput
        // like any other input.
        val code = data?.getStringExtra("SCAN_RESULT") ?: ""
        view?.findViewById<EditText>(R.id.txt_input)?.setText(code)
        // A code of more than six characters was already handled by the text watcher.
        if (code.length <= 6) afterInput()
    }

    fun showScan() {
        if (ongoing)
            return
        ongoing = true
        val intent = Intent(requireContext(), CaptureActivity::class.java)
        startActivityForResult(intent, 1)
    }

    fun afterInput() {
        // The field is read and cleared first, so a rejected code leaves the field empty too.
        val label = view?.findViewById<EditText>(R.id.txt_input)?.text.toString().trim()
        view?.findViewById<EditText>(R.id.txt_input)?.setText("")

        // A result of -1 means the label is new. Any other value is used as the list position to
        // scroll to. When the adapter is null, the 0 fallback takes the duplicate branch.
        val r = adapte?.checkDuplication(label) ?: 0
        if (r > -1) {
            showError(requireContext(), "重复扫描")
            view?.findViewById<myRecyclerView>(R.id.recycle_LabelList)?.smoothScrollToPosition(r)
            return
        }
        // A null result from the local lookup means the code is not in the local label data.
        val inputLabel = Label.QueryLabel_Local(label)
        if (inputLabel == null) {
            showError(requireContext(), "无此条码")
            return
        }
        // A non-blank string is an error message, which is shown as it is.
        val check = Label.checkLabel_cancelChuku(label)
        if (check.isNotBlank()) {
            showError(requireContext(), check)
            return
        }
        // The wasteName values are compared with null treated as empty, so a null name and an
        // empty name count as the same category.
        if (firstLabel == null) {
            firstLabel = inputLabel
        } else if ((firstLabel?.wasteName ?: "") != (inputLabel.wasteName ?: "")) {
            showError(requireContext(), "危废类别不一致")
            return
        }
        adapte?.addLabel(inputLabel)
        val c = adapte?.itemCount ?: 0
        view?.findViewById<TextView>(R.id.txt_count)?.text = "当前已输入数量：$c"
        // The item count is one past the last index, so this scroll brings the newly added label
        // into view.
        view?.findViewById<myRecyclerView>(R.id.recycle_LabelList)?.smoothScrollToPosition(c)
    }

}
