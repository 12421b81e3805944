/*
 * Shows a pick list for a dropDownDataList: an EditText filter above a RecyclerView run by
 * AlertDialogAdapter, in single or multi select according to the data's mutilSel flag. Every
 * callback receives the same data object passed to setData, so callers read the ticks from it.
 * show() reads the setters' values once, so they must be set before it is called.
 */
package cn.gov.brinotia.main.tools

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.gov.brinotia.main.model.dropDownDataList

/**
 * 选择对话框：标题、筛选框、单选或多选列表，选择结果留在各项的checked中
 */
class AlertDialog(private val context: Context?) {
    private var data: dropDownDataList? = null
    private var positiveText = ""
    private var negativeText = ""
    private var onPositive: ((dropDownDataList?) -> Unit)? = null
    private var onNegative: ((dropDownDataList?) -> Unit)? = null
    private var afterClose: ((dropDownDataList?) -> Unit)? = null

    fun setData(d: dropDownDataList?): AlertDialog {
        data = d
        return this
    }

    fun setPositiveButton(text: String, callback: (dropDownDataList?) -> Unit): AlertDialog {
        positiveText = text
        onPositive = callback
        return this
    }

    fun setNegativeButton(text: String, callback: (dropDownDataList?) -> Unit): AlertDialog {
        negativeText = text
        onNegative = callback
        return this
    }

    fun setAfterClose(callback: (dropDownDataList?) -> Unit): AlertDialog {
        afterClose = callback
        return this
    }

    fun show() {
        val adapter = AlertDialogAdapter()
        // When data is null, the dialog falls back to single select over an empty list.
        adapter.isMultiSelect = data?.mutilSel ?: false
        adapter.setData(data?.list ?: ArrayList())
        val filter = EditText(context)
        filter.hint = "筛选"
        filter.addTextChangedListener(object : TextWatcher {
            // The adapter is refiltered after every edit with the whole current text, so clearing
            // the box passes an empty string.
            override fun afterTextChanged(s: Editable?) { adapter.filter(s.toString()) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // show() needs a non-null context, and a null one throws here.
        val listView = RecyclerView(context!!)
        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = adapter
        val panel = LinearLayout(context)
        panel.orientation = LinearLayout.VERTICAL
        panel.addView(filter)
        panel.addView(listView)
        // Blank button texts get defaults, so setPositiveButton("") yields 确定. The dialog stays
        // cancelable, and a back-key cancel goes through the cancel listener, which also reverts
        // the ticks. Every close, whatever its cause, fires afterClose.
        current = android.app.AlertDialog.Builder(context)
            .setTitle(data?.title)
            .setView(panel)
            .setPositiveButton(positiveText.ifBlank { "确定" }) { _, _ -> onPositive?.invoke(data) }
            // 取消时恢复打开前的选择
            .setNegativeButton(negativeText.ifBlank { "取消" }) { _, _ ->
                adapter.getrawData()
                // This runs after getrawData(), so the callback sees the data as that call leaves
                // it.
                onNegative?.invoke(data)
            }
            .setOnCancelListener { adapter.getrawData() }
            .setOnDismissListener { afterClose?.invoke(data) }
            .show()
    }

    companion object {
        private var current: android.app.AlertDialog? = null

        fun getInstance(context: Context?): AlertDialog {
            return AlertDialog(context)
        }

        fun close() {
            current?.dismiss()
            current = null
        }
    }
}
