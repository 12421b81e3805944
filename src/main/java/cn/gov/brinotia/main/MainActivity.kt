/*
 * Times SQLite work on a cards table from four buttons: inserting 100000 rows, counting rows,
 * looking up three single ids and deleting every row. Each click handler reads System.nanoTime
 * before and after its statements, logs both stamps and logs the difference in whole milliseconds.
 * Every message goes through showLog, which appends to a shared buffer and counter and then
 * redraws the full log text. All of this runs inside the click handlers, and each insert is its
 * own execSQL call.
 */
package cn.gov.brinotia.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * The whole log history. It only grows, so each showLog call puts every earlier entry back
     * into the view.
     */
    private var log = StringBuilder("日志记录：\n")
    /**
     * Number of the next log entry. It starts at 1 and goes up after each append.
     */
    private var count = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //按钮赋值，插入十万条记录
        val add10W = findViewById<Button>(R.id.btn_Add10W)
        add10W.setOnClickListener(View.OnClickListener {

            //开始时间
            var begin_ = System.nanoTime()
            showLog("执行插入记录-" + begin_)

            //插入十万条数据
            for (i in 0..99999) {
                // Ids are written as quoted text from '100000' to '199999', and values run from 0
                // to 99999. For example, i = 5 inserts id '100005' with value 5.
                myApp.db().execSQL("insert into cards(id,value) values('${i + 100000}',${i})")
            }

            //结束时间
            var end_ = System.nanoTime()
            showLog("插入记录结束-" + end_)
            //总耗时
            var costTime = (end_ - begin_) / 1000000
            showLog("共耗时" + costTime + " 毫秒")
        })


        //按钮赋值，统计记录总数
        val query1 = findViewById<Button>(R.id.btn_query1)
        query1.setOnClickListener(View.OnClickListener {

            //开始时间
            var begin_ = System.nanoTime()
            showLog("执行统计总数-" + begin_)

            val cursor = myApp.db().rawQuery("select count(0) from cards", null)
            var ver = 0
            // ver stays 0 unless the cursor is on a row.
            cursor.moveToFirst()
            if (!cursor.isAfterLast) {
                ver = cursor.getInt(0)
            }
            cursor.close()

            //结束时间
            var end_ = System.nanoTime()
            showLog("统计总数结束,共计 " + ver + " 条记录-" + end_)
            //总耗时
            var costTime = (end_ - begin_) / 1000000
            showLog("共耗时" + costTime + " 毫秒")
        })


        //按钮赋值，查询最小值、最大值和中间值
        val query2 = findViewById<Button>(R.id.btn_query2)
        query2.setOnClickListener(View.OnClickListener {
            //开始时间
            var begin_ = System.nanoTime()
            showLog("执行查询最小值-" + begin_)

            // The ids match the lowest, highest and middle ids that the insert button writes. All
            // three cursors are closed only after the last timing.
            val curminu = myApp.db().rawQuery("select * from cards where id='100000'", null)

            //结束时间
            var end_ = System.nanoTime()
            showLog("查询最小值结束-" + end_)
            //总耗时
            var costTime = (end_ - begin_) / 1000000
            showLog("共耗时" + costTime + " 毫秒")

            //开始时间2
            var begin_2 = end_
            showLog("执行查询最大值-" + begin_2)

            val curmax = myApp.db().rawQuery("select * from cards where id='199999'", null)

            //结束时间2
            var end_2 = System.nanoTime()
            showLog("执行查询最大值-" + end_2)
            //总耗时2
            var costTime2 = (end_2 - begin_2) / 1000000
            showLog("共耗时" + costTime2 + " 毫秒")

            //开始时间3
            var begin_3 = end_2
            showLog("执行查询中间值-" + begin_3)

            val curmid = myApp.db().rawQuery("select * from cards where id='150000'", null)

            //结束时间3
            var end_3 = System.nanoTime()
            showLog("执行查询中间值-" + end_3)
            //总耗时3
            var costTime3 = (end_3 - begin_3) / 1000000
            showLog("共耗时" + costTime3 + " 毫秒")
            curminu.close()
            curmax.close()
            curmid.close()
        })

        //按钮赋值，清空表
        val query3 = findViewById<Button>(R.id.btn_query3)
        query3.setOnClickListener(View.OnClickListener {
            //开始时间
            var begin_ = System.nanoTime()
            showLog("执行清空记录-" + begin_)

            myApp.db().execSQL("delete from cards")

            //结束时间
            var end_ = System.nanoTime()
            showLog("清空记录结束-" + end_)
            //总耗时
            var costTime = (end_ - begin_) / 1000000
            showLog("共耗时" + costTime + " 毫秒")
        })
    }


    private fun addNew(){

    }

    //定制显示日志方法
    fun showLog(newlog: String) {
        // Each entry is prefixed with its number and a colon. For example, the third call writes
        // "3:" before the message.
        log.append("" + count + ":" + newlog)
        log.appendLine()
        // The view is looked up again on every call, and its text is replaced with the whole
        // buffer.
        val textShow = findViewById<TextView>(R.id.txt_log)
        textShow.text = log.toString()
        count++
    }
}
