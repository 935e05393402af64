package tv.vhx.browse

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication

/**
 * A RecyclerView that automatically scrolls to the next item if the
 * current row is visible in the window.
 */
class AutoScrollableRecyclerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

  companion object {
    /** Interval, expressed in seconds, between each autoscroll. */
    private const val AUTO_SCROLL_INTERVAL_IN_SECS = 12L
    private const val SMOOTH_SCROLL_SPEED = 60.0F
  }

  private val scope = CoroutineScope(Dispatchers.Main)
  // Keeps track of the current viewed item
  var currentPosition: Int = 0
  private var disposable: Disposable? = null
  private val rect = Rect()
  private var canScroll: (() -> Boolean)? = null

  /** Callback to check whether we can autoscroll. */
  fun setCanScrollProvider(canScroll: () -> Boolean) {
    this.canScroll = canScroll
  }

  init {
    // Bind the auto scroll lifecycle to the lifecycle of the owner
    scope.launch{
      // If no lifecycle owner is found when this runs, nothing is collected.
      this@AutoScrollableRecyclerView.findViewTreeLifecycleOwner()?.lifecycle?.currentStateFlow?.collectLatest {
        when(it) {
          Lifecycle.State.STARTED -> rescheduleAutoScroll()
          // Cancelling the scope also ends this collection, and the scope is never recreated
          // afterwards.
          Lifecycle.State.DESTROYED -> { onDetachedFromWindow(); scope.cancel() }
          else -> stopAutoScroll()
        }
      }
    }

    // Bind the auto scroll lifecycle to the window attach lifecycle
    addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        scope.launch{
          // Reschedule the auto scroll only if the row is shown and allowed to scroll
          if (isShown && canScroll?.invoke() == true) {
            rescheduleAutoScroll()
          }
        }
      }
      override fun onViewDetachedFromWindow(v: View) {
        stopAutoScroll()
      }
    })

    // Restart auto-scrolling once the scroll has been stopped by the user
    addOnScrollListener(object : OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == SCROLL_STATE_IDLE) {
          layoutManager.apply {
            if (this is LinearLayoutManager) {
              // This returns NO_POSITION (-1) when no item is fully visible, so the next
              // autoscroll then targets item 0.
              currentPosition = this.findFirstCompletelyVisibleItemPosition()
            }
          }
          rescheduleAutoScroll()
        } else {
          stopAutoScroll()
        }
      }
    })
  }

  override fun onDetachedFromWindow() {
    stopAutoScroll()
    super.onDetachedFromWindow()
  }

  override fun scrollToPosition(position: Int) {
    super.scrollToPosition(position)
    // Keeps jumps in sync so the next autoscroll continues from the new position.
    currentPosition = position
  }

  /** Disposes the current autoscroll task. */
  fun stopAutoScroll() {
    disposable?.dispose()
    // A null value means no task is scheduled, and autoScrollToNextIfStopped relies on it.
    disposable = null
  }

  /** Scrolls to the next item right away when no autoscroll task is scheduled. */
  fun autoScrollToNextIfStopped() {
    if (isShown && canScroll?.invoke() == true && disposable == null) {
      smoothScrollToNext()
    }
  }

  internal fun rescheduleAutoScroll() {
    // Cancel the previous task
    stopAutoScroll()

    // Defer scheduling the autoscroll until browsing is enabled or the user is logged in
    if (!VHXApplication.preferences.isBrowsingEnabled && !VHXApplication.preferences.isLoggedIn) {
      // Polls once a second until either browsing is enabled or the user is logged in.
      disposable = Observable
        .timer(1, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
          onError = {},
          onNext = {
            // Schedule the next try attempt.
            rescheduleAutoScroll()
          }
        )
      return
    }

    // With no provider, or a false result, nothing is scheduled. disposable then stays null, which
    // lets autoScrollToNextIfStopped scroll.
    if (canScroll?.invoke() == true) {
      disposable =
        Observable.timer(AUTO_SCROLL_INTERVAL_IN_SECS, TimeUnit.SECONDS)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeBy(
            onError = {},
            onNext = {
              // Re-check the state before scrolling
              if (!isShown || canScroll?.invoke() != true || !getGlobalVisibleRect(rect)) {
                // Try again on the next draw
                OneShotPreDrawListener.add(this) { rescheduleAutoScroll() }
              } else {
                smoothScrollToNext()
              }
            }
          )
    }
  }

  private fun smoothScrollToNext() {
    layoutManager.apply {
      if (this is LinearLayoutManager) {
        // Scrolling stops at the last item and does not wrap around.
        if (currentPosition == this.itemCount - 1) {
          stopAutoScroll()
        } else {
          val linearSmoothScroller = object : LinearSmoothScroller(context) {
            // Milliseconds per pixel. At 480 dpi this is 0.125 ms, so 1080 px take about 135 ms.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
              SMOOTH_SCROLL_SPEED / displayMetrics.densityDpi
          }
          startSmoothScroll(linearSmoothScroller.apply { targetPosition = currentPosition + 1 })
        }
      }
    }
  }
}
