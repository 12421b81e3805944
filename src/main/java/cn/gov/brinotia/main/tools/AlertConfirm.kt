/*
 * Builds a modal prompt from a message and optional callbacks set through chained setters, then
 * shows it. show() reads those fields when it runs, so the setters must come first. The shown
 * dialog is kept in a companion field shared by all instances, so close() can dismiss it from any
 * caller.
 */
package cn.gov.brinotia.main.tools

import android.content.Context

import cn.gov.brinotia.main.R

/**
 * 确认对话框；未设置取消回调时只显示确定按钮（用于结果提示）
 */
class AlertConfirm(private val context: Context?) {
    private var message = ""
    private var onPositive: (() -> Unit)? = null
    private var onNegative: (() -> Unit)? = null

    fun setData(msg: String): AlertConfirm {
        message = msg
        return this
    }

    fun setPositiveButton(callback: () -> Unit): AlertConfirm {
        onPositive = callback
        return this
    }

    fun setNegativeButton(callback: () -> Unit): AlertConfirm {
        onNegative = callback
        return this
    }

    fun show() {
        val builder = android.app.AlertDialog.Builder(context)
            .setTitle("提示")
            .setIcon(R.drawable.icon_info_fore)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("确定") { _, _ -> onPositive?.invoke() }
        if (onNegative != null) {
            builder.setNegativeButton("取消") { _, _ -> onNegative?.invoke() }
        }
        // Overwrites the previous reference without dismissing that dialog, so close() reaches
        // only the most recent one.
        current = builder.show()
    }

    companion object {
        private var current: android.app.AlertDialog? = null

        fun getInstance(context: Context?): AlertConfirm {
            return AlertConfirm(context)
        }

        fun close() {
            current?.dismiss()
            current = null
        }
    }
}
