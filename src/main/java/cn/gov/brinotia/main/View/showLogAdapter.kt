/*
 * Shows a read-only history of cached offline operations in a RecyclerView, one row per entry with
 * its creation time, description, info text and a labels line. setData hands the adapter a new
 * list and redraws every row. onBindViewHolder fills a recycled myHolder from the entry at that
 * position and parses the entry's args JSON for label codes. Each code goes through getCodeInfo,
 * which turns it into a "code,wasteName" line.
 */
package cn.gov.brinotia.main.View

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.offlineOperate

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

class showLogAdapter : RecyclerView.Adapter<showLogAdapter.myHolder>() {
    /**
     * Backing list for getItemCount and binding; setData replaces the whole object, it is never
     * merged.
     */
    private var list = ArrayList<offlineOperate.cacheLocal>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): myHolder {
        val vi = LayoutInflater.from(parent.context).inflate(R.layout.showlog_item, parent, false)
        return myHolder(vi)
    }

    override fun onBindViewHolder(holder: myHolder, position: Int) {
        if (position < 0) return
        // A position past the end binds nothing, so the recycled row keeps whatever text it showed
        // before.
        if (list.size > position) {
            val d = list[position]
            // cdt is taken as milliseconds since the epoch, which is what Date(Long) expects.
            val dt = Date(d.cdt)
            // The pattern gives 24-hour local time in the device's default time zone.
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            holder.txt_cdt.text = f.format(dt)
            holder.txt_type.text = d.des
            holder.txt_info.text = d.info

            // Any parse error leaves the labels line empty; the time, type and info fields are
            // already set.
            try {
                // Keys are read in a fixed order, label then replaceLabel then each element of
                // labels, so the lines appear in that order.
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
                            // toString lets numeric array elements be looked up as codes too.
                            l.append(getCodeInfo(labels.get(i).toString()))
                        }
                }
                holder.txt_labels.text = l.toString()
            } catch (ex: Exception) {
                holder.txt_labels.text = ""
            }
        }

    }

    /**
     * Codes that QueryLabel cannot find give an empty string, so they drop out of the labels line;
     * a code "A1" whose label has wasteName "X" gives "A1,X" plus a newline.
     */
    fun getCodeInfo(code: String): String {
        var ret = ""
        val lb = Label.QueryLabel(code)
        if (lb != null) ret = code + "," + lb.wasteName + "\n"
        return ret
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The caller's list becomes the adapter's own list with no copy, so later outside changes show
     * up after the next redraw.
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
        val txt_info: TextView = itemView.findViewById(R.id.txt_info)
    }
}
