/*
 * Checks the app end to end under Robolectric. Each test starts ONDiameterActivity, sends touches
 * straight to its CustomView at fixed screen places, and inspects a Drawn canvas that records what
 * one onDraw call drew. Default shared preferences outlive a destroyed activity within a test, so
 * a stored pixels per inch or unit carries over to the next start. Points are found by their 3 px
 * dots and rulers by their tick lines, so the assertions depend on those drawing details.
 */
package com.zaltevik.ondiameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Each job of the app, driven through the activity and touches on its view, on a 480x800 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ONDiameterActivityTest {
    private ActivityController<ONDiameterActivity> controller;
    private ONDiameterActivity activity;
    private CustomView view;

    /** What one onDraw drew: lines, circles (x, y, radius, colour) and texts (x, y, size). */
    static class Drawn extends Canvas {
        final List<float[]> lines = new ArrayList<>();
        final List<float[]> circles = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        final List<float[]> textPlaces = new ArrayList<>();

        Drawn() {
            // The bitmap is wide enough for the 1280-wide configuration; the three overridden
            // calls only record and never reach it.
            super(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888));
        }

        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
            lines.add(new float[] {x0, y0, x1, y1});
        }

        @Override public void drawCircle(float x, float y, float r, Paint p) {
            // The colour is kept as a float in the fourth slot; both colours compared later,
            // 0x88000000 and 0xFF1F42C2, come back unchanged when cast to int.
            circles.add(new float[] {x, y, r, p.getColor()});
        }

        @Override public void drawText(String s, float x, float y, Paint p) {
            texts.add(s);
            textPlaces.add(new float[] {x, y, p.getTextSize()});
        }

        /** Placed points, by their 3 px centre dots. */
        List<String> points() {
            List<String> points = new ArrayList<>();
            for (float[] c : circles) {
                // Only the centre dots have radius 3, so each placed point appears once, as
                // rounded "x,y" in drawing order.
                if (c[2] == 3) points.add(Math.round(c[0]) + "," + Math.round(c[1]));
            }
            return points;
        }

        boolean selected() {
            for (float[] c : circles) {
                // A circle painted 0x88000000 counts as the selection mark.
                if ((int) c[3] == 0x88000000) return true;
            }
            return false;
        }

        /** Top ruler's whole-unit ticks: x of each vertical line from 0 to the 64 px big tick. */
        List<Integer> bigTicks() {
            List<Integer> ticks = new ArrayList<>();
            for (float[] l : lines) {
                // A vertical line from y 0 to y 64 is a whole-unit tick: at 254 ppi in mm mode
                // these fall every 100 px, one per centimetre.
                if (l[0] == l[2] && l[1] == 0 && l[3] == 64) ticks.add(Math.round(l[0]));
            }
            return ticks;
        }

        int index(String prefix) {
            // texts and textPlaces grow together, so the returned index also finds a text's place
            // and size; -1 means nothing was drawn with that prefix.
            for (int i = 0; i < texts.size(); i++) {
                if (texts.get(i).startsWith(prefix)) return i;
            }
            return -1;
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app as the launcher would and draws its first frame. */
    private Drawn start() {
        // setup runs the activity through create, start and resume; CustomView is the frame's
        // first child because it was added first.
        controller = Robolectric.buildActivity(ONDiameterActivity.class).setup();
        activity = controller.get();
        view = (CustomView) frame().getChildAt(0);
        // On the default 480-wide screen this first draw is what removes the banner, so later taps
        // at the bottom-left reach the pad.
        return draw();
    }

    /** Starts with 254 stored pixels per inch, so 1 mm is 10 px. */
    private Drawn start254() {
        prefs().edit().putFloat(ONDiameterActivity.PPI_PREF, 254).commit();
        return start();
    }

    private ViewGroup frame() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Drawn draw() {
        Drawn drawn = new Drawn();
        // onDraw is called directly, with no layout or invalidate pass, so each call gives one
        // fresh record.
        view.onDraw(drawn);
        return drawn;
    }

    private void touch(int action, float x, float y) {
        // Events go to CustomView itself, not through the frame, so the banner never catches them;
        // whether a touch counts is decided by the view alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Taps the reset button and answers its dialog with the given button. */
    private void reset(int button) {
        // (400, 400) is the reset button on this screen; idling the main looper runs any work the
        // tap posted before the dialog is looked up.
        tap(400, 400);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling again lets the button's listener finish, so resetPoints has run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the top-left, top-right and bottom-left pads. */
    private void placeThree() {
        // These place points at (160,160), (320,160) and (160,640), as
        // padsPlaceOnePointEachUpToThree shows.
        tap(10, 10);
        tap(470, 10);
        tap(10, 790);
    }

    @Test
    public void firstStartStoresDisplayPpiAndRulersFollowStoredPpi() {
        Drawn drawn = start();
        float ppi = prefs().getFloat(ONDiameterActivity.PPI_PREF, 0);
        assertEquals(activity.getResources().getDisplayMetrics().xdpi, ppi, 0);
        assertTrue(ppi > 0);
        // Item 1 is the first whole-unit tick after 0, which in mm mode is one centimetre, ppi /
        // 2.54 pixels away.
        assertEquals(Math.round(ppi / 2.54f), (int) drawn.bigTicks().get(1));
        assertTrue(drawn.lines.size() > 100);
        // The controller is destroyed so the next start reads the preferences afresh.
        controller.pause().stop().destroy();

        prefs().edit().putFloat(ONDiameterActivity.PPI_PREF, 254).commit();
        // 254 ppi gives 10 px per mm, so centimetre ticks fall at every 100 px up to 400 on the
        // 480-wide screen.
        assertEquals(List.of(0, 100, 200, 300, 400), start().bigTicks());
        assertTrue(draw().texts.containsAll(List.of("1", "4")));
    }

    @Test
    public void unitButtonSwitchesUnitAndIsKeptOnRestart() {
        start254();
        // (400, 240) toggles the unit; at 254 px per inch only the ticks at 0 and 254 fit in 480
        // px.
        tap(400, 240);
        assertEquals("in", prefs().getString("LengthUnitPref", ""));
        assertEquals(List.of(0, 254), draw().bigTicks());
        controller.pause().stop().destroy();

        assertEquals(List.of(0, 254), start().bigTicks());
        tap(400, 240);
        assertEquals("mm", prefs().getString("LengthUnitPref", ""));
        assertEquals(100, (int) draw().bigTicks().get(1));
    }

    @Test
    public void padsPlaceOnePointEachUpToThree() {
        start();
        tap(10, 10);
        assertEquals(List.of("160,160"), draw().points());
        tap(470, 10);
        tap(10, 790);
        // A fourth tap is ignored: at most three points exist.
        tap(470, 790);
        assertEquals(List.of("160,160", "320,160", "160,640"), draw().points());
    }

    @Test
    public void pointFollowsDragAndEmptyTapClearsSelection() {
        start();
        tap(10, 10);
        // A drag that starts on a point moves it to the end position exactly and leaves it
        // selected.
        drag(160, 160, 200, 190);
        Drawn drawn = draw();
        assertEquals(List.of("200,190"), drawn.points());
        assertTrue(drawn.selected());

        tap(240, 400);
        assertFalse(draw().selected());
        drag(250, 700, 300, 650);
        // With nothing selected, the same scroll-box drag that moves a point in the next test
        // changes nothing.
        assertEquals(List.of("200,190"), draw().points());
    }

    @Test
    public void scrollBoxMovesSelectedPointByAFifth() {
        start();
        tap(10, 10);
        // The drag moves 50 px right and 50 px up, so the selected point moves a fifth of that:
        // from (160,160) to (170,150).
        drag(250, 700, 300, 650);
        assertEquals(List.of("170,150"), draw().points());
    }

    @Test
    public void lockFreezesPadsPointsAndScrollBox() {
        start();
        tap(10, 10);
        // (400, 560) toggles the lock; while it is on, a pad tap, a point drag and a scroll-box
        // drag all change nothing.
        tap(400, 560);
        tap(470, 10);
        drag(160, 160, 200, 200);
        drag(250, 700, 300, 650);
        assertEquals(List.of("160,160"), draw().points());

        tap(400, 560);
        tap(470, 10);
        assertEquals(List.of("160,160", "320,160"), draw().points());
    }

    @Test
    public void threePointsShowCircleDiameterAndArea() {
        start254();
        placeThree();
        Drawn drawn = draw();
        // A, B, C make a right angle at A, so BC is the diameter: sqrt(160² + 480²) = 505.96 px,
        // 50.596 mm, shown as "50.6" because the zero in the second place is dropped. Area is π ·
        // 25.298² = 2,010.62 mm².
        assertTrue(drawn.texts.contains("Diameter: 50.6mm"));
        assertTrue(drawn.texts.contains("Area: 2,010.62mm\u00B2"));
        boolean circle = false;
        for (float[] c : drawn.circles) {
            // The circle's centre is BC's midpoint (240,400) and its radius is 505.96 / 2 = 252.98
            // px.
            circle |= Math.abs(c[0] - 240) < 0.5 && Math.abs(c[1] - 400) < 0.5 && Math.abs(c[2] - 252.98) < 0.5;
        }
        assertTrue(circle);

        tap(400, 240);
        drawn = draw();
        // 50.596 mm / 25.4 = 1.992 in; area 640 mm² / 645.16 = 0.992 in², times π gives 3.12.
        assertTrue(drawn.texts.contains("Diameter: 1.99in"));
        assertTrue(drawn.texts.contains("Area: 3.12in\u00B2"));

        // A vertical BC as well as a horizontal AB: top-right, top-left, bottom-left.
        reset(DialogInterface.BUTTON_POSITIVE);
        // The same three positions in other orders give the same circle, so each order must yield
        // 1.99in.
        tap(470, 10);
        tap(10, 10);
        tap(10, 790);
        drawn = draw();
        assertEquals(List.of("320,160", "160,160", "160,640"), drawn.points());
        assertTrue(drawn.texts.contains("Diameter: 1.99in"));

        // A vertical AB: top-left, bottom-left, top-right.
        reset(DialogInterface.BUTTON_POSITIVE);
        tap(10, 10);
        tap(10, 790);
        tap(470, 10);
        assertTrue(draw().texts.contains("Diameter: 1.99in"));
    }

    @Test
    public void resetAsksAndClearsOnlyWhenConfirmed() {
        start();
        placeThree();
        reset(DialogInterface.BUTTON_NEGATIVE);
        // The negative button only dismisses the dialog, so all three points stay.
        assertEquals(3, draw().points().size());

        reset(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, draw().points().size());
        // After a confirmed reset the pads accept new points again.
        tap(10, 10);
        assertEquals(1, draw().points().size());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void menuOpensSettingsWhoseChangesApplyOnReturn() {
        start254();
        tap(10, 10);
        tap(470, 10);
        tap(340, 660);
        // Only the tap at (400, 720) is expected to open the settings; this earlier tap must start
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(10, 790);
        tap(400, 720);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping the activity without destroying it lets restart() below call
        // onRestart, which rereads the settings.
        controller.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertArrayEquals(new String[] {"mm", "in"}, values(settings, "LengthUnitPref", "mm"));
        assertArrayEquals(new String[] {"Red", "Blue", "Green", "Grey", "Black", "Yellow"}, values(settings, "LineColorPref", "Red"));
        assertArrayEquals(new String[] {"Small", "Normal", "Large", "Huge"}, values(settings, "TextSizePref", "Normal"));
        assertArrayEquals(new String[] {"Very Small", "Small", "Normal", "Large"}, values(settings, "PointSizePref", "Normal"));
        for (CharSequence places : values(settings, "DecimalPointPref", "2")) {
            // Each decimal-places value must parse as an int, or this throws and the test fails.
            Integer.parseInt(places.toString());
        }
        assertTrue(((CheckBoxPreference) settings.findPreference("ShowGridPref")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("ShowAreaPref")).isChecked());
        ((ListPreference) settings.findPreference("DecimalPointPref")).setValue("0");
        ((ListPreference) settings.findPreference("TextSizePref")).setValue("Large");
        ((ListPreference) settings.findPreference("LineColorPref")).setValue("Blue");
        ((CheckBoxPreference) settings.findPreference("ShowAreaPref")).setChecked(false);
        settings.finish();

        // After renewData, 0 decimal places turns 50.596 into "51", and the area readout is
        // hidden.
        controller.restart().resume();
        Drawn drawn = draw();
        assertEquals(3, drawn.points().size());
        int diameter = drawn.index("Diameter: ");
        assertEquals("Diameter: 51mm", drawn.texts.get(diameter));
        // The test expects the Large text size to be the screen height over 13: 800 / 13 = 61 in
        // int division.
        assertEquals(800 / 13, drawn.textPlaces.get(diameter)[2], 0);
        assertEquals(-1, drawn.index("Area: "));
        boolean blue = false;
        // The Blue choice must draw at least one circle in 0xFF1F42C2.
        for (float[] c : drawn.circles) blue |= (int) c[3] == 0xFF1F42C2;
        assertTrue(blue);
    }

    @SuppressWarnings("deprecation")
    private static CharSequence[] values(SettingsActivity settings, String key, String defaultValue) {
        ListPreference list = (ListPreference) settings.findPreference(key);
        assertEquals(defaultValue, list.getValue());
        return list.getEntryValues();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void bannerKeepsPadPointsRulerAndReadoutClear() {
        Drawn drawn = start254();
        View banner = frame().getChildAt(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(activity.adAppear);
        // At density 1 the banner is 320 by 50 px, and its offset equals its height.
        assertEquals(320, activity.adWidth);
        assertEquals(50, activity.adOffset);
        float rulerEnd = 0;
        for (float[] l : drawn.lines) {
            if (l[0] == 0 && l[1] == l[3] && l[2] <= 64) rulerEnd = Math.max(rulerEnd, l[1]);
        }
        // The left ruler's horizontal ticks must stop at y 730, above the 50 px banner at the
        // bottom.
        assertEquals(730, rulerEnd, 0.5);

        tap(10, 790);
        // The bottom-left tap falls inside the banner's box, so no point is placed while the
        // banner shows.
        assertEquals(0, draw().points().size());
        tap(10, 10);
        drag(160, 160, 100, 780);
        // A drag ending inside the banner's box leaves the point where it was.
        assertEquals(List.of("160,160"), draw().points());
        tap(1270, 10);
        tap(1270, 790);
        drawn = draw();
        // With three points placed on the right and left edges, the diameter readout's baseline
        // must stay above the banner's top at 750.
        assertTrue(drawn.textPlaces.get(drawn.index("Diameter: "))[1] < 800 - 50);
        // On this 1280-wide screen the banner survives drawing.
        assertTrue(activity.adAppear);
    }

    @Test
    public void narrowScreenDropsBannerOnFirstDraw() {
        // Built without start(), so no frame is drawn before the first tap, and the banner still
        // blocks the bottom-left pad.
        controller = Robolectric.buildActivity(ONDiameterActivity.class).setup();
        activity = controller.get();
        view = (CustomView) frame().getChildAt(0);
        tap(10, 790);
        assertEquals(0, draw().points().size());
        assertFalse(activity.adAppear);
        // The draw above hid the banner and cleared the activity's banner fields, so the same tap
        // now places a point.
        assertEquals(View.GONE, frame().getChildAt(1).getVisibility());
        tap(10, 790);
        assertEquals(List.of("160,640"), draw().points());
    }
}
