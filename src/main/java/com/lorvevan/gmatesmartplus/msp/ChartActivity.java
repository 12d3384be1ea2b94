/*
 * Shows stored blood glucose readings as five time charts in tabs, covering 1, 7, 14, 30 and 60
 * days. After the layout is set, onPostCreate reads the saved unit to fix the y-axis range and
 * unit label, builds the five tabs, then calls openChart once per tab index. Each openChart call
 * reads glcTable through SmartDBHelper, plots every record whose unit column is "blood", asks
 * getBloodGLCAverage for the average over the same span to show in the title, and adds the chart
 * view to that tab's layout. The y-axis fields and mainUnitStr must be set before openChart runs,
 * since every chart reads them.
 */
package com.lorvevan.gmatesmartplus.msp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartActivity extends BaseActivity {
	/**
	 * Holds the view built by the most recent openChart call; each call replaces it, so after
	 * setup it refers to the 60-day chart.
	 */
	private GraphicalView mChart;
	
	/**
	 * 86,400,000 ms; it is a long, so products such as ONE_DAY * 60 = 5,184,000,000 go past the
	 * int range without overflowing.
	 */
	final long ONE_DAY = 24 * 60 * 60 * 1000; // one day
	
	/**
	 * Starts with a space because it is appended straight after the number in chart titles;
	 * openChart also compares it with " mmol/L", so the two strings must match exactly, space
	 * included.
	 */
	String mainUnitStr = "";
	/**
	 * Rebuilt by each openChart call from that tab's average; it only carries text into the
	 * current chart title.
	 */
	String averageValueStr = "";
	
	/**
	 * Set in onPostCreate from the unit preference before any chart is built; used for the y-axis
	 * range and for the pan and zoom limits.
	 */
	double yAxisMinValue;
	double yAxisMaxValue;
	TabHost tabHost;
	
	/**
	 * Each database method creates a new helper here and closes it before returning, so no open
	 * database is kept between calls.
	 */
	SmartDBHelper glcHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must contain the tab host with id android.R.id.tabhost and the LinearLayouts
		// tab1 to tab5 that onPostCreate and openChart look up.
		setContentView(R.layout.activity_chart);

	}
	
	/**
	 * Runs after onCreate has set the content view, so the findViewById calls below can reach the
	 * tab host and tab layouts.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// A missing preference falls back to mg/dL, and so does any stored value other than
		// exactly "mmol/L".
		SharedPreferences pref = getSharedPreferences("GMATESMART",
				Context.MODE_PRIVATE);
		String unit = pref.getString("userUnit", "mg/dL");

		if (unit.equals("mmol/L")) {
			
			yAxisMinValue = 0.0;
			// Upper bound comes from the PHCommon constant for the chosen unit; the lower bound is
			// 0 for both units.
			yAxisMaxValue = PHCommon.fMaxGlcMeasure;
			
			mainUnitStr = " mmol/L";
			
		} else {
			
			yAxisMinValue = 0.0;
			yAxisMaxValue = PHCommon.nMaxGlcMeasure;

			mainUnitStr = " mg/dL";
		}

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		
		// setup() must run before addTab when the TabHost is found by id rather than provided by a
		// TabActivity.
		tabHost.setup();
		// Your first tab
		
        TabHost.TabSpec tabSpec1  = tabHost.newTabSpec("tag1");
        // Tabs tab1 to tab5 are the same LinearLayouts openChart adds its charts to, matching
        // chart types 0 to 4 in order.
        tabSpec1.setContent(R.id.tab1);
        tabSpec1.setIndicator(getResources().getString(R.string.CHART_1DAY_TITLE));
        tabHost.addTab(tabSpec1);


        TabHost.TabSpec tabSpec2  = tabHost.newTabSpec("tag2");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator(getResources().getString(R.string.CHART_7DAY_TITLE));
        tabHost.addTab(tabSpec2);
 

        TabHost.TabSpec tabSpec3  = tabHost.newTabSpec("tag3");
        tabSpec3.setContent(R.id.tab3);
        tabSpec3.setIndicator(getResources().getString(R.string.CHART_14DAY_TITLE));
        tabHost.addTab(tabSpec3);


        TabHost.TabSpec tabSpec4  = tabHost.newTabSpec("tag4");
        tabSpec4.setContent(R.id.tab4);
        tabSpec4.setIndicator(getResources().getString(R.string.CHART_30DAY_TITLE));
        tabHost.addTab(tabSpec4);

        TabHost.TabSpec tabSpec5  = tabHost.newTabSpec("tag5");
        tabSpec5.setContent(R.id.tab5);
        tabSpec5.setIndicator(getResources().getString(R.string.CHART_60DAY_TITLE));
        tabHost.addTab(tabSpec5);

		// The 1-day tab is shown first; the other four charts are still built right away below.
		tabHost.setCurrentTab(0);
		
		// Tab index i gets chartType i, which picks its time window, title string, date pattern
		// and target layout; each call reads the whole table again.
		openChart(0);
		openChart(1);
		openChart(2);
		openChart(3);
		openChart(4);
		
		// Each tab indicator has its title recolored to opaque dark gray (0xFF232323) and its
		// background replaced with the app's indicator drawable.
		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i=0;i<tabWidget.getChildCount();i++)
        {
              View view = tabWidget.getChildAt(i);
             TextView title=(TextView) view.findViewById(android.R.id.title);
             title.setTextColor(0xFF232323);
             if(title!=null) {
                    view.setBackgroundResource(R.drawable.tab_indicator_ab_smart_neo);
                  }
            
        }		
		

	}
	
	/**
	 * Builds one chart for chartType 0 to 4 (1, 7, 14, 30, 60 days) and adds it to that tab. The
	 * series holds every blood record in the table; only the x range limits what is visible, and
	 * panning can reach older points. With an empty table it returns before adding any view, so
	 * that tab stays blank.
	 */
	private void openChart(int chartType){
		TimeSeries glcSeries = new TimeSeries("glucose result");
		
		// Read from DB
		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();
		// Ascending order so points enter the series oldest first. In this column list glc is
		// index 2, datetime index 5 and unit index 6, matching the getters below.
		Cursor c = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime asc", null);
			
		Calendar myCal = Calendar.getInstance(Locale.getDefault());
		long nowTime = myCal.getTimeInMillis();
		myCal.getTimeZone().getOffset(nowTime);
		
		int count = c.getCount();
		
		long commonDateTime = 0;

		if(count == 0 || c == null){
			// No records: no chart is drawn
			c.close();
			glcHelper.close();
			return;
			
		}else{
			
			// Walks backward from the newest row and stops at the first "blood" row. If no row is
			// blood, commonDateTime stays 0 and every window below is placed around time 0, e.g.
			// the 1-day window spans -43,200,000 to 43,200,000 ms.
			c.moveToLast();
			
			// Find the time of the latest blood record
			do{
				
				String unitStr = c.getString(6);
				
				if(unitStr.equals("blood")){
					
					commonDateTime = c.getLong(5);
					
					break;
				}
				
				c.moveToPrevious();
								
			}while(!c.isBeforeFirst());
			
			// Second pass, oldest to newest; the table has at least one row here, so running the
			// body once before testing isAfterLast reads a real row.
			c.moveToFirst();
			
			do{
				
				String unitStr = c.getString(6);
				
				if(unitStr.equals("blood")){
					
					long dateTimeL = c.getLong(5);
					
					String mgValue = c.getString(2);
					
					// glc is stored as text in mg/dL; a value that is not an integer string throws
					// NumberFormatException, which nothing here catches.
					int glcValue = Integer.parseInt(mgValue);
					
					// Divides by 18 to get mmol/L, then keeps one decimal: 100 mg/dL gives 5.5555,
					// times 10 rounds to 56, so 5.6; 126 mg/dL gives exactly 7.0.
					float mmolValueFloat = (float)glcValue / 18.0f;
					
					// round to one decimal position
					double mmolValue = Math.round(mmolValueFloat * 10) / 10.0;
					
					Date longDate = new Date(dateTimeL);
					
					// Only the value for the saved unit is plotted; the mmol/L figure is computed
					// for every blood record either way.
					if(mainUnitStr.equals(" mmol/L")){
						
						glcSeries.add(longDate, mmolValue);
					}else{
						glcSeries.add(longDate, glcValue);
					}
					
					Log.d("My Tag", "Date: " + longDate);
					Log.d("My Tag", "glcvalue: " + glcValue);

				}

				c.moveToNext();
				
			}while(!c.isAfterLast());
		}	
		
		c.close();
		glcHelper.close();
		
		XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
		

		// This single series is drawn by the single series renderer added to
		// multipleSeriesRenderer further down.
		dataSet.addSeries(glcSeries);
		
		
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setColor(Color.WHITE);

		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setFillPoints(true);
		
		// Each point shows its value as text in 10 dp labels, joined by a line half a dp wide.
		seriesRenderer.setDisplayChartValues(true); 
		seriesRenderer.setChartValuesTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));

		seriesRenderer.setLineWidth(PHLib.convertDpToPixel(0.5f, ChartActivity.this));
		
		XYMultipleSeriesRenderer multipleSeriesRenderer = new XYMultipleSeriesRenderer();
		
		// Top, left, bottom, right
		int [] MARGIN = new int[] {60, (int)PHLib.convertDpToPixel(40, ChartActivity.this), 0, 30};
		
		// Only the left margin is converted from dp; the top and right values are raw pixel
		// counts.
		multipleSeriesRenderer.setMargins(MARGIN);
		
		
		// Average value 
		
		int averageBloodGLCThisTime = getBloodGLCAverage(chartType);
		
		
		// The average arrives as a whole mg/dL value and is converted only for display: 110 mg/dL
		// becomes 110 / 18 = 6.11, shown as "6.1". String.format uses the default locale, so the
		// decimal mark follows the device settings.
		if(mainUnitStr.equals(" mmol/L")){

			averageValueStr = String.format("%.1f",averageBloodGLCThisTime / 18.0f);
			 
		}else{
			averageValueStr = Integer.toString(averageBloodGLCThisTime);
		}
		
		
		long latestBloodTime = commonDateTime;
		
		// 43,200,000 ms. Each window ends this far past the newest blood record, so the newest
		// point is drawn half a day in from the right edge rather than on it.
		long ad12Hour =  60 * 60 * 1000 * 12; // Add 12 hours
		
		long xAxisMinValue = 0L;
		long xAxisMaxValue = 0L;
		// Date pattern for the x-axis labels; every case below replaces it to suit its span.
		String format = "dd-MMM-yyyy hh:mmaa";
		
		LinearLayout layout = null;
		
		// Chart Title with average value
		switch(chartType){
		
		// Example: newest blood record at 08:00 gives xAxisMaxValue at 20:00 that day and
		// xAxisMinValue at 20:00 the day before.
		case 0: // ran date type
			
			latestBloodTime = commonDateTime;
			
			xAxisMaxValue = latestBloodTime + ad12Hour;
			xAxisMinValue = xAxisMaxValue - ONE_DAY;
			
			// Each case repeats the same renderer settings; only the span, title string, date
			// pattern and target layout differ, so a styling change made in one case does not
			// reach the others.
			multipleSeriesRenderer.setChartTitle(getResources().getString(R.string.CHART_1DAY_AVERAGE_TITLE) + averageValueStr + mainUnitStr);
			multipleSeriesRenderer.setChartTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
			multipleSeriesRenderer.setAxesColor(Color.YELLOW);
			
			multipleSeriesRenderer.setXLabels(6);
	
			multipleSeriesRenderer.setAxisTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
			multipleSeriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
			multipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
			multipleSeriesRenderer.setYLabelsPadding(PHLib.convertDpToPixel(3, ChartActivity.this));
			multipleSeriesRenderer.setYLabelsVerticalPadding(PHLib.convertDpToPixel(- 3, ChartActivity.this));

			multipleSeriesRenderer.setLabelsTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
	
			// Y range is fixed from the unit preference, so readings above the top value are drawn
			// beyond the visible area.
			multipleSeriesRenderer.setYAxisMin(yAxisMinValue);
			multipleSeriesRenderer.setYAxisMax(yAxisMaxValue);
			
			multipleSeriesRenderer.setYLabels(10);	
			
			multipleSeriesRenderer.setXAxisMax(xAxisMaxValue);
			multipleSeriesRenderer.setXAxisMin(xAxisMinValue);
			
			format = "E HH:mm"; // Only one und twenty four hour. no date time 

			// Chosen per case and used after the switch for addView; every case assigns a layout.
			layout = (LinearLayout) findViewById(R.id.tab1);			
			
			break;
			
		// 7 days ending 12 hours after the newest blood record; labels show day of month, weekday
		// and 24-hour time.
		case 1: //ran week type
			latestBloodTime = commonDateTime;
			xAxisMaxValue = latestBloodTime + ad12Hour;
			xAxisMinValue = xAxisMaxValue - ONE_DAY * 7;
			
			format = "dd E HH:mm";
			
			multipleSeriesRenderer.setChartTitle(getResources().getString(R.string.CHART_7DAY_AVERAGE_TITLE) + averageValueStr + mainUnitStr);
			multipleSeriesRenderer.setChartTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
			multipleSeriesRenderer.setAxesColor(Color.YELLOW);
			
			multipleSeriesRenderer.setXLabels(6);
	
			multipleSeriesRenderer.setAxisTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
			multipleSeriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
			multipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
			multipleSeriesRenderer.setYLabelsPadding(PHLib.convertDpToPixel(3, ChartActivity.this));
			multipleSeriesRenderer.setYLabelsVerticalPadding(PHLib.convertDpToPixel(- 3, ChartActivity.this));

			multipleSeriesRenderer.setLabelsTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
	
			multipleSeriesRenderer.setYAxisMin(yAxisMinValue);
			multipleSeriesRenderer.setYAxisMax(yAxisMaxValue);
	
			multipleSeriesRenderer.setYLabels(10);	
			
			multipleSeriesRenderer.setXAxisMax(xAxisMaxValue);
			multipleSeriesRenderer.setXAxisMin(xAxisMinValue);			
			
			layout = (LinearLayout) findViewById(R.id.tab2);			
			
			break;
			
		// Same as the 7-day case, with a 14-day span.
		case 2://ran 2week type
			latestBloodTime = commonDateTime;
			xAxisMaxValue = latestBloodTime + ad12Hour;
			xAxisMinValue = xAxisMaxValue - ONE_DAY * 14;
			
			format = "dd E HH:mm";
			
			multipleSeriesRenderer.setChartTitle(getResources().getString(R.string.CHART_14DAY_AVERAGE_TITLE) + averageValueStr + mainUnitStr);
			multipleSeriesRenderer.setChartTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
			multipleSeriesRenderer.setAxesColor(Color.YELLOW);
			
			multipleSeriesRenderer.setXLabels(6);
	
			multipleSeriesRenderer.setAxisTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
			multipleSeriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
			multipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
			multipleSeriesRenderer.setYLabelsPadding(PHLib.convertDpToPixel(3, ChartActivity.this));
			multipleSeriesRenderer.setYLabelsVerticalPadding(PHLib.convertDpToPixel(- 3, ChartActivity.this));

			multipleSeriesRenderer.setLabelsTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
	
			multipleSeriesRenderer.setYAxisMin(yAxisMinValue);
			multipleSeriesRenderer.setYAxisMax(yAxisMaxValue);
	
			multipleSeriesRenderer.setYLabels(10);	
			
			multipleSeriesRenderer.setXAxisMax(xAxisMaxValue);
			multipleSeriesRenderer.setXAxisMin(xAxisMinValue);			
			
			layout = (LinearLayout) findViewById(R.id.tab3);			
			
			break;
			
		// 30-day span; labels add the abbreviated month name.
		case 3: // ran month type
			

			latestBloodTime = commonDateTime;
			xAxisMaxValue = latestBloodTime + ad12Hour;
			xAxisMinValue = xAxisMaxValue - ONE_DAY * 30;
			
			format = "MMM/dd E HH:mm";
			
			multipleSeriesRenderer.setChartTitle(getResources().getString(R.string.CHART_30DAY_AVERAGE_TITLE) + averageValueStr + mainUnitStr);
			multipleSeriesRenderer.setChartTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
			multipleSeriesRenderer.setAxesColor(Color.YELLOW);
			
			multipleSeriesRenderer.setXLabels(6);
	
			multipleSeriesRenderer.setAxisTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
			multipleSeriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
			multipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
			multipleSeriesRenderer.setYLabelsPadding(PHLib.convertDpToPixel(3, ChartActivity.this));
			multipleSeriesRenderer.setYLabelsVerticalPadding(PHLib.convertDpToPixel(- 3, ChartActivity.this));

			multipleSeriesRenderer.setLabelsTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
	
			multipleSeriesRenderer.setYAxisMin(yAxisMinValue);
			multipleSeriesRenderer.setYAxisMax(yAxisMaxValue);
	
			multipleSeriesRenderer.setYLabels(10);	
			
			multipleSeriesRenderer.setXAxisMax(xAxisMaxValue);
			multipleSeriesRenderer.setXAxisMin(xAxisMinValue);			
						
			layout = (LinearLayout) findViewById(R.id.tab4);			
						
			break;
			
		case 4: // ran 60day type

			// The 60 day chart ends 24 hours after the latest blood record
			latestBloodTime = commonDateTime;
			// Example: newest blood record at 08:00 puts the right edge at 08:00 the next day and
			// the left edge 5,184,000,000 ms (60 days) before it.
			xAxisMaxValue = latestBloodTime + ad12Hour + ad12Hour;
			xAxisMinValue = xAxisMaxValue - ONE_DAY * 60;
			
			format = "MMM/dd E HH:mm";
			
			multipleSeriesRenderer.setChartTitle(getResources().getString(R.string.CHART_60DAY_AVERAGE_TITLE) + averageValueStr + mainUnitStr);
			multipleSeriesRenderer.setChartTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
			multipleSeriesRenderer.setAxesColor(Color.YELLOW);
			
			multipleSeriesRenderer.setXLabels(6);
	
			multipleSeriesRenderer.setAxisTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
			multipleSeriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
			multipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
			multipleSeriesRenderer.setYLabelsPadding(PHLib.convertDpToPixel(3, ChartActivity.this));
			multipleSeriesRenderer.setYLabelsVerticalPadding(PHLib.convertDpToPixel(- 3, ChartActivity.this));

			multipleSeriesRenderer.setLabelsTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
	
			multipleSeriesRenderer.setYAxisMin(yAxisMinValue);
			multipleSeriesRenderer.setYAxisMax(yAxisMaxValue);
	
			multipleSeriesRenderer.setYLabels(10);	
			
			multipleSeriesRenderer.setXAxisMax(xAxisMaxValue);
			multipleSeriesRenderer.setXAxisMin(xAxisMinValue);			
					
			layout = (LinearLayout) findViewById(R.id.tab5);			
			
			break;
			
		// Reached for a chartType outside 0 to 4; builds a 1-day chart into tab1 like case 0, but
		// with a 12-hour date-and-time label pattern and without the setXLabels(6) call.
		default : // ran date type
			
			latestBloodTime = commonDateTime;
			xAxisMaxValue = latestBloodTime + ad12Hour;
			xAxisMinValue = xAxisMaxValue - ONE_DAY;
			
			multipleSeriesRenderer.setChartTitle(getResources().getString(R.string.CHART_1DAY_AVERAGE_TITLE) + averageValueStr + mainUnitStr);
			multipleSeriesRenderer.setChartTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
			multipleSeriesRenderer.setAxesColor(Color.YELLOW);
	
			multipleSeriesRenderer.setAxisTitleTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
			multipleSeriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
			multipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
			multipleSeriesRenderer.setYLabelsPadding(PHLib.convertDpToPixel(3, ChartActivity.this));
			multipleSeriesRenderer.setYLabelsVerticalPadding(PHLib.convertDpToPixel(- 3, ChartActivity.this));

			multipleSeriesRenderer.setLabelsTextSize(PHLib.convertDpToPixel(10, ChartActivity.this));
	
	
			multipleSeriesRenderer.setYAxisMin(yAxisMinValue);
			multipleSeriesRenderer.setYAxisMax(yAxisMaxValue);
	
			multipleSeriesRenderer.setYLabels(10);	
			
			multipleSeriesRenderer.setXAxisMax(xAxisMaxValue);
			multipleSeriesRenderer.setXAxisMin(xAxisMinValue);
			
			format = "dd-MMM-yyyy hh:mmaa";
						
			layout = (LinearLayout) findViewById(R.id.tab1);			
						
			break;	
	
		}
	
		multipleSeriesRenderer.setZoomButtonsVisible(true);
		multipleSeriesRenderer.setShowGrid(true);
			
		multipleSeriesRenderer.setZoomRate((float)1);
		
		// Pan and zoom stay between x = 0 and the window's right edge and within the fixed y
		// range, so the user can scroll back to the oldest records but not past the window's end.
		double[] limits = new double[] {0, xAxisMaxValue, yAxisMinValue, yAxisMaxValue};
		multipleSeriesRenderer.setPanLimits(limits);
		multipleSeriesRenderer.setZoomLimits(limits);
		
		multipleSeriesRenderer.setShowLegend(false);
		
		multipleSeriesRenderer.setExternalZoomEnabled(true);
		multipleSeriesRenderer.setZoomEnabled(true);		
		
		multipleSeriesRenderer.addSeriesRenderer(seriesRenderer);
        
		// The format string passed here becomes the date pattern for the x-axis labels.
		mChart = ChartFactory.getTimeChartView(getBaseContext(),
				dataSet, multipleSeriesRenderer, format);

		
		// These settings go on the same renderer object the view was just built with, after the
		// view was created.
		multipleSeriesRenderer.setMarginsColor(getResources().getColor(R.color.chart_color_02));

		multipleSeriesRenderer.setClickEnabled(true);
		multipleSeriesRenderer.setSelectableBuffer(100);
		multipleSeriesRenderer.setPanEnabled(true, true);
		
		mChart.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// no action on click
			}
		});	
		
		// Appends to the layout chosen in the switch without clearing it, so a second call for the
		// same chartType would add a second chart to that tab.
		layout.addView(mChart);
		
	}
	
	
	
    /**
     * Opens GMATESMARTDB.db at version 1 and creates glcTable on first use. As a non-static inner
     * class, each instance also holds a reference to this activity.
     */
    class SmartDBHelper extends SQLiteOpenHelper {
    	public static final String DB_NAME = "GMATESMARTDB.db";
    	public static final int DB_VERSION = 1;
    
    	public SmartDBHelper(Context context) {
    		super(context, DB_NAME, null, DB_VERSION);
    	}
    
    	
    	@Override
    	public void onCreate(SQLiteDatabase db) {
    		// With _id left out, this column order matches the SELECT lists in this class: glc at
    		// index 2, datetime at 5 and unit at 6.
    		String sql = "CREATE TABLE glcTable (" +
    					" _id INTEGER PRIMARY KEY AUTOINCREMENT," +
    					"date TEXT, " +
    					"time TEXT," +
    					"glc TEXT," +
    					"commantimage TEXT," +
    					"commant TEXT," +
    					"datetime REAL," +
    					"unit TEXT," +
    					"advalue TEXT," +
    					"tempvalue TEXT," +
    					"fwver TEXT," +
    					"serialnum TEXT" +
    				");";
    		
    		db.execSQL(sql);
    		
    	}
    
    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		// Any version change drops glcTable with all its rows and recreates it empty.
    		String sql = "DROP TABLE IF EXISTS glcTable";
    		
    		db.execSQL(sql);
    		
    		onCreate(db);
    		
    	}

	
    };
	
	/**
	 * Back opens HomeActivity: with CLEAR_TOP and SINGLE_TOP, an existing HomeActivity in the task
	 * has the activities above it closed and receives the intent instead of being recreated.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: 
			result = true;

			// Go to home
			Intent intent = new Intent(ChartActivity.this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
	
			overridePendingTransition(R.anim.zoom_enter, R.anim.fade_out);		

			break;
		
		// Volume keys only log and return true, marking the key handled here; any other key
		// returns false.
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!");

			result = true;
			break;
		}
		case KeyEvent.KEYCODE_VOLUME_UP: {
			Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!");

			result = true;
			break;
		}

		default:
			result = false;
		}

		return result;
	}

	
	/**
	 * Counts blood records inside the span for timeIndex (0 to 4 as in openChart), measured back
	 * from the newest row of any type rather than the newest blood row. The test is strict, so a
	 * record exactly one span older than the newest is left out. For an index outside 0 to 4 the
	 * span is 0, and since no row is newer than the newest, the count is 0.
	 */
	public int getBloodCountRange(int timeIndex) {
		int nCount = 0;
		String typeStr;

		String bloodStr = "blood";

		long latestTimeGMT = 0;

		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();
		// Descending order puts the newest row first, so isFirst sets latestTimeGMT before any row
		// is compared with it.
		Cursor c = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);

		Calendar myCal = Calendar.getInstance(Locale.getDefault());
		long nowTimeGMT = myCal.getTimeInMillis();
		
		TimeZone myZone = myCal.getTimeZone();
		myZone.getOffset(nowTimeGMT);
		
		long edgeRange = 0;
		
		// 1 day : 24 x 60 x 60 x 1000 = 86,400,000 mmsec
		long edgeTimeGMT0 = ONE_DAY;
		
		// 1 week : 24 x 60 x 60 x 7 x 1000 = 604,800,000 mmsec
		long edgeTimeGMT1 = ONE_DAY * 7;
		// 2 week : 24 x 60 x 60 x 14 x 1000 = 1,209,600,000 mmsec
		long edgeTimeGMT2 = ONE_DAY * 14;
		// 1 month : 24 x 60 x 60 x 30 x 1000 = 2,592,000,000 mmsec
		long edgeTimeGMT3 = ONE_DAY * 30;
		
		// 2 month : 24 x 60 x 60 x 60 x 1000 = 5,184,000,000 mmsec
		long edgeTimeGMT4 = ONE_DAY * 60;
		
		switch(timeIndex){
			case 0: // ran date type
				
				edgeRange = edgeTimeGMT0;
				break;
				
			case 1://ran week type
				edgeRange = edgeTimeGMT1;
				break;
				
			case 2://ran 2week type
				edgeRange = edgeTimeGMT2;
				break;
				
			case 3: // ran month type
				edgeRange = edgeTimeGMT3;
				break;
				
			case 4: // ran 60day type
				
				edgeRange = edgeTimeGMT4;
				break;
				
			default : // ran date type
				
				break;	
		
		}
			
			// moveToNext from the position before the first row visits each row once; an empty
			// table leaves the loop at once and returns 0.
			while(c.moveToNext()){
		    
		    	if(c.isFirst()) latestTimeGMT = c.getLong(5);			    
		    	
		    	typeStr = c.getString(6);
		    	
		      	if(typeStr.equals(bloodStr)){
		      		
					if((latestTimeGMT - edgeRange) < c.getLong(5)) {
						
						nCount++;
					}
		    	}
		    
			}
		
		c.close();
		glcHelper.close();
			
		return nCount;
	}

	/**
	 * Averages glc over blood records in the same span and with the same newest-row anchor as
	 * getBloodCountRange, returning whole mg/dL. Integer division truncates: readings 110, 112 and
	 * 113 sum to 335, and 335 / 3 gives 111. With no matching rows, or an index outside 0 to 4
	 * (span 0), it returns 0.
	 */
	public int getBloodGLCAverage(int timeIndex) {
		long sumValue = 0;
		long averageValue = 0;
		int count = 0;
		long duration = 0;
		
		String typeStr;

		String bloodStr = "blood";

		long latestTimeGMT = 0;

		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);

		Calendar myCal = Calendar.getInstance(Locale.getDefault());
		long nowTimeGMT = myCal.getTimeInMillis();
		
		TimeZone myZone = myCal.getTimeZone();
		myZone.getOffset(nowTimeGMT);
		
		// 1 day : 24 x 60 x 60 x 1000 = 86,400,000 mmsec
		long edgeTimeGMT0 = ONE_DAY;
		
		// 1 week : 24 x 60 x 60 x 7 x 1000 = 604,800,000 mmsec
		long edgeTimeGMT1 = ONE_DAY * 7;
		// 2 week : 24 x 60 x 60 x 14 x 1000 = 1,209,600,000 mmsec
		long edgeTimeGMT2 = ONE_DAY * 14;
		// 1 month : 24 x 60 x 60 x 30 x 1000 = 2,592,000,000 mmsec
		long edgeTimeGMT3 = ONE_DAY * 30;
		
		// 2 month : 24 x 60 x 60 x 60 x 1000 = 5,184,000,000 mmsec
		long edgeTimeGMT4 = ONE_DAY * 60;
		
		
		switch(timeIndex){
			case 0: // ran date type
				
				duration = edgeTimeGMT0; // 1 day	
				break;
				
			case 1://ran week type

				duration = edgeTimeGMT1; // 1 week
				break;
				
			case 2://ran 2week type

				duration = edgeTimeGMT2; // 2 week
				break;
				
			case 3: // ran month type

				duration = edgeTimeGMT3; // 1 month
				break;
				
			case 4: // ran 60day type

				duration = edgeTimeGMT4; // 2 month
				break;
				
			default : // ran date type
				
				break;	
		
		}
		
		while(c.moveToNext()){
		    
			if(c.isFirst()) latestTimeGMT = c.getLong(5);			    
	    	
	    	typeStr = c.getString(6);
	    	
	      	if(typeStr.equals(bloodStr)){
	      		
	      		if((latestTimeGMT - duration) < c.getLong(5)) {
					
					// A glc value that is not an integer string throws NumberFormatException here,
					// and nothing in this method catches it.
					sumValue += Integer.parseInt(c.getString(2));
					count++;
				}
	    
	    	}
	    	
		}
		
		if(count != 0) averageValue = sumValue / count;
	
		c.close();
		glcHelper.close();
			
		return (int)averageValue;
	}

	/**
	 * Always returns null; the tab host this activity uses is the tabHost field set in
	 * onPostCreate.
	 */
	protected static TabHost getTabHost() {
		return null;
	}
	
}
