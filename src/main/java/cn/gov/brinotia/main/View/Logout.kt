/*
 * Performs sign-out when its view is created: it marks the app logged out, calls backHome, swaps
 * in the login fragment and closes the host index activity's wait display.
 */
package cn.gov.brinotia.main.View

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.backHome
import cn.gov.brinotia.main.tools.replaceFragment

/**
 * A simple [Fragment] subclass.
 */
class Logout : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        myApp.isLogin = false
        backHome(activity)
        replaceFragment(activity, login())
        (activity as index).closeWait()
        // No view is returned.
        return null
    }
}
