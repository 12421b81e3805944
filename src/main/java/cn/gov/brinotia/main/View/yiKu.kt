/*
 * Collects a batch of label codes from typing, pasting or a camera scan, checks each one against
 * local data, and submits them together with the selection in txt_ck through repository.moveRepo.
 * onActivityCreated wires every button and the input box to showScan, selectCK, afterInput and
 * doYiKu. afterInput is the single gate for a code: it rejects duplicates, unknown codes, codes
 * refused by Label.checkLabel_yiku, and codes whose wasteName differs from firstLabel, then
 * appends the rest to the adapter. The delete callback and the cancel action keep firstLabel and
 * the count text in step with the adapter. Loading choices and submitting run on plain threads and
 * return to the UI thread through runOnUiThread.
 */
package cn.gov.brinotia.main.View

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.dropDownData
import cn.gov.brinotia.main.model.dropDownDataList
import cn.gov.brinotia.main.model.repository
import cn.gov.brinotia.main.model.spinnerDataItem
import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.AlertConfirm
import cn.gov.brinotia.main.tools.AlertDialog
import cn.gov.brinotia.main.tools.MovableFloatingActionButton
import cn.gov.brinotia.main.tools.alertBackFragment
import cn.gov.brinotia.main.tools.backFragment
import cn.gov.brinotia.main.tools.showError
import cn.gov.brinotia.main.tools.myRecyclerView

import com.king.zxing.CaptureActivity

class yiKu : Fragment() {
    var adapte:LabelListView?=null
    /**
     * Filled by the background load at the end of onActivityCreated and null until that thread
     * finishes, so a selectCK call made earlier passes null to the dialog.
     */
    var ckData: dropDownDataList?=null
    /**
     * Reference for the wasteName check: set by the first accepted code, replaced by the adapter's
     * delete callback and cleared on cancel.
     */
    var firstLabel: Label.label?=null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_yi_ku, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            alertBackFragment(
                context,
                activity
            )
        }
        // Pressing Done submits whatever was typed; the listener returns true for every action, so
        // the keyboard's default handling never runs.
        requireView().findViewById<EditText>(R.id.txt_input).setOnEditorActionListener { _, actionId, _ ->
            if(actionId==EditorInfo.IME_ACTION_DONE) {
                afterInput()
                val imm =
                    activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    activity?.window?.decorView?.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
            true
        }
        requireView().findViewById<EditText>(R.id.txt_input).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // count is the number of characters inserted by this single change, so typing one
                // key at a time never triggers it, while a paste or a setText of 12 characters
                // gives count 12 and submits at once. The setText("") inside afterInput reports
                // count 0, so it does not loop back.
                if(count>6)
                    afterInput()
            }

        })
        adapte= LabelListView(this)
        val manager= LinearLayoutManager(requireContext())
        requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList)
            .setLayoutManager(manager)
        requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList)
            .setEnableLoadMore(false)
        requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList)
            .setAdapter(adapte)
        // After a row is removed, the adapter reports the new item count and the label to use as
        // the new reference.
        adapte?.setOnItemDelete{ c,f->
            requireView().findViewById<TextView>(R.id.txt_count).setText("当前已输入数量："+c)
            firstLabel=f
        }
        requireView().findViewById<LinearLayout>(R.id.sel_ck).setOnClickListener {
            selectCK()
        }
        // After confirmation, the count text, the reference label and the list are reset together
        // so they stay consistent with one another.
        requireView().findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            AlertConfirm.getInstance(context)
                .setData("是否确认取消？界面数据将清空！")
                .setPositiveButton {
                    requireView().findViewById<TextView>(R.id.txt_count).setText("当前已输入数量：")
                    firstLabel=null
                    adapte?.clearAll()
                }.setNegativeButton{}.show()
        }
        requireView().findViewById<TextView>(R.id.btn_subject).setOnClickListener {
            doYiKu()
        }
        // Loads the choices off the main thread and then opens the selector once, so the user is
        // asked to choose before scanning.
        Thread{
            ckData= dropDownData.getCKData(myApp.enterpriseID)
            activity?.runOnUiThread {
                selectCK()
            }
        }.start()
        requireView().findViewById<ImageView>(R.id.btn_scan).setOnClickListener {
            showScan()
        }
        requireView().findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB)
            .show()
        requireView().findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB)
            .setOnClickListener {
                showScan()
            }
        (activity as index).closeWait()
        requireView().findViewById<EditText>(R.id.txt_input).requestFocus()
    }
    /**
     * Stops a second scanner from starting while one is open; onActivityResult resets it whatever
     * the result.
     */
    var ongoing=false
    fun showScan(){
        if(ongoing) return
        ongoing=true
        val intent= Intent(requireContext(), CaptureActivity::class.java)
        startActivityForResult(intent,1)
    }
    fun selectCK(){
        AlertDialog.getInstance(context).setData(ckData)
            .setPositiveButton("") {
                val ck=requireView().findViewById<TextView>(R.id.txt_ck)
                ck.text=spinnerDataItem.selectList(ckData?.list)
            }.setNegativeButton("取消"){}
            .setAfterClose{

            }
            .show()
    }
    fun afterInput() {
        val r = requireView().findViewById<EditText>(R.id.txt_input).text.toString()
        val label = r.trim()
        requireView().findViewById<EditText>(R.id.txt_input).setText("")
        // checkDuplication gives the row index of an equal code already in the list, or -1 when
        // the code is new; the index is used to scroll to the existing row.
        val c = adapte?.checkDuplication(label)?:0
        if (c > -1) {
            showError(requireContext(),"重复扫描")
            requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList)
                .smoothScrollToPosition(c)
        } else {
            // Codes not found locally stop here, before checkLabel_yiku runs.
            val inputLabel= Label.QueryLabel_Local(label)?:run {
                showError(requireContext(),"无此条码")
                return
            }
            val check= Label.checkLabel_yiku(label)
            if(check.isNotBlank()) {
                showError(requireContext(),check)

                return
            }
            // The first accepted code becomes the reference, so its comparison with itself passes.
            // A null wasteName counts as an empty string, so a reference of "A" rejects a code
            // with no wasteName.
            firstLabel=firstLabel?:inputLabel
            if((firstLabel!!.wasteName ?: "") != (inputLabel.wasteName ?: "")){
                showError(requireContext(),"危废类别不一致")
                return
            }
            adapte?.addLabel(inputLabel)
            // The view scrolls to itemCount, one past the last index, to bring the new row into
            // view.
            val count=adapte?.itemCount?:0
            requireView().findViewById<TextView>(R.id.txt_count).setText("当前已输入数量："+count)
            requireView().findViewById<myRecyclerView>(R.id.recycle_LabelList)
                .smoothScrollToPosition(count)
        }
    }
    fun doYiKu(){
        // Both checks run before the confirm dialog, so an empty selection or an empty list never
        // reaches moveRepo.
        val ck=requireView().findViewById<TextView>(R.id.txt_ck).text.toString().trim()
        if(ck.isBlank()){
            Toast.makeText(context,"请先选择仓库",Toast.LENGTH_SHORT).show()
            return
        }
        val labels=adapte?.getLabelList()?: arrayListOf()
        if(labels.isEmpty()){
            Toast.makeText(context,"请先输入条码", Toast.LENGTH_SHORT).show()
            return
        }
        AlertConfirm.getInstance(context).setData("是否确认提交？")
            .setPositiveButton {
                (activity as index).showWait()
                Thread{
                    // An empty reply from moveRepo counts as success and is replaced by the
                    // success message; any other text is shown as it is. In both cases, confirming
                    // returns to the previous screen.
                    var retInfo= repository.moveRepo(ck,labels)
                    if(retInfo.isBlank()){
                        retInfo="移库成功！"
                    }
                    activity?.runOnUiThread {
                        (activity as index).closeWait()
                        AlertConfirm.getInstance(context).setData(retInfo)
                            .setPositiveButton {
                                backFragment(activity)
                            }.show()
                    }
                }.start()

            }.setNegativeButton{}
            .show()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ongoing=false
        // Only request code 1 from showScan with RESULT_OK is handled; a cancelled scan just
        // clears the ongoing flag.
        if(resultCode== Activity.RESULT_OK&&requestCode==1){
            val r=data?.getStringExtra("SCAN_RESULT")
            // Putting the result into the box lets afterInput read it the same way as typed text.
            requireView().findViewById<EditText>(R.id.txt_input).setText(r?:"")
            // A code of more than six characters was already handled by the text watcher.
            if ((r?:"").length <= 6) afterInput()
        }
    }
}
