/*
 * Shows the locally stored offline records in a list, with buttons to upload all or delete all of
 * them, and reloads the list after either action. onActivityCreated wires the buttons, sets up the
 * recycler view with its adapter, does the first load and then calls closeWait on the host index
 * activity. loadData always replaces the adapter's data with the full result of
 * offlineOperate.getAll.
 */
package cn.gov.brinotia.main.View

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.model.offlineOperate
import cn.gov.brinotia.main.tools.alertBackFragment
import cn.gov.brinotia.main.tools.myRecyclerView

/**
 * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [showOffline.newInstance] factory method to
 * create an instance of this fragment.
 */
class showOffline : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_show_offline, container, false)
    }

    /**
     * Null until onActivityCreated creates it, so loadData does nothing before that.
     */
    private var adapte: showOfflineAdapter?=null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            alertBackFragment(context, activity)
        }
        requireView().findViewById<TextView>(R.id.btn_syncAll).setOnClickListener {
            // The upload runs off the main thread, and the toast and reload are posted back to the
            // UI thread. If the fragment has lost its activity by then, both are skipped.
            Thread {
                offlineOperate.upOfflineData()
                activity?.runOnUiThread {
                    Toast.makeText(context, "上传完成", Toast.LENGTH_LONG).show()
                    loadData()
                }
            }.start()
        }
        requireView().findViewById<TextView>(R.id.btn_delAll).setOnClickListener {
            // Runs on the UI thread, and the message it returns is shown to the user as is.
            val msg=offlineOperate.cancelAll()
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            loadData()
        }

        adapte = showOfflineAdapter(this)
        val manager = LinearLayoutManager(requireContext())
        requireView().findViewById<myRecyclerView>(R.id.recycle_cacheList).layoutManager = manager
        // Load-more is turned off because getAll returns every record at once.
        requireView().findViewById<myRecyclerView>(R.id.recycle_cacheList).setEnableLoadMore(false)
        requireView().findViewById<myRecyclerView>(R.id.recycle_cacheList).adapter = adapte
        loadData()
        (activity as index).closeWait()
    }

    fun loadData() {
        adapte?.setData(offlineOperate.getAll())
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment showOffline.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            showOffline().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
