/*
 * Draws a full ring in roundColor and overlays an arc in roundProgressColor that starts at the top
 * and sweeps progress/max of a full turn. Colors and ring width start from resource defaults and
 * can be changed through setters. Only setProgress invalidates, so changes made by the other
 * setters show on the next redraw.
 */
package jalrorix.booksdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import jalrorix.booksdk.R;

public class RoundProgressBar extends View {
    /**
     * 画笔对象
     */
    private Paint paint;

    /**
     * 圆环的颜色
     */
    private int roundColor;

    /**
     * 圆环进度的颜色
     */
    private int roundProgressColor;

    /**
     * 圆环的宽度
     */
    private float roundWidth;

    /**
     * 最大进度
     */
    private int max = 100;

    /**
     * 当前进度
     */
    private int progress;

    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private RectF arcRect;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        roundColor = ContextCompat.getColor(context, android.R.color.white);// 圆环颜色
        roundProgressColor = ContextCompat.getColor(context, R.color.theme_color); // 圆环进度颜色
        roundWidth = dipToPx(context, 3); // 设置默认的圆环宽度
        arcRect = new RectF();

        // 先初始化画笔
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true); // 去锯齿
    }

    /**
     * Scales by screen density: 3dp at density 2 gives 6px.
     */
    static float dipToPx(Context context, float dipValue){
        float scale = context.getResources().getDisplayMetrics().density;
        return dipValue * scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        // The radius is inset by half the stroke so the ring stays inside the view: 100x100 with
        // stroke 6 gives 50 - 3 = 47.
        float radius = Math.min(cx, cy) - roundWidth / 2; // 圆的半径

        paint.setStrokeWidth(roundWidth);
        paint.setColor(roundColor); //绘制圆环
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(roundProgressColor); //绘制圆环进度
        arcRect.left = cx - radius;
        arcRect.top = getHeight() / 2 - radius;
        arcRect.right = cx + radius;
        arcRect.bottom = getHeight() / 2 + radius;
        // 270 degrees is the top. The sweep uses integer math: progress 25 of 100 gives 90
        // degrees, and 1 of 7 truncates to 51.
        canvas.drawArc(arcRect, 270, 360 * progress / max, false, paint);
    }

    public void setRoundColor(int roundColor) {
        this.roundColor = roundColor;
    }

    public void setRoundProgressColor(int roundProgressColor) {
        this.roundProgressColor = roundProgressColor;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setMax(int max) {
        // A positive max keeps the division in onDraw defined; progress already stored is not
        // re-clamped.
        if (max <= 0) {
            throw new IllegalArgumentException("max must > 0");
        }
        this.max = max;
    }

    public void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("invalid progress");
        }
        // Negative progress throws, and values above max are clamped to max.
        this.progress = progress > max ? max : progress;
        invalidate();
    }
}
