/*
 * Runs a one-time initial data sync on a background thread and reports progress in a text log. The
 * steps run in a fixed order: warehouses, transfer requests, outward plans, then labels. Each
 * later step runs only if every earlier one succeeded, because isSuccess is carried forward. Every
 * step appends to the shared info string and pushes the whole text to the screen through showInfo.
 * On full success the code marks config 'init' as done, hides the progress bar, waits five seconds
 * and swaps in the login fragment; on failure or an exception it hides the bar and leaves a retry
 * message.
 */
package cn.gov.brinotia.main.View

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.outwardPlan
import cn.gov.brinotia.main.model.repository
import cn.gov.brinotia.main.model.transfer
import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.replaceFragment

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * A simple [Fragment] subclass.
 */
class syncdata : Fragment() {

    /**
     * Guards onActivityCreated so the sync thread starts at most once per instance; it is cleared
     * before the thread starts.
     */
    var canRun = true
    /**
     * Accumulated log text; each step appends lines and the whole string is redisplayed, so
     * earlier messages stay visible.
     */
    var info:String="同步仓库数据\n"


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_syncdata, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (canRun) {
            canRun = false
            var isSuccess = false
            var result: String? = null
            // Start time passed to both the transfer and outward plan caches.
            var dateTime = "1900-01-01 01:00:00"
            // Set before the first sync call and reset to empty on both exit paths, at the end of
            // the sequence and in the catch block.
            myApp.token = "YOUR_SYNC_TOKEN"
            view!!.findViewById<TextView>(R.id.txt_log).text = info
            Thread(Runnable {
                try {
                    isSuccess = repository.cacheCK()
                    result = if (isSuccess) "成功" else "失败"
                    info += ("同步仓库$result\n\n")
                    showInfo(info)
                    // Each guarded block reads isSuccess from the step before, so one failure
                    // skips every later step and falls through to the failure branch.
                    if (isSuccess) {
                        info += ("同步转移申请单\n")
                        showInfo(info)
                        isSuccess = transfer.cacheTransfer(dateTime)
                        result = if (isSuccess) "成功" else "失败"
                        info += ("同步转移申请单$result\n\n")
                        showInfo(info)
                    }
                    if (isSuccess) {
                        info += ("同步外运计划\n")
                        showInfo(info)
                        isSuccess = outwardPlan.cacheOutwardPlan(dateTime)
                        result = if (isSuccess) "成功" else "失败"
                        info += ("同步外运计划$result\n\n")
                        showInfo(info)
                    }
                    if (isSuccess) {
                        info += ("同步标签数据\n")
                        showInfo(info)
                        // labels starting from two years ago
                        val sdf = SimpleDateFormat("yyyy-MM-dd 00:00:00")
                        var c = Calendar.getInstance()
                        // Moves the calendar back two years, so strat is today's date two years
                        // earlier, with the time fixed at midnight by the format pattern.
                        c.add(Calendar.YEAR, -2)
                        val strat = sdf.format(c.time)
                        isSuccess = Label.cacheLabel(strat)
                        result = if (isSuccess) "成功" else "失败"
                        info += ("同步标签数据$result\n\n")
                        showInfo(info)
                    }
                    // Runs whether or not the sync succeeded, before the success check.
                    val sql = "insert into config(name,value) values('showID','N')"
                    myApp.db().execSQL(sql)
                    myApp.token = ""
                    if (isSuccess) {
                        info += ("更新设置\n\n")
                        showInfo(info)
                        // Sets the 'init' flag in config to 'yes' to record that initialisation
                        // finished.
                        var sqlinsert = "update config set value='yes' where name='init'"
                        myApp.db().execSQL(sqlinsert)
                        info += ("初始化结束\n")
                        showInfo(info)
                        // The view lookup is posted through runOnUiThread because this code runs
                        // on the worker thread.
                        this.activity?.runOnUiThread { view!!.findViewById<ProgressBar>(R.id.progressBarNormal2).visibility = View.GONE }
                        // Blocks only the worker thread, keeping the final log on screen for five
                        // seconds before login replaces this fragment.
                        Thread.sleep(5000)
                        val f = login()
                        replaceFragment(this.activity, f)
                    } else {
                        info += ("初始化失败！\n请确认网络连接正常后再次启动程序\n")
                        showInfo(info)
                        this.activity?.runOnUiThread { view!!.findViewById<ProgressBar>(R.id.progressBarNormal2).visibility = View.GONE }
                    }
                } catch (e: Exception) {
                    // Any exception from a step lands here and ends with the same failure message
                    // as the else branch.
                    isSuccess = false
                    myApp.token = ""
                    info += ("初始化失败！\n请确认网络连接正常后再次启动程序\n")
                    showInfo(info)
                    this.activity?.runOnUiThread { view!!.findViewById<ProgressBar>(R.id.progressBarNormal2).visibility = View.GONE }
                }


            }).start()
        }
        }
    /**
     * Callable from the worker thread because it posts the text update to the UI thread; if
     * activity is null, nothing is shown.
     */
    fun showInfo(info:String)
    {
        this.activity?.runOnUiThread {
            view!!.findViewById<TextView>(R.id.txt_log).text = info

        }
    }
    }
