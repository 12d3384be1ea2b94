/*
 * Draws a horizontal glucose bar: low and mid segments sized in proportion to the range limits, an
 * indicator icon placed at the result, and labels centered on those positions. The range, result
 * and unit setters only store fields. All drawing happens in a runnable posted from
 * onFinishInflate, which reads those fields when it runs after layout, so the setters must be
 * called before then.
 */
package com.lorvevan.gmatesmartplus.com;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.R;

public class CustomDetailBar extends LinearLayout {
    private FrameLayout     frameBar;
    private View            linearLow, linearMid, linearHigh;

    private ImageView       barIndicator;
    private ImageView       imgvBarIndicator;
    private TextView        txtResult;
    private TextView        txtViewLowRange, txtViewHighRange;
    private TextView        txtViewLowArea, txtViewMidArea, txtViewHighArea;

    /**
     * When uniStr is mmol/L, the runnable divides both range limits by 18.
     */
    private float           lowRange = 0;
    private float           midRange = 0;
    private float           glucoseResult = 0;
    /**
     * Upper end of the bar scale; it switches to PHCommon.fMaxGlcMeasure for mmol/L.
     */
    private float           maxValue = PHCommon.nMaxGlcMeasure;
    private String          uniStr = "";

    public CustomDetailBar(Context context) {
        super(context);
        initView(context,null);
    }

    public CustomDetailBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context,attrs);
    }

    /**
     * Setters only store values; nothing redraws until the posted runnable reads them.
     */
    public void setLowRange( float lowRange) {
        this.lowRange = lowRange;
    }


    public double getLowRange() {
        return this.lowRange;
    }

    public float getMidRange() {
        return  this.midRange;
    }

    public void setMidRange( float midRange) {
        this.midRange = midRange;
    }

    public float getGlucoseResult() {
        return this.glucoseResult;
    }
    public void setGlucoseResult( float glucoseResult) {
        this.glucoseResult = glucoseResult;
    }

    public String getUniStr() { return this.uniStr; }
    public void setUniStr(String uniStr){
        this.uniStr = uniStr;
    }


    private void initView(Context context,AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the bar layout into this view; its children are looked up in onFinishInflate.
        inflater.inflate(R.layout.co_detail_linearbar, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frameBar = (FrameLayout)findViewById(R.id.FrameLayout_Bar);
        linearLow = findViewById(R.id.Low_Bar);
        linearMid = findViewById(R.id.Mid_Bar);
        linearHigh = findViewById(R.id.High_Bar);
        barIndicator = (ImageView)findViewById(R.id.ImageView_Bar_Indicator);
        txtResult = (TextView)findViewById(R.id.TextView_Result);
        txtViewLowRange = (TextView)findViewById(R.id.TextView_LowRange);
        txtViewHighRange = (TextView)findViewById(R.id.TextView_HighRange);
        txtViewLowArea = (TextView)findViewById(R.id.TextView_LowArea);
        txtViewMidArea = (TextView)findViewById(R.id.TextView_NormalArea);
        txtViewHighArea = (TextView)findViewById(R.id.TextView_HighArea);

        // Layout sizes are only known after the bar has been measured
        frameBar.post(new Runnable() {
            @Override
            public void run() {
                // Converts the stored range fields in place, so the labels and getters afterwards
                // return mmol/L values; glucoseResult is not converted and must already be in
                // mmol/L.
                if(uniStr.equals("mmol/L")) {
                    maxValue = PHCommon.fMaxGlcMeasure;
                    lowRange = lowRange/18f;
                   midRange = midRange/18f;
                }
                // Maps values to pixels proportionally: with a 300 px bar and maxValue 600,
                // lowRange 70 gives lowX 35 and midRange 180 gives midX 90.
                float actualX = frameBar.getWidth();
                float  lowX = lowRange*actualX/maxValue;
                float  midX= midRange*actualX/maxValue;
                float meterX = glucoseResult *actualX/maxValue;
                ViewGroup.LayoutParams linearLayoutParams_low = linearLow.getLayoutParams();
                linearLayoutParams_low.width = (int)lowX;
                linearLow.setLayoutParams(linearLayoutParams_low);

                // The mid segment gets width midX, the full distance from the left edge, not midX
                // minus lowX.
                ViewGroup.LayoutParams linearLayoutParams_mid = linearMid.getLayoutParams();
                linearLayoutParams_mid.width = (int)midX;
                linearMid.setLayoutParams(linearLayoutParams_mid);


                // Negative results are pinned to the bar's left edge.
                if(meterX < 0 )
                    meterX = 0;

                Log.e("MyTag","meterX " + meterX );

                barIndicator.setX(meterX);

                // Classifies by pixel position: with lowX 35 and midX 90, meterX 90 is still
                // normal, and only values strictly outside the band count as high or low; the
                // normal case leaves the text color unchanged.
                if(meterX > midX)
                {
                    barIndicator.setImageResource(R.drawable.reviewdata_now_high);
                    txtResult.setTextColor(ContextCompat.getColor(getContext(), R.color.glc_result_high));
                }
                else if(meterX< lowX )
                {
                    barIndicator.setImageResource(R.drawable.reviewdata_now_low);
                    txtResult.setTextColor(ContextCompat.getColor(getContext(), R.color.glc_result_low));
                }
                else
                    barIndicator.setImageResource(R.drawable.reviewdata_now);

                // mmol/L shows one decimal; otherwise values are truncated to int, so 99.9
                // displays as 99.
                if(uniStr.equals("mmol/L")) {
                    txtResult.setText(String.format("%.1f",glucoseResult ));
                    txtViewLowRange.setText(String.format("%.1f",lowRange));
                    txtViewHighRange.setText(String.format("%.1f",midRange));
                }
                else {
                    txtResult.setText(String.format("%d", (int)(glucoseResult)));
                    txtViewLowRange.setText(String.format("%d", (int)(lowRange)));
                    txtViewHighRange.setText(String.format("%d", (int)(midRange)));
                }

                // Centers the result text on the indicator, clamped so it cannot start left of
                // zero; getWidth()/2 is integer division.
                float txtX  = meterX - txtResult.getWidth()/2;
                if(txtX < 0)
                    txtX = 0;

                txtResult.setX(txtX);
                // Range labels are centered on their boundary pixels without clamping.
                txtViewLowRange.setX(lowX - txtViewLowRange.getWidth()/2);
                txtViewHighRange.setX(midX - txtViewHighRange.getWidth()/2);
                // Centers the normal-area label midway between the boundaries: lowX 35 and midX 90
                // give a centre of 62.5.
                txtViewMidArea.setX(lowX + (midX - lowX )/2f - txtViewMidArea.getWidth()/2);
            }
        });

    }
}
