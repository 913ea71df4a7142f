/*
 * Keeps at most one full-screen loading dialog in a shared field. The dialog cannot be cancelled
 * by the user. show returns early while one is already showing, and dismiss closes it and clears
 * the field so the next show builds a fresh dialog.
 */
package com.quavelix

import android.app.Activity
import android.app.Dialog

object AdLoadingDialog {
    private var dialog: Dialog? = null

    fun show(activity: Activity) {
        if (dialog?.isShowing == true) return
        dialog = Dialog(activity).apply {
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_ad_loading)
            setCancelable(false)
            window?.apply {
                setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT)
            }
            show()
        }
    }

    fun dismiss() {
        dialog?.let {
            if (it.isShowing) {
                it.dismiss()
                dialog = null
            }
        }
    }
}
