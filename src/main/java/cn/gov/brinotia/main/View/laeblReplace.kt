/*
 * Screen for replacing one label with another: the user fills an "old" and then a "new" label slot
 * by typing, pasting or scanning, and a replace button appears once both slots are filled. Every
 * input path ends in afterInput, which checks the entry and puts it in the first empty slot.
 * doReplace then compares the waste name and code of both labels and runs the replacement on a
 * worker thread. The ongoing flag is set before the scanner opens and cleared when its result
 * comes back.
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
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.tools.AlertConfirm
import cn.gov.brinotia.main.tools.MovableFloatingActionButton
import cn.gov.brinotia.main.tools.alertBackFragment
import cn.gov.brinotia.main.tools.backFragment
import cn.gov.brinotia.main.tools.showError

import com.king.zxing.CaptureActivity

class laeblReplace:Fragment(){

    /**
     * Set by showScan and cleared in onActivityResult, so a second tap while the scanner is open
     * does not start a second scan.
     */
    var ongoing=false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_laebl_replace, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener{ alertBackFragment(context,activity) }
        requireView().findViewById<TextView>(R.id.btn_del_old).setOnClickListener{
            requireView().findViewById<TextView>(R.id.txt_old_label).text=""
            requireView().findViewById<TextView>(R.id.btn_replace).visibility=View.GONE
        }
        requireView().findViewById<TextView>(R.id.btn_del_new).setOnClickListener{
            requireView().findViewById<TextView>(R.id.txt_new_label).text=""
            requireView().findViewById<TextView>(R.id.btn_replace).visibility=View.GONE
        }
        requireView().findViewById<TextView>(R.id.btn_replace).setOnClickListener{
            doReplace()
        }
        // The listener returns true for every IME action, so the editor's default handling never
        // runs; only DONE submits the entry and hides the keyboard.
        requireView().findViewById<EditText>(R.id.txt_input)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                   afterInput()
                    val  imm =  activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
                    val  binder =  activity?.window?.decorView?.windowToken;
                    imm.hideSoftInputFromWindow(binder,InputMethodManager.HIDE_NOT_ALWAYS);
                }
                true
            }
        requireView().findViewById<EditText>(R.id.txt_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // count is the number of characters just inserted, so typing one key at a time never
            // triggers this. The setText("") in afterInput inserts zero characters, so it cannot
            // call afterInput again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // more than 6 characters at once means a whole label was pasted or scanned in
                if (count>6){
                    afterInput()
                }
            }


        })

        requireView().findViewById<ImageView>(R.id.btn_scan).setOnClickListener{ showScan() }
        requireView().findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB).show()
        requireView().findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB).setOnClickListener{ showScan() }
        (activity as index).closeWait()

        requireView().findViewById<EditText>(R.id.txt_input).requestFocus()
    }

    fun showScan(){
        // Returning early keeps one scan request open at a time.
        if (ongoing){ return }
        ongoing=true
        val intent= Intent(requireContext(), CaptureActivity::class.java)
        // Request code 1 is the code that onActivityResult handles as a scan result.
        startActivityForResult(intent, 1)
    }

    /**
     * The input box is cleared before any check, so rejected entries are discarded rather than
     * left for editing.
     */
    fun afterInput(){
        val label=requireView().findViewById<EditText>(R.id.txt_input).text.toString().trim()
        requireView().findViewById<EditText>(R.id.txt_input).setText("")
        val old=requireView().findViewById<TextView>(R.id.txt_old_label).text.toString().trim()
        val new=requireView().findViewById<TextView>(R.id.txt_new_label).text.toString().trim()
        // An empty entry counts as a duplicate while a slot is empty: with an empty old slot and
        // an empty entry, "" == "" and the duplicate error is shown.
        if (label==old || new==label){
            showError(requireContext(),"重复扫描")
            return
        }
        // The old slot is filled first and the new slot only after it; once both are filled,
        // neither branch runs and further entries are silently dropped.
        if(requireView().findViewById<TextView>(R.id.txt_old_label).text.isBlank()){
            // A blank string from the check means the label is accepted; any other text is shown
            // as the error.
            val errorstr=Label.checkLabel_replace_old(label)
            if (errorstr.isBlank()){
                requireView().findViewById<TextView>(R.id.txt_old_label).text=label
                if (requireView().findViewById<TextView>(R.id.txt_old_label).text.toString().isNotBlank()
                    && requireView().findViewById<TextView>(R.id.txt_new_label).text.toString().isNotBlank()){
                    requireView().findViewById<TextView>(R.id.btn_replace).visibility=View.VISIBLE
                }
            }
            else{
                showError(requireContext(),errorstr)
            }
        }
        else if (requireView().findViewById<TextView>(R.id.txt_new_label).text.isBlank()){
            val errorstr=Label.checkLabel_replace_new(label)
            if (errorstr.isBlank()) {
                requireView().findViewById<TextView>(R.id.txt_new_label).text = label
                if (requireView().findViewById<TextView>(R.id.txt_old_label).text.toString().isNotBlank()
                    && requireView().findViewById<TextView>(R.id.txt_new_label).text.toString().isNotBlank()){
                    requireView().findViewById<TextView>(R.id.btn_replace).visibility=View.VISIBLE
                }
            }
            else{
                showError(requireContext(),errorstr)
            }
        }

    }

    fun doReplace(){
        val old=requireView().findViewById<TextView>(R.id.txt_old_label).text.toString().trim()
        val new=requireView().findViewById<TextView>(R.id.txt_new_label).text.toString().trim()
        // This guard covers calls made while either slot is empty, such as after a delete button
        // cleared one.
        if (old.isBlank() || new.isBlank()){
            Toast.makeText(context,"请先输入条码",Toast.LENGTH_LONG).show()
            return
        }

        val D_old=Label.QueryLabel(old)
        val D_new=Label.QueryLabel(new)
        // Elvis binds tighter than !=, so each side falls back to "" first; two labels whose query
        // returns null therefore compare equal and pass.
        if (D_old?.wasteName?:""!=D_new?.wasteName?:""){
            Toast.makeText(context,"危废名称不一致，请检查后重新输入",Toast.LENGTH_LONG).show()
            return
        }
        if (D_old?.wasteCode?:""!=D_new?.wasteCode?:""){
            Toast.makeText(context,"危废代码不一致，请检查后重新输入",Toast.LENGTH_LONG).show()
            return
        }
        AlertConfirm.getInstance(context).setData("是否确认替换标签？").setPositiveButton{
            (activity as index).showWait()
            // The replacement runs off the UI thread, and the wait indicator stays up until the
            // result is posted back to it.
            Thread(Runnable {
                // The new label is passed first and the old one second. A blank return means
                // success and is turned into the success message.
                var info=Label.replaceLabel(new,old)
                if (info.isBlank()){
                    info="替换成功"
                }
                 activity?.runOnUiThread{
                     (activity as index).closeWait()
                     // Confirming the result dialog leaves this screen, whether the replacement
                     // succeeded or failed.
                     AlertConfirm.getInstance(context).setData(info).setPositiveButton{backFragment(activity)}.show()
                 }
            }).start()
        }.setNegativeButton{}.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared for every result, including a cancelled scan, so the scanner can be opened
        // again.
        ongoing=false
        if (resultCode== Activity.RESULT_OK)
        {
            when (requestCode) {
                1 -> {
                    val d =  data?.getStringExtra("SCAN_RESULT")
                    requireView().findViewById<EditText>(R.id.txt_input).setText(d ?: "")
                    // A code of more than six characters was already handled by the text watcher.
                    if ((d ?: "").length <= 6) afterInput()
                }
            }
        }
    }
}
