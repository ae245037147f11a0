/*
 * Gesture listener that acts only on flings: it picks the dominant axis of the fling velocity,
 * converts that velocity with UiUtils.toPx and reports up, down, left or right to a
 * GestureListener when the magnitude reaches 400. The other gesture callbacks return false or do
 * nothing. RTFGestureListener is a ready-made GestureListener that triggers the activity's back
 * press on a rightward fling.
 */
package com.solvador.map.base;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.solvador.map.util.Logger;
import com.solvador.map.util.ui.UiUtils;

public class DirectionGestureListener implements GestureDetector.OnGestureListener{
	private final static String TAG = DirectionGestureListener.class.getSimpleName();
	private Context context;
	private GestureListener gestureListener;
	public DirectionGestureListener(BaseActivity context, GestureListener gestureListener){
		this.context = context;
		this.gestureListener = gestureListener;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		// Ties go to the vertical branch. For example, vX 1200 with vY -300 is horizontal, and vX
		// 500 with vY 500 is vertical.
		if(Math.abs(velocityX)>Math.abs(velocityY)){
			// The cast truncates the velocity to an int before conversion.
			float distanceX = UiUtils.toPx((int)velocityX);
			Logger.i(TAG, "onFling X distance = "+distanceX);
			// A converted magnitude under 400 leaves the fling unconsumed; for example, 250
			// returns false and no direction is reported.
			if(Math.abs(distanceX)<400){
				return false;
			}
			// Positive means rightward and negative means leftward. The result stays false when no
			// listener is set.
			if(distanceX > 0){
				//向右
				if(gestureListener != null){
					result = gestureListener.onDirection(GestureListener.DIRECTION_RIGHT);
				}
			} else {
				//向左
				if(gestureListener != null){
					result = gestureListener.onDirection(GestureListener.DIRECTION_LEFT);
				}
			}
		} else {
			float distanceY = UiUtils.toPx((int)velocityY);
			Logger.i(TAG, "onFling Y distance = "+distanceY);
			if(Math.abs(distanceY)<400){
				return false;
			}
			// Positive Y points down in screen coordinates.
			if(distanceY > 0){
				//向下
				if(gestureListener != null){
					result = gestureListener.onDirection(GestureListener.DIRECTION_DOWN);
				}
			} else {
				//向上
				if(gestureListener != null){
					result = gestureListener.onDirection(GestureListener.DIRECTION_UP);
				}
			}
		}
		return result;
	}

	/**
	 * 手势监听
	 */
	public interface GestureListener {
		int DIRECTION_UP = 1;
		int DIRECTION_DOWN = 2;
		int DIRECTION_LEFT = 3;
		int DIRECTION_RIGHT = 4;

		/**
		 * 监听到手势方向
		 *
		 * @param handleDirection
		 * @return true 代表消耗掉事件; false: 不消耗, 向下继续传递事件
		 */
		boolean onDirection(int handleDirection);
	}
	public static class RTFGestureListener implements GestureListener{
		private Activity activity;
		public RTFGestureListener(@NonNull Activity activity){
			this.activity = activity;
		}
		@Override
		public boolean onDirection(int handleDirection) {
			// Only a rightward fling is consumed, and it calls onBackPressed. Other directions
			// return false so the event passes on.
			if(handleDirection == DIRECTION_RIGHT){
				activity.onBackPressed();
				return true;
			}
			return false;
		}
	}
}
