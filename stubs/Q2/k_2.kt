// Stand-in for the launch helper of the app's Flutter side, which ships with the app and is served
// by no registry here. It gives what the widget's taps need: an immutable PendingIntent that opens
// this app at the given deep link.
package Q2

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object k_2 {
    fun a(context: Context, uri: Uri): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName)
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }
}
