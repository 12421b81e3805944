/*
 * Shared helpers for password digests, fragment navigation, reflection-based object-to-map
 * conversion, click throttling, and showing dates and messages. The fragment helpers all act on
 * the activity's supportFragmentManager and R.id.container. Except showFragment, they hide the
 * soft keyboard after changing fragments. isFastClick keeps its state in the global lastClickTime,
 * so every caller shares one throttle window.
 */
package cn.gov.brinotia.main.tools

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.View.home
import com.google.android.material.snackbar.Snackbar
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 密码摘要（默认SHA），返回十六进制字符串
 */
fun encodePassword(password: String, algorithm: String = "SHA"): String {
    // Kotlin's toByteArray defaults to UTF-8.
    val unencodedPassword = password.toByteArray()
    val md: MessageDigest
    try {
        md = MessageDigest.getInstance(algorithm)
    } catch (e: Exception) {
        // If the algorithm name is not available, the input is returned as given, without a
        // digest.
        return password
    }
    md.reset()
    md.update(unencodedPassword)
    val encodedPassword = md.digest()
    val buf = StringBuffer()
    var i = 0
    while (i < encodedPassword.size) {
        // Each byte becomes exactly two hex digits. For example, byte 0x0A masks to 10, which is
        // below 16, so "0" is added before "a" to give "0a". A SHA-1 digest of 20 bytes gives 40
        // characters.
        if ((encodedPassword[i].toInt() and 0xff) < 0x10) {
            buf.append("0")
        }
        buf.append(java.lang.Long.toString((encodedPassword[i].toInt() and 0xff).toLong(), 16))
        i++
    }
    return buf.toString()
}
fun replaceFragment(activity: FragmentActivity?, fragment: Fragment) {
    if(activity==null){
        return
    }
    val trans = activity.supportFragmentManager.beginTransaction()
    // replace removes the fragments now in the container and is not added to the back stack.
    // commitAllowingStateLoss still commits after the state has been saved, but the change may
    // then be lost on restore.
    trans.replace(R.id.container, fragment, "")
    trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
    trans.commitAllowingStateLoss()
    val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(activity.window.decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}
/**
 * 切换Fragment
 */
fun changeFragment(
    activity: FragmentActivity?,
    fragment: Fragment,
    tag: String = "",
    container: Int = R.id.container,
    needHide:Boolean=true
) {
    if(activity==null){
        return
    }
    //---------初始化---------------
    var mytag = tag
    if (mytag.isEmpty()) {
        try {
            //获取当前Fragment类名
            mytag = fragment.toString().split('{')[0]
        } catch (e: Exception) {
        }
    }
    val trans = activity.supportFragmentManager.beginTransaction()
    var needHideOne=false
    if (mytag.isNotEmpty()) {
        val f = activity.supportFragmentManager.findFragmentByTag(mytag)
        // A fragment already added under this tag is shown again instead of a new instance being
        // added, and no back-stack entry is made.
        if (f == null) {
            trans.add(container, fragment, mytag)
            // The back-stack entry takes the caller's tag, not mytag, so a derived tag leaves the
            // entry name empty.
            trans.addToBackStack(tag)
            needHideOne=true
        } else {
            trans.show(f)
        }
    } else {
        trans.add(container, fragment)
        trans.addToBackStack("")
        needHideOne=true
    }
    if(needHideOne){
        //取最后一个Fragment
        val id=activity.supportFragmentManager.fragments.size
        if(id>0){
            if(needHide){
                trans.hide(activity.supportFragmentManager.fragments[id-1])
            }
        }
    }
    trans.commit()
    val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(activity.window.decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}
/**
 * 显示Fragment
 *
 */
fun showFragment(activity: FragmentActivity,fragment: Fragment){
    val trans = activity.supportFragmentManager.beginTransaction()
    // Every fragment, the target included, is hidden first; the later show in the same transaction
    // leaves only the target visible.
    activity.supportFragmentManager.fragments.forEach { trans.hide(it) }
    trans.show(fragment)
    trans.commit()
}
/**
 * 返回Fragment
 */
fun backFragment(activity: FragmentActivity?) {
    if(activity==null){
        return
    }
    // Pops one entry. With an empty back stack, the container is instead replaced by a new home
    // tagged "home".
    if (activity.supportFragmentManager.backStackEntryCount > 0) {
        activity.supportFragmentManager.popBackStack()
    } else {
        val fragment = home()
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, "home").commit()
    }
    val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(activity.window.decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}
/**
 * 清空返回栈，回到主页
 */
fun backHome(activity: FragmentActivity?) {
    if(activity==null){
        return
    }
    val c=activity.supportFragmentManager.backStackEntryCount
    if(c>0){
        // Each popBackStack call queues one pop, so c calls clear every entry present now.
        for(i in 0 until c){
            activity.supportFragmentManager.popBackStack()
        }
    }
    val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(activity.window.decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}
fun checkNull(obj: Any?): String {
    var s = ""
    if (obj != null) {
        s = obj.toString()
    }
    return s
}
/**
 * 实体类转Map
 */
fun objToMap(obj: Any,suffix:String=""): Map<String, String> {
    // declaredFields covers only the object's own class, not its superclasses.
    val fields = obj.javaClass.declaredFields
    val map = mutableMapOf<String, String>()
    val length = fields.size
    if (length > 0) {
        for (i in 0..< length) {
            val fieldName = fields[i].name
            val fieldType = fields[i].type
            // Fields whose type name contains "cn.gov" are skipped. Keys get suffix prepended, so
            // suffix "a." and field "name" give "a.name".
            if(fieldType.name.contains("cn.gov")){//内部嵌套类
                continue
            }
            val value = getFieldValueByName(fieldName, obj)
            // Empty values and failed lookups are left out, so the map holds only fields with
            // non-empty text.
            if (value.isEmpty()) {
                continue
            }
            map[suffix+fieldName] = value
        }
    }
    return map
}

/**
 * 根据字段名获取字段值
 */
private fun getsubClass(fieldName: String, o: Any): Any {
    // Although declared as Any, it returns either the getter's result as a String or an empty
    // string on any failure.
    try {
        val firstLetter = fieldName.substring(0, 1).uppercase()
        val getter = "get" + firstLetter + fieldName.substring(1)
        val method = o.javaClass.getMethod(getter)
        return method.invoke(o).toString()
    } catch (e: Exception) {
        return ""
    }
}
/**
 * 根据字段名获取字段值，getter不存在时调用与字段同名的方法
 */
private fun getFieldValueByName(fieldName: String, o: Any): String {
    try {
        // For example, "weight" gives "getWeight". An empty field name throws in substring and
        // ends in "".
        val firstLetter = fieldName.substring(0, 1).uppercase()
        val getter = "get" + firstLetter + fieldName.substring(1)
        var r = ""
        try {
            val method = o.javaClass.getMethod(getter)
            r = method.invoke(o).toString()
        } catch (e: Exception) {
            val method = o.javaClass.getMethod(fieldName)
            r = method.invoke(o).toString()
        }
        return r
    } catch (e: Exception) {
        return ""
    }
}
/**
 * 隐藏软键盘
 */
fun hideKeyboard(view: View) {
    val manager = view.context
        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun TimerUpload() {

}

/**
 * Updated on every isFastClick call, fast ones included, so a steady run of quick taps keeps
 * returning true.
 */
var lastClickTime: Long = 0

/**
 * 余留 延迟click时间
 */
var MIN_CLICK_DELAY_TIME: Int = 300

/**
 * 是否在快速切换click？
 */
fun isFastClick(): Boolean {
    var flag = false
    //判断当前系统时间与上次点击时间时间差
    val curClickTime = System.currentTimeMillis()
    // With lastClickTime 1000, a click at 1250 gives 250, which is within 300, so it is fast. A
    // click at 1301 is not fast. The first call compares against 0 and is never fast.
    if (curClickTime - lastClickTime <= MIN_CLICK_DELAY_TIME) {
        flag = true
    }
    //跟新上次点击时间
    lastClickTime = curClickTime
    return flag
}
/**
 * 长约snackbar
 */
fun snackShow(view:View?, title:String){
    if(view==null){return}
    // Duration 0 equals Snackbar.LENGTH_LONG, so the long duration stays.
    Snackbar.make(view, title, Snackbar.LENGTH_LONG)
        .setDuration(0)
        .show()
}
fun getCurrentDate():String{
    val d = Date(System.currentTimeMillis())
    // Without an explicit locale, the device's default locale and time zone are used.
    val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return f.format(d)
}
//日期格式化
fun getDate(count:Int): String {
    val c = Calendar.getInstance()
    // count is a day offset: -1 gives yesterday and 0 gives today. add rolls across year
    // boundaries.
    c.add(Calendar.DAY_OF_YEAR,count)
    //格式化日期
    val d = c.time
    val f = SimpleDateFormat("yyyy-MM-dd")
    return f.format(d)
}
fun alertBackFragment(context:Context?, activity:FragmentActivity?){
    var builder = AlertDialog.Builder(context)
    builder.setTitle("提示")
    builder.setIcon(R.drawable.icon_info_fore)
    builder.setMessage("\n\t是否返回主界面？")
    // Confirming goes back one step through backFragment; it reaches home only when the back stack
    // is empty.
    builder.setPositiveButton("确定") { dialog, which -> backFragment(activity)}
    builder.setNegativeButton("取消") { dialog, which -> }
    builder.show()
}

/**
 * 错误提示浮窗
 */
fun showError(context: Context, info:String){
    // Any failure while inflating or showing is swallowed, and then nothing is displayed.
    try{
        //构造Toast对象
        var toast= Toast(context)
        //获取布局
        var layout=View.inflate(context, R.layout.toast_error,null)
        var txt_error=layout.findViewById<TextView>(R.id.txt_errorinfo)
        txt_error.text=info
        //设置布局
        toast.setView(layout)
        //设置显示的位置
        toast.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL,0,0)
        //设置延时
        toast.setDuration(Toast.LENGTH_LONG)
        //提示框显示
        toast.show()
    }catch (e:Exception){
    }
}
