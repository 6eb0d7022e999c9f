/* Stand-in for the Sesame bridge library, which no registry serves: its integration dialog alone. */
package ninja.sesame.lib.bridge.v1

import android.app.Activity
import android.app.Dialog
import android.view.View

object SesameFrontend {
  interface IntegrationHelper {
    fun onIntegrationConsent()
  }

  private var show: (Activity) -> Unit = {}

  fun setIntegrationDialog(helper: IntegrationHelper, layout: Int, positiveId: Int, negativeId: Int) {
    show = { activity ->
      val dialog = Dialog(activity)
      dialog.setContentView(layout)
      dialog.findViewById<View>(negativeId).setOnClickListener { dialog.dismiss() }
      dialog.findViewById<View>(positiveId).setOnClickListener {
        dialog.dismiss()
        helper.onIntegrationConsent()
      }
      dialog.show()
    }
  }

  fun showIntegrationDialog(activity: Activity) = show(activity)
}
