/*
 * Shows a one-field feedback dialog unless feedback was already sent or the activity is finishing.
 * Non-blank text is written to FireDB under "feedback" and sets the stored flag that stops later
 * dialogs; blank text or the other button leaves the flag unset, so the dialog returns next time.
 */
package com.obrara.lyratica.question

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import com.obrara.lyratica.R
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.firebase.FireDB

/**
 * Asks for feedback until some is sent; an empty entry sends nothing and asks again next time.
 */
class FormHelper(val activity: Activity) {
    companion object {
        const val KEY_FEEDBACK_SENT = "form.feedback.sent"
    }

    fun showForm() {
        val pref = Pref(activity)
        if (pref.getBoolean(KEY_FEEDBACK_SENT) || activity.isFinishing) return
        val etFeedback = EditText(activity)
        AlertDialog.Builder(activity)
                .setTitle("Feedback")
                .setView(etFeedback)
                .setPositiveButton(R.string.form_OK) { _, _ ->
                    val text = etFeedback.text.toString().trim()
                    // Trimmed first, so text of only spaces or newlines counts as empty.
                    if (text.isNotEmpty()) {
                        FireDB(activity).updateValue("feedback", text)
                        pref.saveBoolean(KEY_FEEDBACK_SENT, true)
                    }
                }
                .setNegativeButton(R.string.next_time) { dialog, _ -> dialog.dismiss() }
                .show()
    }
}
