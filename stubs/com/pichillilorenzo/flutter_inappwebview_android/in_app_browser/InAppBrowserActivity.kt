// Stand-in for the in-app browser activity of a Flutter webview plugin (not on Maven Central).
package com.pichillilorenzo.flutter_inappwebview_android.in_app_browser

import android.app.Activity

open class InAppBrowserActivity : Activity() {
    var delegate: Any? = null
}
