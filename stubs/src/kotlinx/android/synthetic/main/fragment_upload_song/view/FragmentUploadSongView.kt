// Stand-in for the Kotlin Android Extensions synthetic view properties of layout fragment_upload_song.
package kotlinx.android.synthetic.main.fragment_upload_song.view

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.obrara.lyratica.R
import com.obrara.lyratica.views.GameImageButton

val View.scoresLayout: RecyclerView get() = findViewById(R.id.scoresLayout)
val View.ibUploadMusic: GameImageButton get() = findViewById(R.id.ibUploadMusic)
val View.clAlertPanel: ConstraintLayout get() = findViewById(R.id.clAlertPanel)
val View.ibAlertLeft: ImageButton get() = findViewById(R.id.ibAlertLeft)
val View.ibAlertRight: ImageButton get() = findViewById(R.id.ibAlertRight)
val View.tvBubbleContentUploadSongs: TextView get() = findViewById(R.id.tvBubbleContentUploadSongs)
