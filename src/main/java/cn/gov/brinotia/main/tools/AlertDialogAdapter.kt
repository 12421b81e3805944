/*
 * Shows spinnerDataItem rows in a RecyclerView as checkboxes for single or multi choice, with a
 * text filter. setData keeps the caller's list as raw, shows those same objects in list, and saves
 * detached copies in rootData. Clicks and filter write checked flags onto the shared objects, and
 * getrawData puts the copies back into raw.
 */
package cn.gov.brinotia.main.tools

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.model.spinnerDataItem

class AlertDialogAdapter : RecyclerView.Adapter<AlertDialogAdapter.myHolder>() {
    /**
     * Rows shown now; holds the very objects in raw, so checks made here change raw too.
     */
    var list: ArrayList<spinnerDataItem> = ArrayList()
    /**
     * Copies from setData with null text turned into empty strings; getrawData restores raw from
     * them.
     */
    var rootData: ArrayList<spinnerDataItem> = ArrayList()
    /**
     * The caller's own list from setData, not a copy.
     */
    var raw: ArrayList<spinnerDataItem> = ArrayList()

    var isMultiSelect=false

    class myHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val btn_check: CheckBox
        val field2: TextView
        val field3: TextView
        val allLine: LinearLayout

        init {
            btn_check = itemView.findViewById(R.id.btn_check)
            field2 = itemView.findViewById(R.id.field2)
            field3 = itemView.findViewById(R.id.field3)
            allLine = itemView.findViewById(R.id.allLine)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): myHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.view_alertdialog_item, parent, false)
        return myHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: myHolder, position: Int) {
        if (position < 0) return
        val item = list[position]
        holder.btn_check.isChecked = item.checked
        holder.btn_check.text = item.toString()
        // Holders are reused, so each field's visibility is set on every bind; empty or null text
        // hides it with GONE.
        if (!item.f2.isNullOrEmpty()) {
            holder.field2.text =item.f2
            holder.field2.visibility = View.VISIBLE
        } else {
            holder.field2.visibility = View.GONE
        }

        if (!item.f3.isNullOrEmpty()) {
            holder.field3.text = item.f3
            holder.field3.visibility = View.VISIBLE
        } else {
            holder.field3.visibility = View.GONE
        }


        holder.btn_check.setOnClickListener {
            // single select: clear every other selection first
            if(!isMultiSelect){
               val size=raw.size
               if(size>0){
                   for(i in 0 until size){
                       raw[i].checked=false
                   }
               }
            }
            // Reads the box's new state after the clear, so clicking the checked row in single
            // mode leaves nothing checked.
            val data=list[position]
            data.checked=(it as CheckBox).isChecked
            // Redraws the rows whose flags were just cleared; multi mode skips this because only
            // the clicked box changed.
            if(!isMultiSelect){
                notifyDataSetChanged()
            }
        }
    }

    fun setData(data: ArrayList<spinnerDataItem>) {
        raw=data
        list.clear()
        list.addAll(data)

        rootData.clear()
        for(i in data){
            rootData.add(spinnerDataItem(i.mid?:"",
                i.mtext?:"",
                i.f2?:"",
                i.f3?:"",
                i.checked))
        }

        notifyDataSetChanged()
    }

    fun getData(): ArrayList<spinnerDataItem> {
        return list
    }


    /**
     * Refills raw with the rootData copies, undoing checks made since setData, yet returns list,
     * which keeps the old objects.
     */
    fun getrawData(): ArrayList<spinnerDataItem> {
        raw.clear()
        raw.addAll(rootData)
        return list
    }



    /**
     * Case-sensitive substring match on mtext, and null mtext never matches. With "Iron", "Iron
     * ore" and "Copper", filter("Iron") shows two rows, both unchecked; an empty name shows all of
     * raw with checks kept.
     */
    fun filter(name:String) {
        list.clear()
        if(name.length==0){
            list.addAll(raw)
        }else{
           for(item in raw){
               if(item.mtext?.contains(name) == true){
                   item.checked=false
                   list.add(item)
               }
           }
        }
        notifyDataSetChanged()
    }


}
