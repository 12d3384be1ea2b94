/*
 * Seeds the app's glucose table with seven blood readings spread from a fixed instant T back
 * ninety days, plus two control-solution readings. It then opens the chart screen and draws each
 * period tab onto a bitmap canvas under legacy graphics, where the canvas shadow records every
 * text and circle drawn. The first test reaches the chart through Home's toolbar click and walks
 * all five tabs. It checks the labels, which tab content is visible, the title's average, the
 * number of plotted points and that control values never appear. The second test builds the chart
 * directly and checks the mmol/L display.
 */
package com.lorvevan.gmatesmartplus.msp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.SmartDBHelper;
import com.lorvevan.libmicrocom.UsbService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

/** The chart screen as Home's chart icon opens it, on blood and control records of several days. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = {ChartActivityTest.RealTabHost.class, ChartActivityTest.RealTabSpec.class})
public class ChartActivityTest {
    /** Robolectric's stock TabHost shadow builds no period buttons and switches no content: these let the real TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    // T is a fixed instant in milliseconds, and every seeded record is an offset from it in HOUR
    // and DAY units, so which period each record falls in is traced from those offsets.
    static final long HOUR = 3600000L, DAY = 24 * HOUR, T = 1765800000000L;
    // These are the content containers of the five period tabs in tab order; draw() takes the
    // chart as the first child of the container.
    static final int[] TABS = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5};
    Application app;

    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        // Blood readings fall into windows as follows: T and T-6h fall within one day, T-3d joins
        // them within seven, T-10d within fourteen, T-20d within thirty and T-45d within sixty,
        // while T-90d is in none of them.
        add(T, 100, "blood");
        add(T - 6 * HOUR, 140, "blood");
        add(T - 3 * DAY, 200, "blood");
        add(T - 10 * DAY, 80, "blood");
        add(T - 20 * DAY, 150, "blood");
        add(T - 45 * DAY, 90, "blood");
        add(T - 90 * DAY, 300, "blood");
        // Both control records carry a CONTROL event and a control unit; one lies an hour after T
        // and one inside the seven-day window, and the chart must leave both out.
        add(T + HOUR, 400, "control");
        add(T - 2 * DAY, 70, "control");
    }

    // Inserts one row through the app's own helper, so the table is created as the app creates it;
    // glc is stored as text, and the helper is closed after each insert.
    void add(long when, int glc, String unit) {
        SmartDBHelper helper = new SmartDBHelper(app);
        ContentValues v = new ContentValues();
        v.put("glc", String.valueOf(glc));
        v.put("commantimage", unit.equals("control") ? "CONTROL" : "");
        v.put("commant", "");
        v.put("datetime", when);
        v.put("unit", unit);
        helper.getWritableDatabase().insert("glcTable", null, v);
        helper.close();
    }

    /** The chart icon on Home's toolbar. */
    ChartActivity openFromHome() {
        // Binds UsbService to a real service binder so that Home's bind during setup connects; the
        // three preference flags are committed before Home is built.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
                Robolectric.buildService(UsbService.class).get().onBind(null));
        app.getSharedPreferences("GMATESMART", 0).edit().putBoolean("initviewCheck", true).putBoolean("initUserSetting", true)
                .putBoolean("shareNoticeCheck", true).commit();
        Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.imageView_Toolbar_Chart).performClick();
        // Robolectric does not launch a started activity, so the queued intent is read back and
        // the chart is built from it, and the screen receives exactly what Home sent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
    }

    /** The intent of HomeActivity.goChart(). */
    ChartActivity open() {
        return Robolectric.buildActivity(ChartActivity.class, new Intent(app, ChartActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
    }

    /** Draws the chart of a tab; returns its texts, and the number of points in points[0]. */
    static List<String> draw(ChartActivity a, int tab, int[] points) {
        // Laying the chart out at a fixed 600 by 800 gives it a non-zero size before it is drawn
        // onto a bitmap of the same size.
        View chart = ((LinearLayout) a.findViewById(TABS[tab])).getChildAt(0);
        chart.layout(0, 0, 600, 800);
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        // Under legacy graphics the canvas shadow records draw calls: text events in drawing
        // order, so index 0 is the title, and one circle entry per plotted point.
        ShadowLegacyCanvas c = Shadow.extract(canvas);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < c.getTextHistoryCount(); i++) texts.add(c.getDrawnTextEvent(i).text);
        // points is an out-parameter: its single slot receives the circle count, while the texts
        // are returned.
        points[0] = c.getCirclePaintHistoryCount();
        return texts;
    }

    @Test
    public void fivePeriodsShowTheirBloodResultsAndAverageAndBackGoesHome() {
        ChartActivity a = openFromHome();
        TabHost tabs = a.findViewById(android.R.id.tabhost);
        int[] periods = {R.string.CHART_1DAY_TITLE, R.string.CHART_7DAY_TITLE, R.string.CHART_14DAY_TITLE,
                R.string.CHART_30DAY_TITLE, R.string.CHART_60DAY_TITLE};
        // Expected averages are blood-only and truncated: one day is (100+140)/2 = 120, seven days
        // 440/3 = 146.67 shown as 146, fourteen 520/4 = 130, thirty 670/5 = 134, and sixty 760/6 =
        // 126.67 shown as 126.
        String[] titles = {"1 day average: 120", "7 day average: 146", "14 day average: 130", "30 day average: 134", "60 day average: 126"};
        // Each count is the number of blood readings inside that window, growing by one per tab.
        int[] counts = {2, 3, 4, 5, 6};
        int[] points = new int[1];
        for (int tab = 0; tab < 5; tab++) {
            View button = tabs.getTabWidget().getChildTabViewAt(tab);
            TextView label = button.findViewById(android.R.id.title);
            assertEquals(a.getString(periods[tab]), label.getText().toString());
            assertEquals(0xFF232323, label.getCurrentTextColor());
            button.performClick();
            assertEquals("tag" + (tab + 1), tabs.getCurrentTabTag());
            assertTrue(button.isSelected());
            assertEquals(View.VISIBLE, a.findViewById(TABS[tab]).getVisibility());
            // The next tab's content must be hidden, wrapping to the first tab for the last one,
            // which proves the real TabHost switched content rather than showing every tab.
            assertEquals(View.GONE, a.findViewById(TABS[(tab + 1) % 5]).getVisibility());
            List<String> texts = draw(a, tab, points);
            assertEquals(titles[tab] + " mg/dL", texts.get(0));
            assertEquals("tab " + tab, counts[tab], points[0]);
            // 100 lies in every window; 400 and 70 are the control values and must be neither
            // plotted nor labelled in any tab.
            assertTrue(texts.contains("100") && !texts.contains("400") && !texts.contains("70"));
        }

        // The activity consumes Back and starts Home, whose intent is read from the queue of
        // started activities.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("com.lorvevan.gmatesmartplus.HomeActivity", home.getComponent().getClassName());
    }

    @Test
    public void mmolUnitConvertsPointsAndAverage() {
        // The preference is committed before the chart is built, so the first draw already uses
        // mmol/L.
        app.getSharedPreferences("GMATESMART", 0).edit().putString("userUnit", "mmol/L").commit();
        List<String> texts = draw(open(), 0, new int[1]);
        // The one-day average of 120 mg/dL displays as 6.7 mmol/L, and the readings 100 and 140
        // show as 5.6 and 7.8, each with one decimal.
        assertEquals("1 day average: 6.7 mmol/L", texts.get(0));
        assertTrue(texts.toString(), texts.contains("5.6") && texts.contains("7.8"));
    }
}
