/*
 * Turns a finger stroke over a 3x3 grid into the ordered list of point numbers it passed.
 * onSizeChanged lays out the centers and radius, onTouchEvent passes each touch position to
 * selectPointAt, and onDraw paints from the shared fields selected, showError, drawing and
 * moveX/moveY. On lift, finishInput judges the list by status and calls the listener, and
 * clearRunnable empties the grid after CLEAR_DELAY.
 */
package com.renvovan.rainbowchat.logic.more.safe.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 3x3九宫格手势密码控件。
 * <p>
 * 九个点从左到右、从上到下编号为0-8。手指抬起时完成一次输入：
 * <ul>
 * <li>状态0（绘制）：连接的点不少于 {@link #MIN_POINTS} 个时回调 onComplete(序号数组)，否则回调 onError()；</li>
 * <li>状态1（验证）：与 {@link #setIndexs(int[])} 设置的密码一致时回调 onComplete，否则回调 onError()
 * 并减少一次剩余可错次数（{@link #setErrorTimes(int)}），次数用完后不再接受输入。</li>
 * </ul>
 * 每次输入完成后显示结果片刻再自动清空。
 */
public class CustomLockView extends View
{
	/** 一次有效输入至少连接的点数 */
	public final static int MIN_POINTS = 4;

	/** 输入完成后保留显示的时长（毫秒） */
	private final static long CLEAR_DELAY = 500;

	private final static int COLOR_NORMAL = Color.parseColor("#CCCCCC");
	private final static int COLOR_SELECTED = Color.parseColor("#3CA0F0");
	private final static int COLOR_ERROR = Color.parseColor("#F04B3C");

	/** 各点中心坐标 */
	private final float[][] centers = new float[9][2];
	/** 点半径 */
	private float radius;

	/** 当前已连接的点（按顺序） */
	private final List<Integer> selected = new ArrayList<Integer>();
	/** 手指当前位置 */
	private float moveX = -1, moveY = -1;
	/** 当前是否显示为错误状态 */
	private boolean showError = false;
	/** 当前是否正在输入中 */
	private boolean drawing = false;

	/** 是否显示手指轨迹 */
	private boolean show = true;
	/** 0 绘制，1 验证 */
	private int status = 0;
	/** 验证用的密码 */
	private int[] indexs = null;
	/** 剩余可错次数（小于0表示不限） */
	private int errorTimes = -1;

	private OnCompleteListener onCompleteListener = null;

	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Removed whenever a stroke starts or clearCurrent runs, so a wipe still pending from the last
	 * result cannot erase new input.
	 */
	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run()
		{
			clearCurrent();
		}
	};

	public CustomLockView(Context context)
	{
		this(context, null);
	}

	public CustomLockView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CustomLockView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The grid is a square of the shorter side, centered in the view; e.g. w=900, h=1200 gives
		// size 900, cell 300, left 0, top 150, radius 50, and point 4 at (450, 600).
		float size = Math.min(w, h);
		float cell = size / 3f;
		float left = (w - size) / 2f;
		float top = (h - size) / 2f;
		radius = cell / 6f;
		for(int i = 0; i < 9; i++)
		{
			centers[i][0] = left + cell * (i % 3) + cell / 2f;
			centers[i][1] = top + cell * (i / 3) + cell / 2f;
		}
		linePaint.setStrokeWidth(radius / 3f);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int activeColor = showError ? COLOR_ERROR : COLOR_SELECTED;

		// 连线
		if(show && !selected.isEmpty())
		{
			linePaint.setColor(activeColor);
			for(int i = 1; i < selected.size(); i++)
			{
				float[] a = centers[selected.get(i - 1)];
				float[] b = centers[selected.get(i)];
				canvas.drawLine(a[0], a[1], b[0], b[1], linePaint);
			}
			if(drawing && moveX >= 0)
			{
				float[] last = centers[selected.get(selected.size() - 1)];
				canvas.drawLine(last[0], last[1], moveX, moveY, linePaint);
			}
		}

		// 各点
		for(int i = 0; i < 9; i++)
		{
			boolean isSelected = show && selected.contains(i);
			pointPaint.setStyle(Paint.Style.STROKE);
			pointPaint.setStrokeWidth(radius / 6f);
			pointPaint.setColor(isSelected ? activeColor : COLOR_NORMAL);
			canvas.drawCircle(centers[i][0], centers[i][1], radius, pointPaint);
			if(isSelected)
			{
				pointPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(centers[i][0], centers[i][1], radius / 3f, pointPaint);
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!isEnabled())
			return false;

		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked())
		{
			// Returning false from ACTION_DOWN means the view does not get the rest of that
			// gesture, so a verify view with errorTimes at 0 ignores the whole stroke.
			case MotionEvent.ACTION_DOWN:
				// 可错次数已用完：不再接受输入
				if(status == 1 && errorTimes == 0)
					return false;
				// A new stroke drops any pending wipe and starts from an empty, non-error grid;
				// the down point may already select a first point.
				removeCallbacks(clearRunnable);
				selected.clear();
				showError = false;
				drawing = true;
				moveX = x;
				moveY = y;
				selectPointAt(x, y);
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				if(!drawing)
					return false;
				moveX = x;
				moveY = y;
				selectPointAt(x, y);
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(!drawing)
					return false;
				drawing = false;
				moveX = moveY = -1;
				// Only a real lift is judged; a cancelled gesture is dropped without calling the
				// listener.
				if(event.getActionMasked() == MotionEvent.ACTION_UP)
					finishInput();
				else
					clearCurrent();
				return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 把手指所在位置的点加入已连接的点（跳过的中间点也一并加入）。
	 */
	private void selectPointAt(float x, float y)
	{
		// At most one new point is taken per call: the first unselected one in number order whose
		// center is within 1.5 radii (a quarter cell) of the finger.
		for(int i = 0; i < 9; i++)
		{
			if(selected.contains(i))
				continue;
			if(MathUtil.distance(x, y, centers[i][0], centers[i][1]) <= radius * 1.5)
			{
				if(!selected.isEmpty())
				{
					int last = selected.get(selected.size() - 1);
					// 两点在同一行、列或对角线上且中间隔着一个点时，中间点也算经过
					if((last + i) % 2 == 0)
					{
						// An even sum means a point lies halfway by number; it counts as passed
						// only when rows and columns both differ by 0 or 2. E.g. 0 then 8 adds 4
						// first; 1 then 7 adds 4; 0 then 4 has even sum but rows differ by 1, so 2
						// is not added.
						int middle = (last + i) / 2;
						int lr = last / 3, lc = last % 3, ir = i / 3, ic = i % 3;
						if(Math.abs(lr - ir) != 1 && Math.abs(lc - ic) != 1 && !selected.contains(middle))
							selected.add(middle);
					}
				}
				selected.add(i);
				return;
			}
		}
	}

	/**
	 * 完成一次输入：按当前状态回调结果。
	 */
	private void finishInput()
	{
		// A lift that selected no point makes no callback and costs no error.
		if(selected.isEmpty())
		{
			invalidate();
			return;
		}

		int[] input = new int[selected.size()];
		for(int i = 0; i < input.length; i++)
			input[i] = selected.get(i);

		boolean ok;
		// In verify mode the whole sequence must match, order included, and a null password never
		// matches; in draw mode any sequence of at least MIN_POINTS points passes.
		if(status == 1)
			ok = Arrays.equals(input, indexs);
		else
			ok = input.length >= MIN_POINTS;

		// The wipe is posted before the listener runs, so a listener that calls clearCurrent
		// cancels it.
		if(ok)
		{
			invalidate();
			postDelayed(clearRunnable, CLEAR_DELAY);
			if(onCompleteListener != null)
				onCompleteListener.onComplete(input);
		}
		else
		{
			// A negative errorTimes stays as is and means no limit; a positive one counts down,
			// e.g. 3 reaches 0 after three wrong strokes and further strokes are refused at
			// ACTION_DOWN.
			if(status == 1 && errorTimes > 0)
				errorTimes--;
			showError = true;
			invalidate();
			postDelayed(clearRunnable, CLEAR_DELAY);
			if(onCompleteListener != null)
				onCompleteListener.onError();
		}
	}

	/**
	 * 清除当前已连接的点。
	 */
	public void clearCurrent()
	{
		// Also ends any stroke in progress, so further moves are ignored until the next
		// ACTION_DOWN.
		removeCallbacks(clearRunnable);
		selected.clear();
		showError = false;
		drawing = false;
		moveX = moveY = -1;
		invalidate();
	}

	/**
	 * 设置是否显示手指轨迹（连接的点和连线）。
	 */
	public void setShow(boolean show)
	{
		this.show = show;
		invalidate();
	}

	/**
	 * 设置状态：0 绘制（设置新密码），1 验证（与 {@link #setIndexs(int[])} 比较）。
	 */
	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * 设置验证用的密码。
	 */
	public void setIndexs(int[] indexs)
	{
		this.indexs = indexs;
	}

	/**
	 * 设置验证状态下允许输错的次数。
	 */
	public void setErrorTimes(int errorTimes)
	{
		this.errorTimes = errorTimes;
	}

	public void setOnCompleteListener(OnCompleteListener onCompleteListener)
	{
		this.onCompleteListener = onCompleteListener;
	}

	/**
	 * 输入完成的回调。
	 */
	public interface OnCompleteListener
	{
		/**
		 * 输入有效（绘制状态下点数足够，或验证状态下与密码一致）。
		 *
		 * @param indexs 本次输入经过的点的序号
		 */
		void onComplete(int[] indexs);

		/**
		 * 输入无效（点数不足或与密码不一致）。
		 */
		void onError();
	}
}
