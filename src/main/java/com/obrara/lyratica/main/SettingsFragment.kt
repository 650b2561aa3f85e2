/*
 * Builds the settings screen from stored preferences and writes every change straight back through
 * Pref. onCreateView inflates the layout and restores track width, vibration strength, background
 * alpha and the wave switch. It attaches each listener only after restoring its value, so
 * restoring triggers no saves or side effects. The clear button goes through onClick to a
 * confirmation dialog, whose OK action calls removeAllFile to delete the files of matching songs
 * before wiping the song table. Each listener builds a fresh Pref per change instead of holding
 * one.
 */
package com.obrara.lyratica.main

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.obrara.lyratica.R
import com.obrara.lyratica.base.BaseFragment
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.base.PrefKeys
import com.obrara.lyratica.music.Song
import com.obrara.lyratica.music.SongDatabase
import com.obrara.lyratica.utils.GameVibrate

import java.io.File

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 */
class SettingsFragment : BaseFragment(), View.OnClickListener {
    /**
     * Values stored under KEY_TRACKS_WIDTH: the radio handler maps each button id to one of these,
     * and onCreateView maps the stored value back to a button.
     */
    companion object {
        const val TRACK_THIN = 0
        const val TRACK_NORMAL = 1
        const val TRACK_WIDE = 2

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_settings, container, false)

        // TRACK_NORMAL is passed as the fallback for an unset key; a stored value outside 0..2
        // matches no branch and leaves the radio buttons as the layout defines them.
        when (Pref(context!!).getInt(PrefKeys.KEY_TRACKS_WIDTH, TRACK_NORMAL)) {
            TRACK_WIDE -> {
                val button = root.findViewById<RadioButton>(R.id.rbTrackWide)
                button.isChecked = true
            }

            TRACK_NORMAL -> {
                val button = root.findViewById<RadioButton>(R.id.rbTrackNormal)
                button.isChecked = true
            }

            TRACK_THIN -> {
                val button = root.findViewById<RadioButton>(R.id.rbTrackThin)
                button.isChecked = true
            }
        }
        root.findViewById<RadioGroup>(R.id.rgTrackWidth)
            .setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, radioButtonId: Int) {
                    // The group's context: a closing fade re-adds the checked button, which calls
                    // this again after the fragment has left its activity.
                    val pref = Pref(group!!.context)
                    // Any other id saves nothing.
                    when (radioButtonId) {
                        R.id.rbTrackWide -> {
                            pref.saveInt(PrefKeys.KEY_TRACKS_WIDTH, TRACK_WIDE)
                        }
                        R.id.rbTrackNormal -> {
                            pref.saveInt(PrefKeys.KEY_TRACKS_WIDTH, TRACK_NORMAL)
                        }
                        R.id.rbTrackThin -> {
                            pref.saveInt(PrefKeys.KEY_TRACKS_WIDTH, TRACK_THIN)
                        }
                    }
                }

            })

        root.findViewById<Button>(R.id.btnSettingsClearDB).setOnClickListener(this)

        // Progress is restored before the listener at 95 is attached, so restoring the stored
        // value neither saves it again nor vibrates; 1 is passed as the fallback.
        root.findViewById<SeekBar>(R.id.seekBarAmp).progress =
            Pref(context!!).getInt(PrefKeys.KEY_VIBRATION_AMP, 1)
        root.findViewById<TextView>(R.id.tvAmp).text = getString(R.string.vibration_amp) +
                "  " + root.findViewById<SeekBar>(R.id.seekBarAmp).progress
        root.findViewById<SeekBar>(R.id.seekBarAmp).setOnSeekBarChangeListener(
            object :
                SeekBar.OnSeekBarChangeListener {
                // Fires for user drags and programmatic changes alike; every step refreshes the
                // label, saves the new value and may give a sample vibration.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    root.findViewById<TextView>(R.id.tvAmp).text =
                        getString(R.string.vibration_amp) + "  " + progress
                    Pref(context!!).saveInt(PrefKeys.KEY_VIBRATION_AMP, progress)
                    val vibrator = context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                    if (progress > 0)
                        GameVibrate(context).vibrate(progress * 2 - 1)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

            }
        )

        // 4 is passed as the fallback; the bar is restored before its listener is attached, so no
        // save fires while restoring.
        root.findViewById<SeekBar>(R.id.seekBarYtBg).progress =
            Pref(context!!).getInt(PrefKeys.KEY_YTBG_ALPHA, 4)
        root.findViewById<TextView>(R.id.tvYtBg).text =
            getString(R.string.use_youtube_bg) + "  " +
                    root.findViewById<SeekBar>(R.id.seekBarYtBg).progress
        root.findViewById<SeekBar>(R.id.seekBarYtBg).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    root.findViewById<TextView>(R.id.tvYtBg).text =
                        getString(R.string.use_youtube_bg) + "  " + progress
                    // At zero the numeric label just set is replaced with the disabled wording.
                    if(progress == 0){
                        root.findViewById<TextView>(R.id.tvYtBg).text =
                            getString(R.string.use_youtube_bg) + "  " + getString(R.string.disabled)
                    }
                    Pref(context!!).saveInt(PrefKeys.KEY_YTBG_ALPHA, progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })

        // An unset key counts as on; when false is stored the switch keeps its layout state, since
        // nothing unchecks it here.
        if (Pref(context!!).getBoolean(PrefKeys.KEY_GAME_BG_WAVE, true))
            root.findViewById<Switch>(R.id.swWave).isChecked = true
        root.findViewById<Switch>(R.id.swWave)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    Pref(context!!).saveBoolean(PrefKeys.KEY_GAME_BG_WAVE, isChecked)
                }

            })
        return root
    }

    /**
     * Loads every song and, for those whose source is SOURCE_YOUTUBE, deletes the audio file at
     * data and the sheetDir path when each exists, so missing paths are skipped quietly. It then
     * empties the whole song table, so rows of other sources are removed while their files stay on
     * disk.
     */
    fun removeAllFile() {
        Log.d("remove", "removeAllFile")
        val songs = SongDatabase.getDatabase(context).songDao().loadAllSongs()
        for (song in songs) {
            // only user-imported songs have files of their own to delete
            if (song.source == Song.SOURCE_YOUTUBE) {
                val audio = File(song.data)
                if (audio.exists()) {
                    Log.d("remove", song.data)
                    audio.delete()
                }
                val sheet = File(song.sheetDir)
                if (sheet.exists()) {
                    Log.d("remove", song.sheetDir)
                    sheet.delete()
                }
            }
        }
        SongDatabase.getDatabase(context).songDao().nukeDatabase()
    }

    override fun onClick(v: View?) {
        // v!! throws if called with a null view.
        when (v!!.id) {
            // Matches against the clear button's id looked up in the fragment's view, which must
            // exist at click time; the dialog's Next time button only dismisses it.
            view!!.findViewById<Button>(R.id.btnSettingsClearDB).id ->
                AlertDialog.Builder(context!!).setMessage(R.string.clear_db_and_delete_detail)
                    .setNegativeButton(R.string.next_time, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            dialog!!.dismiss()
                        }
                    })
                    .setPositiveButton(R.string.OK, object : DialogInterface.OnClickListener {
                        // Confirming deletes the matching files and clears the song table, running
                        // directly in the dialog's click callback.
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            removeAllFile()
                            SongDatabase.getDatabase(context).songDao().nukeDatabase()
                        }
                    })
                    .show()
        }
    }
}
