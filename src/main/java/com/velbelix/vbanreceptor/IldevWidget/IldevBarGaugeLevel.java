/*
 * A view that reads the same XML attributes as the bar gauge (LED count, orientation, separator)
 * and keeps warning and danger thresholds as plain values. Unlike the gauge, it turns no threshold
 * into an LED index. onDraw derives the per-LED size the same way the gauge does, then prepares a
 * text paint from a colour resource.
 */
package com.velbelix.vbanreceptor.IldevWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.velbelix.vbanreceptor.R;

public class IldevBarGaugeLevel extends View
{
    Paint paint = new Paint();
    private int _numLeds;
    private IldevBarGauge.BarOrientation _orientation;
    private float _maxValue;
    private float _minValue;
    private float _warningThreshold;
    private float _dangerThreshold;
    private boolean _holdPeak;
    private float _peakValue;
    private boolean _reverse;
    private Boolean _separator;

    public IldevBarGaugeLevel(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        // Reads the gauge's styleable, so both views are configured with the same attribute set
        // and indices.
        TypedArray ta = c.getTheme().obtainStyledAttributes(attrs, R.styleable.IldevBarGauge, 0, 0);
        try {
            // Attribute indices: 0 = number of leds, 1 = orientation, 2 = separator
            _numLeds = ta.getInteger(0, 25);
            _orientation = IldevBarGauge.BarOrientation.fromInteger(ta.getInteger(1, 0));
            _separator = ta.getBoolean(2, true);
        } finally {
            ta.recycle();
        }
    }

    /**
     * Stores the value only; with no index to compute, the result does not depend on the LED
     * count.
     */
    public void setWarningThreshold(float warningThreshold) {

            _warningThreshold = warningThreshold;

        invalidate();
        requestLayout();
    }

    public float getWarningThreshold() {
        return _warningThreshold;
    }

    public void setDangerThreshold(float dangerThreshold) {
            _dangerThreshold = dangerThreshold;
        
        invalidate();
        requestLayout();
    }

    public float getDangerThreshold() {
        return _dangerThreshold;
    }

    private void setDefaults()
    {
        //Prepare default values
        _maxValue = 2;
        _minValue = -48;
        _numLeds = 25;
        setWarningThreshold(-24);
        setDangerThreshold(0);
        _holdPeak = false;
        _reverse = false;
        _separator = true;

    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);

        Rect rect = new Rect();

        int ledHeight;
        int ledWidth;

        //Calculate
        if (_orientation == IldevBarGauge.BarOrientation.VERTICAL) {
            //VERTICAL
            ledHeight = (int)Math.floor(canvas.getHeight() / _numLeds);
            ledWidth = canvas.getWidth();
        } else {
            //HORIZONTAL
            ledWidth = (int)Math.ceil(canvas.getWidth() / _numLeds);
            ledHeight = canvas.getHeight();
        }

        //Separators
        if (_separator)
        {
            if (_orientation == IldevBarGauge.BarOrientation.VERTICAL) {
                ledHeight = ledHeight - 2;
            }
            else
            {
                ledWidth = ledWidth - 2;
            }
        }

        // The text colour is resolved from its resource on each draw; Paint.setTextSize takes the
        // size in pixels.
        paint.setColor(ContextCompat.getColor(getContext(),R.color.vban_textColor));
        paint.setTextSize(18);
    }

}
