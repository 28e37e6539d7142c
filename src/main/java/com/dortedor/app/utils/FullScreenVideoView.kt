/*
 * Measures a VideoView so the video covers the space the parent offers while keeping its aspect
 * ratio, overflowing one side instead of leaving bars. setVideoSize stores the video's size and
 * triggers a new layout, and onMeasure then uses that size.
 */
package com.dortedor.app.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

class FullScreenVideoView(context: Context, attrs: AttributeSet?) : VideoView(context, attrs) {
    private var mVideoWidth = 0
    private var mVideoHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(0, widthMeasureSpec)
        val height = getDefaultSize(0, heightMeasureSpec)
        // Until setVideoSize supplies positive sizes, the view just takes the default size from
        // the specs.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            val viewAspectRatio = width.toFloat() / height
            val videoAspectRatio = mVideoWidth.toFloat() / mVideoHeight
            // Example: a 1000x500 view (ratio 2.0) with a 4:3 video (about 1.33) takes the else
            // branch and measures 1000x750, which overflows vertically; a wider video would keep
            // height 500 and grow in width.
            if (videoAspectRatio > viewAspectRatio) {
                setMeasuredDimension((height * videoAspectRatio).toInt(), height)
            } else {
                setMeasuredDimension(width, (width / videoAspectRatio).toInt())
            }
        } else {
            setMeasuredDimension(width, height)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    fun setVideoSize(width: Int, height: Int) {
        mVideoWidth = width
        mVideoHeight = height
        // requestLayout makes onMeasure run again with the new ratio.
        requestLayout()
    }
}
