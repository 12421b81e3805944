/*
 * Backs a RecyclerView of scanned labels kept in an in-memory list that only this adapter changes.
 * Rows show code, waste name and apparatus info, plus weight when present, and turn red when
 * highlighted. Callers add labels, mark repeats with checkDuplication, clear the list, and read
 * codes, weights or grouped apply summaries. A confirmed row deletion reports the remaining count
 * and first label through the callback set by setOnItemDelete, and every change triggers a full
 * rebind.
 */
package cn.gov.brinotia.main.View

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.transfer
import cn.gov.brinotia.main.tools.AlertConfirm

// 标签列表
class LabelListView(mActive: Fragment) : RecyclerView.Adapter<LabelListView.myHolder>(){
    class myHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val btn_delete: TextView = itemView.findViewById(R.id.btn_del_label)
        val txt_label: TextView = itemView.findViewById(R.id.txt_label)
    }

    /**
     * Labels in insertion order; each change to it is followed by notifyDataSetChanged.
     */
    private val list = java.util.ArrayList<Label.label>()
    /**
     * Gets the number of labels left after a deletion and the new first label, or null once the
     * list is empty.
     */
    private var onItemDelete:((Int,Label.label?)->Unit)?=null
    fun setOnItemDelete(f:(Int,Label.label?)->Unit){ onItemDelete = f }
    /**
     * Supplies the context for row colors and the confirm dialog; a detached fragment yields null
     * there.
     */
    private val _active = mActive

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): myHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.label_item,parent,false)
        return myHolder(view)
    }

    override fun onBindViewHolder(holder: myHolder, position: Int) {
        if(position<0) return
        // Positions past the end draw nothing.
        if(list.size>position) {
            val label_show = list[position]
            var info:String
            // Weight is appended only when non-blank, e.g. "Q1, W, A, 称重:12.5"; otherwise the text
            // ends after the apparatus info.
            if(label_show.weight.isNullOrBlank()) {
                info = "${label_show.qrCode}, "+
                        "${label_show.wasteName}, "+
                        "${label_show.apparatusInfo}"
            }else{
                info ="${label_show.qrCode}, "+
                        "${label_show.wasteName}, "+
                        "${label_show.apparatusInfo}"+
                        ", 称重:${label_show.weight?:""}"
            }
            holder.txt_label.text = info
            // Only a highlight value of 1 selects red; null or any other value gets the Line
            // color.
            if(list[position].isHighlight?:0==1){
                holder.txt_label.background = _active.context?.getDrawable(R.color.red)
            }else{
                holder.txt_label.background = _active.context?.getDrawable(R.color.Line)
            }
            holder.btn_delete.setOnClickListener {
                AlertConfirm.getInstance(_active.context).setData("是否确认删除？").setPositiveButton {
                    // Removes by the position captured when this row was bound; the full notify
                    // below rebinds every row, so each gets its new position.
                    list.removeAt(position)
                    this.notifyDataSetChanged()
                    // Deleting one of three labels leaves size 2, and the callback receives the
                    // new list[0].
                    val newLabel:Label.label? = if(list.size==0){
                        null
                    } else{
                        list[0]
                    }
                    onItemDelete?.invoke(list.size,newLabel)
                }.setNegativeButton {  }.show()
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    // 取消原有高亮并高亮与label相同的项，返回最后匹配的位置，没有则为-1
    fun checkDuplication(label:String):Int{
        var isDuplication = -1
        var needUpdate = false
        // Clears every existing highlight first, so only the latest matching code stays marked.
        for(c in 0 until list.size){
            if(list[c].isHighlight?:0 ==1){
                needUpdate = true
                list[c].isHighlight=0
            }
        }
        for(c in 0 until list.size){
            val labelCode = list[c].qrCode?:""
            if(labelCode==label){
                // Entries whose highlight is null fail this test and stay unmarked, but their
                // index is still returned.
                if(list[c].isHighlight?:-1==0) {
                    list[c].isHighlight = 1
                    needUpdate = true
                }
                isDuplication = c
            }
        }
        if(needUpdate){
            this.notifyDataSetChanged()
        }
        return isDuplication
    }

    /**
     * Null codes become empty strings, giving one entry per label in list order.
     */
    fun getLabelList():ArrayList<String>{
        val r = ArrayList<String>()
        list.forEach{
            val i = it.qrCode?:""
            r.add(i)
        }
        return r
    }

    /**
     * Labels sharing a code collapse to the last one's weight; null codes and weights map to empty
     * strings.
     */
    fun getLabelWithWeight():Map<String,String>{
        val r = mutableMapOf<String,String>()
        list.forEach {
            r[it.qrCode?:""]=""+(it.weight?:"")
        }
        return r
    }
    /**
     * Groups labels by apply number in first-seen order, skipping labels without one. Apply
     * numbers A, A, B give A with count 2, then B with count 1.
     */
    fun getApplyList():String{
        val a = StringBuilder()
        val l = ArrayList<transfer.transferItem>()
        li@ for(i in list){
            i.applyNumber?:continue@li
            var hasNumber = false
            lii@ for(c in 0 until l.size){
                if(l[c].applyNumber==i.applyNumber){
                    l[c].count+=1
                    hasNumber = true
                    break@lii
                }
            }
            if(!hasNumber){
                // The apply record is looked up on first sight; if that returns null, the number
                // is not added, so later labels with it repeat the lookup and are never counted.
                val tempItem = transfer.getApply(i.applyNumber!!)
                if(tempItem!=null){
                    tempItem.count=1
                    l.add(tempItem)
                }
            }
        }
        l.forEach {
            a.append("编号:"+it.applyNumber+"\n数量:"+it.count+"\n名称:"+it.wasteName+"\n")
        }
        return a.toString()
    }

    fun clearAll(){
        list.clear()
        this.notifyDataSetChanged()
    }

    fun addLabel(label: Label.label){
        list.add(label)
        this.notifyDataSetChanged()
    }
}
