/*
 * A MediaPlayer is built and prepared synchronously in onCreateView before speed and pitch are
 * applied and playback starts, and it is released in onDestroyView, so it lives only as long as
 * the view.
 */
package com.gallabex.banzou

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

// Plays the file that HomeFragment hands on as "url", at its "speed" and "pitch".
class BanzouFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    internal var player: MediaPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val url = args.getString("url")
        player = MediaPlayer().apply {
            setDataSource(url)
            prepare()
            // A missing speed or pitch argument falls back to 1f, the normal rate.
            playbackParams = PlaybackParams().setSpeed(args.getFloat("speed", 1f)).setPitch(args.getFloat("pitch", 1f))
            start()
        }
        return TextView(requireContext()).apply { text = "伴奏：$url" }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        player?.release()
        player = null
    }
}
