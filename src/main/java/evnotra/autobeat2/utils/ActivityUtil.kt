/*
 * Draws the activity's window into a bitmap, saves it as a PNG in the cache and opens the system
 * share chooser with the image and a text. The receiver gets read access to the file through the
 * FileProvider URI.
 */
package evnotra.autobeat2.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.content.FileProvider
import java.io.File
import java.io.FileOutputStream

class ActivityUtil {
    companion object {
        /**
         * Saves the activity's screen as cache/screenshots/screenshot.png and shares it with the text.
         * The Uri comes from the app's <package>.fileprovider FileProvider.
         */
        fun shareScreenshot(activity: Activity, text: String) {
            val view = activity.window.decorView.rootView
            // At least 1 by 1, since createBitmap rejects a zero size, as before the first layout.
            val bitmap = Bitmap.createBitmap(Math.max(1, view.width), Math.max(1, view.height), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(activity.cacheDir, "screenshots/screenshot.png")
            file.parentFile?.mkdirs()
            // use closes the stream; each share overwrites the same file.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bitmap.recycle()
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val send = Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(send, null))
        }
    }
}
