package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The overlay: an orange-red tint at the filter level's alpha, then black at the dim alpha.
 * The brightness level is scaled by 2.25 into an alpha, as the service scales the levels it sets.
 */
public class FilterView extends View {

    private final Paint paintTint = new Paint();
    private final Paint paintDim = new Paint();

    public FilterView(Context context, int temperatureLevel, int brightnessLevel) {
        super(context);
        paintTint.setColor(Color.rgb(148, 42, 10));
        paintDim.setColor(Color.BLACK);
        setPaintTint(temperatureLevel);
        setPaintDim((int) (brightnessLevel * 2.25));
    }

    public void setPaintTint(int alpha) {
        paintTint.setAlpha(alpha);
    }

    public void setPaintDim(int alpha) {
        paintDim.setAlpha(alpha);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPaint(paintTint);
        canvas.drawPaint(paintDim);
    }
}
