/*
 * Plays one video, given by the "VIDEO" extra, in a NiceVideoPlayer under a top bar titled by the
 * "title" extra, and closes right away when no path is given. Playback pauses whenever the
 * activity pauses or stops, and the player is released on destroy. A back press first leaves full
 * screen before it closes the page.
 */
package kitu.king.picture.activity

import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.xiao.nicevideoplayer.NiceVideoPlayer
import com.xiao.nicevideoplayer.TxVideoPlayerController
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.advert.AdActivity

class SimplePlayer : AdActivity() {

    private lateinit var mPath: String
    private lateinit var title: String

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_play
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }

        // A missing extra becomes an empty string, which the next check treats as having no video
        // to play.
        mPath = intent.getStringExtra("VIDEO") ?: ""
        if (mPath.isEmpty()) {
            finish()
            return
        }
        title = intent.getStringExtra("title") ?: ""
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle(title)
        findViewById<NiceVideoPlayer>(ViewIds.videoPlayer).apply {
            setUp(mPath, null)
            val controller = TxVideoPlayerController(this@SimplePlayer)
            // The controller's own title is left blank while the top bar shows the title.
            controller.setTitle("")
            setController(controller)
            start()
        }
    }

    override fun onDestroy() {
        findViewById<NiceVideoPlayer>(ViewIds.videoPlayer)?.release()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        findViewById<NiceVideoPlayer>(ViewIds.videoPlayer).pause()
    }

    override fun onStop() {
        super.onStop()
        findViewById<NiceVideoPlayer>(ViewIds.videoPlayer).pause()
    }

    override fun doOnBackPressed() {
        // When the player is in full screen, back only leaves full screen, so a second press is
        // needed to leave the page.
        if (findViewById<NiceVideoPlayer>(ViewIds.videoPlayer)?.isFullScreen() == true) {
            findViewById<NiceVideoPlayer>(ViewIds.videoPlayer)?.exitFullScreen()
            return
        }
        super.doOnBackPressed()
    }
}
