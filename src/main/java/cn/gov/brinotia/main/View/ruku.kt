/*
 * Drives an inbound-entry screen: label codes arrive by typing, pasting or the zxing
 * CaptureActivity scanner. afterInput appends a code to the LabelListView adapter only after it
 * passes three checks: it is not already in the list, Label.QueryLabel_Local finds it, and
 * Label.checkLabel_ruku returns nothing. The choices for txt_ck load into ckData on a background
 * thread, and selectCK opens on its own once they are ready. doSubmit sends the chosen txt_ck
 * value, the current date and the adapter's labels to repository.inRepository off the UI thread,
 * shows the reply and then leaves the fragment.
 */
package cn.gov.brinotia.main.View

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.dropDownData
import cn.gov.brinotia.main.model.dropDownDataList
import cn.gov.brinotia.main.model.repository
import cn.gov.brinotia.main.model.spinnerDataItem
import cn.gov.brinotia.main.model.transfer
import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.AlertConfirm
import cn.gov.brinotia.main.tools.AlertDialog
import cn.gov.brinotia.main.tools.alertBackFragment
import cn.gov.brinotia.main.tools.backFragment
import cn.gov.brinotia.main.tools.getCurrentDate
import cn.gov.brinotia.main.tools.showError

import com.king.zxing.CaptureActivity

import kotlinx.android.synthetic.main.fragment_ruku.*

class ruku : Fragment() {
    // Set by showScan and cleared in onActivityResult whatever the result, so only one scanner
    // launch is pending at a time and a cancelled scan still lets the next tap open it.
    var ongoing = false

    var transData: dropDownDataList? = null
    var transList: ArrayList<transfer.transferItem>? = null

    // Holds the labels entered so far; its item count feeds txt_count and its list is what
    // doSubmit sends.
    var adapte: LabelListView? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ruku, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        btn_back.setOnClickListener {
            alertBackFragment(context, activity)
        }
        sel_ck.setOnClickListener {
            selectCK()
        }
        btn_cancel.setOnClickListener {
            // Confirming clears the adapter and resets txt_count to its prefix with no number.
            AlertConfirm.getInstance(context).setData("是否确认取消？界面数据将清空！")
                .setPositiveButton {
                    adapte?.clearAll()
                    txt_count.text = "当前已输入数量："
                }
                .setNegativeButton {}
                .show()
        }
        btn_subject.setOnClickListener {
            doSubmit()
        }

        adapte = LabelListView(this)
        val manager = LinearLayoutManager(context!!)
        recycle_LabelList.layoutManager = manager
        recycle_LabelList.setEnableLoadMore(false)
        recycle_LabelList.adapter = adapte
        // The first argument is the count left after removal, shown the same way afterInput shows
        // it.
        adapte?.setOnItemDelete { c, _ ->
            txt_count.text = "当前已输入数量：$c"
        }

        // Returns true for every action, so the editor's default handling is always consumed; only
        // IME_ACTION_DONE processes the text and hides the keyboard.
        txt_input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                afterInput()
                val m: InputMethodManager =
                    activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val binder: IBinder? = activity?.window?.decorView?.windowToken
                m.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS)//隐藏键盘
            }
            true
        }

        txt_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // count is the number of characters inserted by this single change, so typing by
                // hand (count 1) never triggers it, while a 12-character code set in one go does;
                // the setText("") inside afterInput reports count 0 and does not re-enter.
                if (count > 6) {
                    afterInput()
                }
            }
        })


        // ckData stays null until this thread finishes, so tapping sel_ck earlier hands null to
        // the dialog.
        Thread(Runnable {
            ckData = dropDownData.getCKData(myApp.enterpriseID)
            activity?.runOnUiThread {
                selectCK()
            }
        }).start()

        transList = transfer.getTransList_local()
        transData = dropDownData.getTrans(transList)


        btn_scan.setOnClickListener {
            showScan()
        }
        btn_scanFAB.show()
        btn_scanFAB.setOnClickListener {
            showScan()
        }

        (activity as index).closeWait()
        txt_input.requestFocus()
    }

    var ckData: dropDownDataList? = null
    fun showScan() {
        if (ongoing)
            return
        ongoing = true
        val intent = Intent(requireContext(), CaptureActivity::class.java)
        startActivityForResult(intent, 1)
    }

    // Checks run in order, first a non-blank txt_ck and then a non-empty label list; a failure
    // shows a toast and stops before any dialog.
    fun doSubmit() {
        val applyNumber = ""
        val ck = txt_ck.text.toString()
        if (ck.isBlank()) {
            Toast.makeText(context, "请先选择仓库", Toast.LENGTH_SHORT).show()
            return
        }
        val labelList = adapte?.getLabelList()
        if (labelList == null || labelList.isEmpty()) {
            Toast.makeText(context, "请先刷入条码", Toast.LENGTH_SHORT).show()
            return
        }
        // Taken when the submit button is pressed, not when the confirmation is accepted.
        val operDate = getCurrentDate()
        AlertConfirm.getInstance(context).setData("是否确认提交？")
            .setPositiveButton {
                (activity as index).showWait()
                Thread(Runnable {
                    var info = repository.inRepository(
                        applyNumber,
                        ck,
                        operDate,
                        labelList
                    )
                    // A blank reply counts as success and gets a fixed message; any other reply is
                    // shown as is, and either way its button leaves the fragment.
                    if (info.isBlank())
                        info = "入库成功"
                    activity?.runOnUiThread {
                        (activity as index).closeWait()
                        AlertConfirm.getInstance(context).setData(info)
                            .setPositiveButton {
                                backFragment(activity)
                            }
                            .show()
                    }
                }).start()
            }
            .setNegativeButton {}
            .show()

    }

    // The field is cleared before any check, so a rejected code is dropped rather than left for
    // editing; the duplicate check runs first, so a repeated code scrolls to its existing row
    // without a lookup.
    fun afterInput() {
        val input = txt_input.text.toString()
        val label = input.trim()
        txt_input.setText("")
        val r = adapte?.checkDuplication(label) ?: 0
        if (r > -1) {//已经存在输入列表中
            showError(requireContext(), "重复扫描")
            recycle_LabelList.smoothScrollToPosition(r)
            return
        }
        val inputLabel = Label.QueryLabel_Local(label)
        if (inputLabel == null) {
            showError(requireContext(), "无此条码")
            return
        }

        val check = Label.checkLabel_ruku(label)
        if (!check.isBlank()) {
            showError(requireContext(), check)
            return
        }

        adapte?.addLabel(inputLabel)
        val c = adapte?.getItemCount() ?: 0
        txt_count.text = "当前已输入数量：$c"
        recycle_LabelList.smoothScrollToPosition(c)


    }


    // On confirm, txt_ck shows what spinnerDataItem.selectList returns for the current ckData
    // list; cancel leaves it unchanged.
    fun selectCK() {
        AlertDialog.getInstance(context).setData(ckData)
            .setPositiveButton("") {
                txt_ck.text = spinnerDataItem.selectList(ckData?.list)
            }
            .setNegativeButton("取消") {

            }
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ongoing = false
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // Setting the text fires the watcher with count equal to the code's length, so an
                // 8-character result is handled there and a 5-character one by the call below.
                val d = data?.getStringExtra("SCAN_RESULT")
                txt_input.setText(d ?: "")
                // A code of more than six characters was already handled by the text watcher.
                if ((d ?: "").length <= 6) afterInput()
            }
        }
    }
}
