/*
 * Shows one TextView holding the stream string as its whole content.
 */
package dralalio.launcher.stream

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import dralalio.launcher.R

class NiagaraStreamActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(TextView(this).apply { setText(R.string.stream) })
  }
}
