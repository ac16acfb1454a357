/*
 * Turns horizontal touch drags into paging over full-size child views. onTouchEvent follows the
 * finger with scrollBy, then on release picks the target page and starts the Scroller.
 * computeScroll runs on each redraw, steps scrollX toward the Scroller's position and requests the
 * next frame until the animation ends. currentPage is fixed at touch down and is the base for both
 * the move distance and the new page.
 */
package r001.edu.client.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 图片左右翻页容器
 * Lays its children side by side, one page per view width; a
 * drag past a third of the width or a fling moves one page, anything less springs back.
 */
public class ImageScrollView extends ViewGroup {
	// 翻页所需的最小滑动速度（像素/秒）
	private static final int SNAP_VELOCITY = 600;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private float lastX;
	// 按下时所在的页
	private int currentPage;

	public ImageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// 每一页与本视图同样大小
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		// 横向依次排列
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		int width = getWidth();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = event.getX();
			// Rounds the scroll position to the nearest page: with width 480 and scrollX 700, (700
			// + 240) / 480 gives 1. A zero width falls back to page 0.
			currentPage = width > 0 ? (getScrollX() + width / 2) / width : 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// 跟随手指拖动
			scrollBy((int) (lastX - event.getX()), 0);
			lastX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 1000 gives velocity in pixels per second, the unit of SNAP_VELOCITY.
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			// Positive when scrolled past the starting page, negative when pulled back.
			int moved = getScrollX() - currentPage * width;
			int page = currentPage;
			// A fast rightward fling goes back a page; at moderate speed, a pull back past a third
			// of the width also does. With width 480, moved -200 is below -160 and gives the
			// previous page.
			if (velocityX > SNAP_VELOCITY || (velocityX >= -SNAP_VELOCITY && moved < -width / 3)) {
				page--; // 上一页
			} else if (velocityX < -SNAP_VELOCITY || moved > width / 3) {
				page++; // 下一页
			}
			// Clamped so a fling at either end stays on the first or last page.
			page = Math.max(0, Math.min(page, getChildCount() - 1));
			scroller.startScroll(getScrollX(), 0, page * width - getScrollX(), 0);
			invalidate();
			// Recycled and cleared so the next touch obtains a fresh tracker.
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation has ended, which stops the redraw
		// loop.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
}
