// Stand-in for RxPermissions (not served): only its constructor is called by this code.
package com.tbruyelle.rxpermissions2

import androidx.fragment.app.FragmentActivity

class RxPermissions(val activity: FragmentActivity)
