/*
 * Shows operation logs: onActivityCreated wires the back button, attaches a showLogAdapter to
 * recycle_log, fills it from offlineOperate.getLogs() and then closes the host's wait indicator,
 * which needs the host to be an index activity for the cast.
 */
package cn.gov.brinotia.main.View

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.model.offlineOperate
import cn.gov.brinotia.main.tools.alertBackFragment

import kotlinx.android.synthetic.main.fragment_show_log.*

class showLog : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_show_log, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        btn_back.setOnClickListener {
            alertBackFragment(context, activity)
        }

        adapte = showLogAdapter()

        val manager = LinearLayoutManager(context!!)
        recycle_log.layoutManager = manager
        recycle_log.setEnableLoadMore(false)
        recycle_log.adapter = adapte

        // Must follow the adapter assignment above; with adapte still null, the safe call would
        // skip setData and the list would stay empty.
        loadData()
        (activity as index).closeWait()
    }


    private var adapte: showLogAdapter? = null
    fun loadData(){
        // Loads every synced operation with its result at once, on the UI thread.
        val list = offlineOperate.getLogs()
        adapte?.setData(list)
    }
}
