/*
 * Looks up one label by a code that is typed, pasted or scanned, and fills a form with the label's
 * fields. onActivityCreated wires the input box, back button and both scan buttons. Every path
 * ends in getLabel, which clears the input and the form, then queries Label.QueryLabel on a
 * background thread. The result is posted back to the UI thread as ShowLabel or an error. The
 * ongoing flag is shared by showScan and onActivityResult so that only one scanner activity is
 * open at a time.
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

import androidx.fragment.app.Fragment

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.tools.MovableFloatingActionButton
import cn.gov.brinotia.main.tools.backFragment
import cn.gov.brinotia.main.tools.showError

import com.king.zxing.CaptureActivity

class Query : Fragment() {
    /**
     * Set by showScan and cleared by onActivityResult for any result code, so a cancelled scan
     * also unlocks the scan buttons.
     */
    var ongoing=false;
    override fun onCreateView(

        inflater: LayoutInflater, container: ViewGroup?,

        savedInstanceState: Bundle?

    ): View? {
        return inflater.inflate(R.layout.fragment_query, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as index).closeWait()
        view?.findViewById<ImageView>(R.id.btn_back)!!.setOnClickListener {
            backFragment(activity)
        }
        view?.findViewById<EditText>(R.id.txt_input)!!.requestFocus()
        // The listener returns true for every action, so all editor actions are consumed. Only the
        // Done action triggers a lookup, and the keyboard is hidden after it.
        view?.findViewById<EditText>(R.id.txt_input)!!.setOnEditorActionListener{ v, actionId, event ->
            //判断是否是“完成”键
            if(actionId== EditorInfo.IME_ACTION_DONE){
                //隐藏软键盘
                getLabel()
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    activity?.window?.decorView?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
            true
        }
        view?.findViewById<EditText>(R.id.txt_input)!!.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
             }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // count is the number of characters inserted by this change. One typed key gives
                // 1, so a lookup fires only when more than six characters arrive at once. A pasted
                // or scanner-typed 12-character code gives 12 and fires. Clearing the box in
                // getLabel gives 0, so it does not fire again.
                if(count>6)
                {
                    getLabel()
                }
            }

            override fun afterTextChanged(s: Editable?) {
             }
        })
        view?.findViewById<ImageView>(R.id.btn_scan)!!.setOnClickListener {
            showScan()
        }
        view?.findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB)!!.show()
        // Both the toolbar scan icon and the floating button use the same guarded launch.
        view?.findViewById<MovableFloatingActionButton>(R.id.btn_scanFAB)!!.setOnClickListener { v -> showScan() }
    }
    /**
     * Request code 1 is the only one onActivityResult acts on.
     */
    fun showScan(){
        if(ongoing)
            return
        ongoing=true
        val intent =  Intent(requireContext(), CaptureActivity::class.java)
        startActivityForResult(intent, 1)
    }

    fun getLabel(){
        // The text is read before it is cleared, so the box is empty by the time any result
        // arrives.
        var str: String = view?.findViewById<EditText>(R.id.txt_input)!!.text.toString().trim()
        view?.findViewById<EditText>(R.id.txt_input)!!.text.clear()
        // The form is emptied before the blank check, so a blank entry still wipes the previous
        // result.
        ClearInfo()
        if (str.isBlank()) {
            return
        }
        // The lookup runs off the main thread. UI work is posted back, and it is skipped if the
        // fragment has no activity or no view by then.
        Thread {
            val l = Label.QueryLabel(str)
            // Elvis binds tighter than ==, so a null label, a null qrCode or an empty qrCode all
            // count as not found.
            if (l?.qrCode?:"" == "") {
                activity?.runOnUiThread {
                    if (view != null) showError(requireContext(),"查无此标签")
                }
                return@Thread
            }
            activity?.runOnUiThread {
                // l is non-null here because a null l took the not-found branch above.
                if (view != null) ShowLabel(l!!)
            }
        }.start()
    }

    fun ShowLabel(label: Label.label) {
        view?.findViewById<TextView>(R.id.txt_labelstatus)!!
            .text = label.labelStatus
        view?.findViewById<TextView>(R.id.txt_wasteCode)!!
            .text = label.wasteCode
        view?.findViewById<TextView>(R.id.txt_packageType)!!
            .text = label.packageType
        view?.findViewById<TextView>(R.id.txt_component)!!
            .text = label.component
        view?.findViewById<TextView>(R.id.txt_dangerous)!!
            .text = label.dangerous
        view?.findViewById<TextView>(R.id.txt_measures)!!
            .text = label.measures
        view?.findViewById<TextView>(R.id.txt_wac)!!
            .text = label.wac
        view?.findViewById<TextView>(R.id.txt_apparatusinfo)!!
            .text = label.apparatusInfo
        view?.findViewById<TextView>(R.id.txt_productionLink)!!
            .text = label.gongxu

        view?.findViewById<TextView>(R.id.txt_repositoryName)!!
            .text = label.repositoryName
        view?.findViewById<TextView>(R.id.txt_rukuNumber)!!
            .text = label.rukuNumber
        view?.findViewById<TextView>(R.id.txt_rukuDate)!!
            .text = label.rukuDate
        view?.findViewById<TextView>(R.id.txt_rukuPerson)!!
            .text = label.rukuPerson

        view?.findViewById<TextView>(R.id.txt_cukuDate)!!
            .text = label.cukuDate
        view?.findViewById<TextView>(R.id.txt_cukuPerson)!!
            .text = label.cukuPerson
        view?.findViewById<TextView>(R.id.txt_weight)!!
            .text = label.weight

        // These fields may be null in the label and are shown as empty text.
        view?.findViewById<TextView>(R.id.txt_chukuWeight)!!
            .text = label.chukuWeight ?: ""
        view?.findViewById<TextView>(R.id.txt_chukuNumber)!!
            .text = label.chukuNumber ?: ""
        view?.findViewById<TextView>(R.id.txt_changshengDate)!!
            .text = label.changshengDate ?: ""
        view?.findViewById<TextView>(R.id.txt_changshengNumber)!!
            .text = label.changshengNumber ?: ""
        view?.findViewById<TextView>(R.id.txt_changshengPerson)!!
            .text = label.changshengPerson ?: ""
        view?.findViewById<TextView>(R.id.txt_changshengWeight)!!
            .text = label.changshengWeight ?: ""

        // The background is reset on every display, because this is the only place that restores
        // it after a merged or scrapped label painted it red.
        view?.findViewById<TextView>(R.id.txt_wasteName)!!.background = null
        view?.findViewById<TextView>(R.id.txt_wasteName)!!.text = label.wasteName
        if(label.isMerge==1) {
            view?.findViewById<TextView>(R.id.txt_wasteName)!!
                .text = label.wasteName + "（已合并）"
            view?.findViewById<TextView>(R.id.txt_wasteName)!!.background = this.context?.getDrawable(R.color.red)
        }
        // This check runs after the isMerge check. With isMerge and isBaofei both equal to 1, the
        // text ends up as wasteName plus only the second suffix.
        if(label.isBaofei==1) {
            view?.findViewById<TextView>(R.id.txt_wasteName)!!
                .text = label.wasteName + "（已报废）"
            view?.findViewById<TextView>(R.id.txt_wasteName)!!.background = this.context?.getDrawable(R.color.red)
        }
    }
    /**
     * Resets the text of every field ShowLabel fills. It leaves the waste name background alone,
     * because ShowLabel resets that itself.
     */
    fun ClearInfo(){
        view?.findViewById<TextView>(R.id.txt_labelstatus)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_wasteCode)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_wasteName)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_packageType)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_component)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_dangerous)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_measures)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_wac)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_apparatusinfo)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_productionLink)!!
            .text = ""

        view?.findViewById<TextView>(R.id.txt_repositoryName)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_rukuNumber)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_rukuDate)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_rukuPerson)!!
            .text = ""

        view?.findViewById<TextView>(R.id.txt_cukuDate)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_cukuPerson)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_weight)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_chukuWeight)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_chukuNumber)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_changshengDate)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_changshengNumber)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_changshengPerson)!!
            .text = ""
        view?.findViewById<TextView>(R.id.txt_changshengWeight)!!
            .text = ""
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ongoing=false
        if (resultCode == Activity.RESULT_OK ) {
            if(requestCode==1) {
                val d = data?.getStringExtra("SCAN_RESULT")
                // setText reports the whole new text as inserted. So a result longer than six
                // characters already triggers getLabel through the text watcher, and the explicit
                // call below then finds an empty box and returns after clearing the form. That
                // clearing happens before the background lookup posts its result, so the result
                // still appears.
                view?.findViewById<EditText>(R.id.txt_input)!!.setText(d?:"")
                getLabel()
            }
        }
    }
}
