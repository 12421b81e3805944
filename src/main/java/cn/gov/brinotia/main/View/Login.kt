/*
 * Login screen that clears the stored token and user name on entry, shows a random four-digit
 * check code, and can prefill the last user's ID and password from the local config and user
 * tables. Pressing login switches the server, compares the typed code, then runs User.login on a
 * worker thread. A blank result counts as success: the save-ID choice is written back, home
 * replaces this screen, and a newer server version opens checkUpdate. A non-blank result is shown
 * as a toast, and the inputs and code are reset.
 */
package cn.gov.brinotia.main.View

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.model.User
import cn.gov.brinotia.main.model.other
import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.changeServer
import cn.gov.brinotia.main.tools.changeFragment
import cn.gov.brinotia.main.tools.replaceFragment

import java.util.Random

import kotlinx.android.synthetic.main.fragment_login.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [login.newInstance] factory method to
 * create an instance of this fragment.
 */
class login : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * The code the user must type; resetCheckChar replaces it after each failed attempt.
     */
    var checkCharString: String=""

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
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Clears the session each time the activity is created, before any input is taken.
        myApp.token=""
        myApp.userName=""
        resetCheckChar()

        btn_login.setOnClickListener {
            val newServer=txt_server.text.toString().trim()
            // The server changes before the code check, so even a rejected attempt switches it.
            changeServer(newServer)

            // Exact string match; on a mismatch a new code is issued and only the code field is
            // emptied, leaving user and password.
            if (txt_input_checkChar.text.toString() != this.checkCharString) {
                Toast.makeText(context, "验证码不正确", Toast.LENGTH_LONG).show()
                resetCheckChar()
                txt_input_checkChar.text = Editable.Factory.getInstance().newEditable("")
                return@setOnClickListener
            }
            val user=txt_user.text.toString()
            val pwd=txt_pwd.text.toString()
            // User.login runs off the main thread, so every view change below is posted back
            // through runOnUiThread.
            Thread(Runnable(){   //   多线程及其网络请求
                val msg= User.login(user,pwd)
                // A non-blank string is the error message to show; blank means the login
                // succeeded.
                if(msg.isNotBlank()){
                     activity?.runOnUiThread {
                        Toast.makeText(context,msg,Toast.LENGTH_LONG).show()
                        resetCheckChar()
                        txt_user.text= Editable.Factory.getInstance().newEditable("")
                        txt_pwd.text=Editable.Factory.getInstance().newEditable("")
                        txt_input_checkChar.text= Editable.Factory.getInstance().newEditable("")
                    }
                }else {
                    myApp.isLogin=true
                    // Runs on the worker thread and reads the checkbox to save whether the ID is
                    // shown next time.
                    UpdateShowID()
                    activity?.runOnUiThread{
                        replaceFragment(activity,home())                  //   登录成功的话需要重新绘制home
                    }
                    val u= other.getVersion()
                    if(u!=null){                                                      //    有更新
                        // Stays 1000 when package info is unavailable, so only a server version
                        // above 1000 then prompts an update.
                        var currentVersion=1000
                        val packageInfo = context?.packageManager?.getPackageInfo(
                                context?.packageName ?: "",
                                0
                        )
                        if (packageInfo != null) {
                            currentVersion = packageInfo.versionCode
                        }
                        // For example, server version 12 against installed 11 opens checkUpdate
                        // over home.
                        if(u.version>currentVersion) {
                            val f = checkUpdate.newInstance(u.fileURL, u.info)
                            activity?.runOnUiThread() {
                                changeFragment(activity, f)
                            }
                        }
                    }
                }
            }).start()
        }

        showID()
    }

    fun showID(){
        val sql="select value from config where name='showID'"
        var show="N"
        val database=myApp.db()
        val r=database.rawQuery(sql,null)
        // Only the first row is read; the break makes the loop act as a single if.
        r.moveToFirst()
        while(!r.isAfterLast){
            show=r.getString(r.getColumnIndex("value"))
            break
        }
        r.close()
        if(show=="Y"){
            // Newest login first, so the fields are filled from the most recently used account.
            val sqlUser="select * from user order by lastLogin desc"
            val database1=myApp.db()
            val r1=database1.rawQuery(sqlUser,null)
            r1.moveToFirst()
            while(!r1.isAfterLast){
                val ID=r1.getString(r1.getColumnIndex("ID"))
                val pwd=r1.getString(r1.getColumnIndex("pwd"))
                this.txt_user.text=Editable.Factory.getInstance().newEditable(ID)
                this.txt_pwd.text=Editable.Factory.getInstance().newEditable(pwd)
                this.chkSaveID.isChecked=true
                break
            }
            r1.close()
        }
    }
    fun UpdateShowID(){
        val isCheck=chkSaveID.isChecked
        val sql: String
        if(isCheck)
            // Y makes showID prefill the fields on the next visit; N leaves them empty.
            sql="Update config set value='Y' where name='showID'"
        else
            sql="Update config set value='N' where name='showID'"
        myApp.db().execSQL(sql)
    }

    fun resetCheckChar(){
        this.checkCharString=getCheckChar()
        txt_checkchar.text=this.checkCharString
    }

    fun getCheckChar():String{
        // Pads to at least four digits and keeps the last four, e.g. 42 gives "000042", then
        // "0042", so codes run from 0000 to 9999.
        var t="0000"+ Random().nextInt(10000)
        return t.substring(t.length-4)
    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment login.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                login().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
