/*
 * Asks the system for one permission at a time through ActivityCompat, and supplies a dialog
 * fragment that tells the user a permission was refused. The dialog keeps its finish choice in its
 * arguments Bundle, which newInstance sets, so the choice outlives a recreated fragment. onDismiss
 * reads the choice back and closes the hosting activity when it is true.
 */
package com.evdador.resistay.utils

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment

import com.evdador.resistay.R

object PermissionUtils {

    /**
     * The answer comes to the activity's onRequestPermissionsResult under requestId.
     */
    fun requestPermission(activity: AppCompatActivity, requestId: Int, permission: String, finishActivity: Boolean) {
        // The permission is wrapped in a one-element array. The result arrives later through the
        // activity callback, not as the return of this call.
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestId)
    }

    /**
     * Says that the permission is missing; when finishActivity, closing it closes the activity too.
     */
    class PermissionDeniedDialog : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(requireActivity())
                .setMessage(R.string.location_permission_denied)
                .setPositiveButton(android.R.string.ok, null)
                .create()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            // requireArguments throws when no arguments were set, so build this fragment only
            // through newInstance.
            if (requireArguments().getBoolean(ARGUMENT_FINISH_ACTIVITY)) {
                activity?.finish()
            }
        }

        companion object {
            private const val ARGUMENT_FINISH_ACTIVITY = "finish"

            fun newInstance(finishActivity: Boolean): PermissionDeniedDialog {
                val dialog = PermissionDeniedDialog()
                // Storing the flag as an argument rather than as a field is what lets it survive
                // the fragment being restored after a configuration change.
                dialog.arguments = Bundle().apply { putBoolean(ARGUMENT_FINISH_ACTIVITY, finishActivity) }
                return dialog
            }
        }
    }
}
