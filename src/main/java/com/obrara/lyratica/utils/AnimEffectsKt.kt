package com.obrara.lyratica.utils

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Handler
import android.view.View
import android.widget.TextView

class AnimEffectsKt {
    companion object {
        /** Pulses the alpha between 1 and 0.3 until the view leaves its window. */
        fun shinyEffect(view: View) {
            shinyEffectAssigned(view, 1.0f, 0.3f)
        }

        fun shinyEffectAssigned(view: View, fromAlpha: Float, toAlpha: Float) {
            loop(view, ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha), 800)
        }

        /** Moves the view up by distance px and back, until it leaves its window. */
        fun floatUpAndDown(view: View, distance: Float, handler: Handler) {
            handler.post {
                loop(view, ObjectAnimator.ofFloat(view, "translationY", view.translationY, view.translationY - distance), 1000)
            }
        }

        private fun loop(view: View, animator: ObjectAnimator, ms: Long) {
            animator.duration = ms
            animator.repeatCount = ValueAnimator.INFINITE
            animator.repeatMode = ValueAnimator.REVERSE
            // A new loop on the same view and property replaces the old one.
            animator.setAutoCancel(true)
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) {
                    animator.cancel()
                    v.removeOnAttachStateChangeListener(this)
                }
            })
            animator.start()
        }

        /**
         * Shows the hint sliding in from the left over duration ms; it stays 3 s, then fades out
         * over duration ms and is hidden.
         */
        fun showLeftHintWindow(view: TextView, duration: Int) {
            view.animate().cancel()
            view.visibility = View.VISIBLE
            view.alpha = 0f
            view.translationX = -view.resources.displayMetrics.widthPixels.toFloat()
            view.animate().translationX(0f).alpha(1f).setStartDelay(0).setDuration(duration.toLong())
                    .withEndAction {
                        view.animate().alpha(0f).setStartDelay(3000).setDuration(duration.toLong())
                                .withEndAction { view.visibility = View.INVISIBLE }.start()
                    }.start()
        }
    }
}
