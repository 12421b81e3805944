/*
 * Lists pending offline operations, each with a sync and a delete button, and binds time,
 * description and labels the same way as the log list. The showOffline owner passed in supplies
 * the activity and context used for UI-thread callbacks and toasts. Sync runs
 * offlineOperate.syncOne on a worker thread, then reloads the whole list from
 * offlineOperate.getAll. Delete calls cancelOne on the click thread and removes only that entry
 * from the list. setData replaces the list at any time.
 */
package cn.gov.brinotia.main.View

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.offlineOperate

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

class showOfflineAdapter(mActive:showOffline) : RecyclerView.Adapter<showOfflineAdapter.myHolder>() {
    private var list = ArrayList<offlineOperate.cacheLocal>()
    /**
     * Kept only to reach the owner's activity and context from click handlers.
     */
    private val _active=mActive;
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): myHolder {
        val vi = LayoutInflater.from(parent.context).inflate(R.layout.offline_item, parent, false)
        return myHolder(vi)
    }

    override fun onBindViewHolder(holder: myHolder, position: Int) {
        if (position < 0) return
        if (list.size > position) {
            val d = list[position]
            val dt = Date(d.cdt)
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            holder.txt_cdt.text = f.format(dt)
            holder.txt_type.text = d.des

            // Any parse error leaves the labels line empty; time and type are already set.
            try {
                val obj = JSONObject(d.args)
                val l = StringBuilder()
                if (obj.has("label")) {
                    val label = obj.getString("label")
                    l.append(getCodeInfo(label))
                }
                if (obj.has("replaceLabel")) {
                    val label = obj.getString("replaceLabel")
                    l.append(getCodeInfo(label))
                }
                if (obj.has("labels")) {
                    val labels = obj.getJSONArray("labels")
                    val cnt = labels.length()
                    if (cnt > 0)
                        for (i in 0 until cnt) {
                            l.append(getCodeInfo(labels.get(i).toString()))
                        }
                }
                holder.txt_labels.text = l.toString()
            } catch (ex: Exception) {
                holder.txt_labels.text = ""
            }


            // d is captured at bind time, so the click acts on that entry's ID. After syncOne the
            // whole list is replaced from getAll on the UI thread, and the view is refreshed.
            holder.btn_sync.setOnClickListener {
                // syncOne runs off the click thread. The list swap, toast and notify are posted
                // back through runOnUiThread, so the adapter changes only on the main thread.
                Thread {
                    val msg=offlineOperate.syncOne(d.ID)
                    // If activity is null by the time syncOne returns, the refresh and toast are
                    // skipped, but the sync itself has already run.
                    _active.activity?.runOnUiThread {
                        list.clear()
                        list =  offlineOperate.getAll()
                        Toast.makeText(_active.context, msg, Toast.LENGTH_LONG).show()
                        notifyDataSetChanged()
                    }

                }.start()

            }
            holder.btn_delete.setOnClickListener {
                // Unlike sync, cancelOne runs directly in the click handler.
                val msg=offlineOperate.cancelOne(d.ID)
                Toast.makeText(_active.context, msg, Toast.LENGTH_LONG).show()
                // The row is removed locally whatever message cancelOne returned; there is no
                // reload from getAll here.
                list.remove(d);
                notifyDataSetChanged()
            }
        }
    }
    /**
     * Builds one line per known code, as in the log list.
     */
    fun getCodeInfo(code: String): String {
        var ret = ""
        val lb = Label.QueryLabel(code)
        if (lb != null) ret = code + "," + lb.wasteName+"\n"
        return ret
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The passed list becomes the adapter's list, so a later sync replaces it with a fresh getAll
     * result.
     */
    fun setData(li: ArrayList<offlineOperate.cacheLocal>) {
        list.clear()
        list = li
        notifyDataSetChanged()
    }

    class myHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txt_cdt: TextView = itemView.findViewById(R.id.txt_cdt)
        val txt_type: TextView = itemView.findViewById(R.id.txt_type)
        val txt_labels: TextView = itemView.findViewById(R.id.txt_labels)
        /**
         * The buttons are plain TextViews; they act only through the listeners set in
         * onBindViewHolder.
         */
        val btn_sync: TextView = itemView.findViewById(R.id.btn_sync)
        val btn_delete: TextView = itemView.findViewById(R.id.btn_delete)
    }
}
