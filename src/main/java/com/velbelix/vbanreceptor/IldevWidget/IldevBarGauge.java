/*
 * A segmented level meter view that draws a row or column of rectangular LEDs. setLevel maps a
 * float between _minValue and _maxValue to a range of lit LED indices. The warning and danger
 * setters turn their thresholds into the first LED index of each colour band, using the current
 * LED count and value range. onDraw then paints every LED in its band colour, at full alpha when
 * lit and dimmed otherwise. The constructor fills in defaults first, then applies the LED count,
 * orientation and separator flag from XML attributes.
 */
package com.velbelix.vbanreceptor.IldevWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.velbelix.vbanreceptor.R;

public class IldevBarGauge extends View
{

    /**
     * Index value that disables a colour band; onDraw applies a band only when its index is 0 or
     * more.
     */
    static final int LEDS_NOT_USED = -1;
    Paint paint = new Paint();

    private int _numLeds;
    private float _level;
    private BarOrientation _orientation;
    private float _maxValue;
    private int _backgroundColor;
    private int _separatorColor;
    private float _minValue;
    private int _indexStartLighted;
    private int _indexEndLighted;
    private int _indexWarning;
    private int _indexDanger;
    private float _warningThreshold;
    private float _dangerThreshold;
    private boolean _holdPeak;
    private float _peakValue;
    private boolean _reverse;
    private Boolean _separator;

    private int _ledColorDefault;
    private int _ledColorWarning;
    private int _ledColorDanger;

    public IldevBarGauge(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        // Defaults run first; setNumLeds then recomputes the threshold indices for the LED count
        // that the attribute sets.
        setDefaults();
        TypedArray ta = c.getTheme().obtainStyledAttributes(attrs, R.styleable.IldevBarGauge, 0, 0);
        try {
            // Attribute indices: 0 = number of leds, 1 = orientation, 2 = separator
            setNumLeds(ta.getInteger(0, 25));
            _orientation = BarOrientation.fromInteger(ta.getInteger(1, 0));
            _separator = ta.getBoolean(2, true);
        } finally {
            ta.recycle();
        }
    }

    public void setLevel(float level) {
        _level = level;
        boolean changed = false;

        // At or below the minimum, the start index moves past the last LED, so no i satisfies i >=
        // start and the bar is dark; the default level of -200 starts it dark.
        int indexStartLighted = _level > _minValue ? 0 : _numLeds;
        if (indexStartLighted != _indexStartLighted) {
            _indexStartLighted = indexStartLighted;
            changed = true;
        }

        // Linear map from level to LED count. With the defaults (-48 to 2, 25 LEDs) each LED spans
        // 2, so level -10 gives 38 / 50 * 25 = 19 and LEDs 0 to 18 light. Levels above the maximum
        // give more than _numLeds, which simply lights every LED.
        int indexEndLighted = (int)((_level - _minValue) / (_maxValue - _minValue) * _numLeds);
        if (indexEndLighted != _indexEndLighted) {
            _indexEndLighted = indexEndLighted;
            changed = true;
        }

        // Redraw only when the lit range moves, so level changes within one LED step cost no
        // redraw.
        if (changed) {
            invalidate();
            requestLayout();
        }

    }

    public float getLevel() {
        return _level;
    }

    public int getNumLeds() {
        return _numLeds;
    }

    /**
     * The warning and danger indices are recomputed for the new count.
     */
    public void setNumLeds(int numleds) {
        _numLeds = numleds;
        setWarningThreshold(_warningThreshold);
        setDangerThreshold(_dangerThreshold);
        invalidate();
        requestLayout();
    }

    public BarOrientation getOrientation() {
        return _orientation;
    }

    public void setOrientation(BarOrientation orientation) {
        // No invalidate here, so a new orientation shows only at the next draw.
        _orientation = orientation;
    }

    public void setWarningThreshold(float warningThreshold) {
        _warningThreshold = warningThreshold;
        // Value span covered by one LED; with the defaults (-48 to 2, 25 LEDs) it is 2.
        float thresholdStep = (_maxValue - _minValue) / _numLeds;

        // A NaN threshold turns the warning band off.
        if (!Float.isNaN(warningThreshold)) {
            // Counts LEDs down from the top: with the defaults, warning -24 gives 25 - (2 + 24) /
            // 2 = 12, so LED 12, whose value is -48 + 12 * 2 = -24, is the first warning LED.
            _indexWarning = (int)(_numLeds - (_maxValue - _warningThreshold) / thresholdStep);
        } else {
            _indexWarning = LEDS_NOT_USED;
        }

        invalidate();
        requestLayout();
    }

    public float getWarningThreshold() {
        return _warningThreshold;
    }

    public void setDangerThreshold(float dangerThreshold) {
        _dangerThreshold = dangerThreshold;
        float thresholdStep = (_maxValue - _minValue) / _numLeds;

        if (!Float.isNaN(dangerThreshold)) {
            // Same mapping as the warning index; the default danger threshold of 0 gives 25 - 2 /
            // 2 = 24, so only the top LED is danger-coloured.
            _indexDanger = (int)(_numLeds - (_maxValue - _dangerThreshold) / thresholdStep);
        } else {
            _indexDanger = LEDS_NOT_USED;
        }

        invalidate();
        requestLayout();
    }

    public float getDangerThreshold() {
        return _dangerThreshold;
    }

    /**
     * The range and LED count are assigned before the threshold setters run, because those setters
     * read all three fields.
     */
    private void setDefaults()
    {
        _backgroundColor = Color.BLACK;
        _separatorColor = Color.BLACK;

        // These hold colour resource IDs, not colour values; onDraw resolves them through
        // ContextCompat.getColor on every LED.
        _ledColorDefault = R.color.ILDEV_VUMETER_NORMAL;
        _ledColorWarning = R.color.ILDEV_VUMETER_WARNING;
        _ledColorDanger = R.color.ILDEV_VUMETER_DANGER;

        //Prepare default values
        _maxValue = 2;
        _minValue = -48;
        _level = -200;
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
        if (_orientation == BarOrientation.VERTICAL) {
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
            if (_orientation == BarOrientation.VERTICAL) {
                // Two pixels come off each LED along the stacking direction, which leaves the gap
                // between neighbouring LEDs.
                ledHeight = ledHeight - 2;
            }
            else
            {
                ledWidth = ledWidth - 2;
            }
        }

        paint.setStyle(Paint.Style.FILL);


        //Draw
        int top = 0, bottom = 0, left = 0, right = 0;
        for(int i=0;i<_numLeds;i++)
        {
            if (_reverse)
            {
                //RTL not supported: previous coordinates are reused
            }
            else
            {
                //LTR
                if (_separator)
                {
                    // Vertical LEDs stack from the bottom, each step being ledHeight plus 2. With
                    // a height of 500 and 25 LEDs, ledHeight is 18, LED 0 spans 481 to 499 and LED
                    // 1 spans 461 to 479.
                    bottom = (_orientation == BarOrientation.VERTICAL) ? canvas.getHeight() - (ledHeight*i) - (i*2) - 1 : 0;
                    top = (_orientation == BarOrientation.VERTICAL) ? bottom - ledHeight : 0;
                    // Horizontal LEDs step by the reduced width: with a width of 300, ledWidth is
                    // 10, LED 0 spans x 1 to 10 and LED 1 spans 11 to 20.
                    left = (_orientation == BarOrientation.VERTICAL) ? 0 : 1 + (i * ledWidth);
                    right = (_orientation == BarOrientation.VERTICAL) ? ledWidth : left + ledWidth - 1;
                }
                else
                {
                    bottom = (_orientation == BarOrientation.VERTICAL) ? canvas.getHeight() - (ledHeight*i) : 0;
                    top = (_orientation == BarOrientation.VERTICAL) ? bottom - ledHeight : 0;
                    left = (_orientation == BarOrientation.VERTICAL) ? 0 : (i * ledWidth);
                    right = (_orientation == BarOrientation.VERTICAL) ? ledWidth : left + ledWidth;
                }
            }

            rect.set(left, top, right, bottom);
            paint.setColor(ContextCompat.getColor(getContext(),_ledColorDefault));

            // Lit when i is in the half-open range [start, end).
            Boolean isOn = (i >= _indexStartLighted && i < _indexEndLighted);

            //Warning and danger colours
            if (_indexDanger >= 0 && i >= _indexDanger)
            {
                paint.setColor(ContextCompat.getColor(getContext(),_ledColorDanger));
            }
            else if (_indexWarning >= 0 && i >= _indexWarning)
            {
                paint.setColor(ContextCompat.getColor(getContext(),_ledColorWarning));
            }

            // Unlit LEDs keep their band colour at alpha 51 of 255, so the full scale and its
            // bands stay visible when dark.
            if (isOn) {
                paint.setAlpha(255);
            } else {
                paint.setAlpha(51);
            }


            canvas.drawRect(rect, paint);

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public enum BarOrientation
    {
        VERTICAL,
        HORIZONTAL;

        /**
         * Maps the XML orientation value: 0 is vertical, 1 is horizontal, and anything else
         * returns null. onDraw tests only for VERTICAL, so a null orientation draws as horizontal.
         */
        public static  BarOrientation fromInteger(int orientation)
        {
            switch(orientation) {
                case 0:
                    return VERTICAL;
                case 1:
                    return HORIZONTAL;
            }
            return null;
        }

    }


}
