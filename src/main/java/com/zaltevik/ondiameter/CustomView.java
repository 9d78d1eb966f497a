/*
 * Draws a ruler screen whose ticks and grid follow a stored pixels-per-inch value, in millimetres
 * or inches, and lets the user place three points from corner pads and drag them to fit the circle
 * through them. Each draw call computes that circle and prints its diameter and, optionally, its
 * area. A touch-down is first classified by getPressKey, which may itself change the selected
 * point. Move events then shift that point either one-to-one or at one fifth speed through the
 * scroll box, and touch-up ends the drag. Settings come from the default SharedPreferences at
 * construction and again in renewData. The hosting context must be an ONDiameterActivity, because
 * it is cast to one throughout.
 */
package com.zaltevik.ondiameter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class CustomView extends View {
    private Context context;
    private SharedPreferences pref;
    private SharedPreferences.Editor pref_editor;

	/**
	 * Spacing unit of screenHeight / 72, used to place the scroll box and the diameter pane.
	 */
	private int sideOffset = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int btnWidth = 0;
	private int btnHeight = 0;
	private int smallLine = 0;
	private int normalLine = 0;
	private int bigLine = 0;
	private int btnUpperOffset = 0;
	private int boundOffset = 5;
	/**
	 * Counts pad taps. Once it reaches 3, the pads are hidden and the menu button appears. Only
	 * resetPoints sets it back to 0.
	 */
	private int pointCounter = 0;
	
	/**
	 * While true, getPressKey ignores pads, points and the scroll box, so points can be neither
	 * added nor moved.
	 */
	private boolean locking = false;
	/**
	 * pointScrolling and pointMoving mark a drag in progress and are cleared on ACTION_UP.
	 * pointSelecting marks selectedPoint as highlighted and enables the scroll box.
	 */
	private boolean pointScrolling = false;
	private boolean pointSelecting = false;
	private boolean pointMoving = false;
	/**
	 * Last touch position used as the base for move deltas. It is updated only when a move is
	 * applied, so a blocked move carries over into the next one.
	 */
	private float tempx = 0;
	private float tempy = 0;

	private String unit = "mm";
	private int decimalPoint = 2;
	private String lineColorString = "Red";
	private String textSizeString = "Normal";
	private boolean showArea = true;
	private boolean showGrid = true;
	/**
	 * Pixels per inch read from preferences, default 0. ppcm is derived by dividing by 2.54.
	 */
	private float ppi = 0;
	private float ppcm = 0;
    /**
     * These defaults are replaced by setTextSize in the constructor.
     */
    private float scaleTextSize = 20;
    private float diameterTextSize = 30;
    private float areaTextSize = 40;
    /**
     * lineColorCode and areaFillColorCode are replaced by setColor. themeColorCode and
     * textColorCode keep these values.
     */
    private int lineColorCode = 0xFFFF0000;
    private int areaFillColorCode = 0x33FF0000;
    private int themeColorCode = 0xFFFFFFFF;
    private int textColorCode = 0xFF000000;
    /**
     * Set by setPointSize. Half of it is both the drawn radius and the touch radius of a point.
     */
    private int pointDiameter = 0;
    private String pointSize = "Normal";
	
	/**
	 * Refers to an element of pointList, so changing its x and y moves the stored point itself.
	 */
	private PointF selectedPoint;
	private ArrayList<PointF> pointList;
	
    private Paint scaleTextPaint;
    private Paint diameterTextPaint;
    private Paint areaTextPaint;
    private Paint scaleLinePaint;
    private Paint movingLinePaint;
    private Paint whiteLinePaint;
    private Paint selectedLinePaint;
    private Paint diameterLinePaint;
    private Paint gridLinePaint;
    private Paint gridThickLinePaint;
    private Paint areaFillPaint;
    private Paint pointFillPaint;
    private Paint paneFillPaint;
    private Paint smoothPaint;

	private Bitmap bit_mm;
	private Bitmap bit_inch;
	private Bitmap bit_reset;
	private Bitmap bit_lock;
	private Bitmap bit_unlock;
	private Bitmap bit_scroll;
	private Bitmap bit_scroll_inactive;
	private Bitmap bit_scroll_bg;
	private Bitmap bit_left_top_pad;
	private Bitmap bit_right_top_pad;
	private Bitmap bit_left_bottom_pad;
	private Bitmap bit_right_bottom_pad;
	private Bitmap bit_menu;
	
	private Rect unitRect;
	private Rect resetRect;
	private Rect lockRect;
	private Rect menuRect;
	private Rect scrollRect;
	private Rect scrollBgRect;
	private Rect leftTopPadRect;
	private Rect rightTopPadRect;
	private Rect leftBottomPadRect;
	private Rect rightBottomPadRect;

	@SuppressWarnings("deprecation")
	public CustomView(Context c){
		super(c);
		context = c;
		
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref_editor = pref.edit();
		
		unit = pref.getString("LengthUnitPref", "mm");
		// Integer.parseInt throws NumberFormatException if the stored preference is not a number.
		decimalPoint = Integer.parseInt(pref.getString("DecimalPointPref", "2"));
		lineColorString = pref.getString("LineColorPref", "Red");
		textSizeString = pref.getString("TextSizePref", "Normal");
		pointSize = pref.getString("PointSizePref", "Normal");
		showArea = pref.getBoolean("ShowAreaPref", true);
		showGrid = pref.getBoolean("ShowGridPref", true);
		ppi = pref.getFloat(ONDiameterActivity.PPI_PREF, 0);
		ppcm = ppi / (float)(2.54);
		
		// Throws ClassCastException unless the context is an ONDiameterActivity.
		Display display = ((ONDiameterActivity)context).getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		sideOffset = screenHeight / 72;
	
		setTextSize();
		setColor();
		setPointSize();
		setBackgroundColor(themeColorCode);
		
		// At height 480 this gives 32, 48 and 64, the same as the fixed values below, so tick
		// lengths do not jump at that boundary.
		if(screenHeight <= 480){
			smallLine = screenHeight / 15;
			normalLine = screenHeight / 10;
			bigLine = (2 * screenHeight) / 15;			
		}
		else{
			smallLine = 32;
			normalLine = 48;
			bigLine = 64;			
		}

		btnUpperOffset = bigLine + 8;
		// Buttons are square and one fifth of the screen height, for example 144 px on a 720 px
		// high screen.
		btnHeight = screenHeight / 5;
		btnWidth = btnHeight;
		
		pointList = new ArrayList<PointF>(3);

		scaleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scaleTextPaint.setStyle(Paint.Style.STROKE);
		scaleTextPaint.setTextSize(scaleTextSize);
		scaleTextPaint.setColor(textColorCode);
		
		diameterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		diameterTextPaint.setTextSize(diameterTextSize);
		diameterTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		diameterTextPaint.setColor(0xFFFFFFFF);
		
		areaTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		areaTextPaint.setTextSize(areaTextSize);
		areaTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		areaTextPaint.setColor(textColorCode);
		
		scaleLinePaint = new Paint();
		scaleLinePaint.setStyle(Paint.Style.STROKE);
		scaleLinePaint.setStrokeWidth(1);
		scaleLinePaint.setColor(textColorCode);

		movingLinePaint = new Paint();
		movingLinePaint.setStyle(Paint.Style.STROKE);
		movingLinePaint.setStrokeWidth((float)1.5);
		movingLinePaint.setColor(lineColorCode);

		whiteLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteLinePaint.setStyle(Paint.Style.FILL);
		whiteLinePaint.setStrokeWidth(5);
		whiteLinePaint.setColor(0xFFFFFFFF);

		selectedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedLinePaint.setStyle(Paint.Style.STROKE);
		selectedLinePaint.setStrokeWidth(3);
		selectedLinePaint.setColor(0x88000000);
		
		diameterLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		diameterLinePaint.setStyle(Paint.Style.STROKE);
		diameterLinePaint.setStrokeWidth(2);
		diameterLinePaint.setColor(lineColorCode);
		
		gridLinePaint = new Paint();
		gridLinePaint.setStyle(Paint.Style.STROKE);
		gridLinePaint.setStrokeWidth(1);
		gridLinePaint.setColor(0xFFCAE8FF);
		
		gridThickLinePaint = new Paint();
		gridThickLinePaint.setStyle(Paint.Style.STROKE);
		gridThickLinePaint.setStrokeWidth(2);
		gridThickLinePaint.setColor(0xFFCAE8FF);
		
		areaFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		areaFillPaint.setStyle(Paint.Style.FILL);
		areaFillPaint.setColor(areaFillColorCode);
		
		pointFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointFillPaint.setStyle(Paint.Style.FILL);
		pointFillPaint.setColor(0x33000000);
		
		paneFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paneFillPaint.setStyle(Paint.Style.FILL);
		paneFillPaint.setColor(0x88000000);
		
		smoothPaint = new Paint();
		smoothPaint.setAntiAlias(true);
		smoothPaint.setFilterBitmap(true);
		smoothPaint.setDither(true);
		
		Resources res = context.getResources();
		// Each bitmap is decoded and then rescaled to the size of the rectangle it is drawn into:
		// a full button for the unit, reset and lock buttons, 5/3 of a button for the scroll box,
		// 20/9 for its background, and 5/6 for the pads and the menu.
		bit_mm = BitmapFactory.decodeResource(res, R.drawable.btn_mm);
		bit_mm = Bitmap.createScaledBitmap(bit_mm, btnWidth, btnHeight, true);
		bit_inch = BitmapFactory.decodeResource(res, R.drawable.btn_inch);
		bit_inch = Bitmap.createScaledBitmap(bit_inch, btnWidth, btnHeight, true);
		bit_reset = BitmapFactory.decodeResource(res, R.drawable.btn_reset);
		bit_reset = Bitmap.createScaledBitmap(bit_reset, btnWidth, btnHeight, true);
        bit_lock = BitmapFactory.decodeResource(res, R.drawable.btn_lock);
        bit_lock = Bitmap.createScaledBitmap(bit_lock, btnWidth, btnHeight, true);
        bit_unlock = BitmapFactory.decodeResource(res, R.drawable.btn_unlock_selected);
        bit_unlock = Bitmap.createScaledBitmap(bit_unlock, btnWidth, btnHeight, true);
        bit_scroll = BitmapFactory.decodeResource(res, R.drawable.crystal_scroll);
        bit_scroll = Bitmap.createScaledBitmap(bit_scroll, (btnWidth * 5) / 3, (btnHeight * 5) / 3, true);
        bit_scroll_inactive = BitmapFactory.decodeResource(res, R.drawable.crystal_scroll_inactive);
        bit_scroll_inactive = Bitmap.createScaledBitmap(bit_scroll_inactive, (btnWidth * 5) / 3, (btnHeight * 5) / 3, true);
        bit_scroll_bg = BitmapFactory.decodeResource(res, R.drawable.scroll_bg6);
        bit_scroll_bg = Bitmap.createScaledBitmap(bit_scroll_bg, (btnWidth * 20) / 9, (btnHeight * 20) / 9, true);
        bit_left_top_pad = BitmapFactory.decodeResource(res, R.drawable.left_top_pad);
        bit_left_top_pad = Bitmap.createScaledBitmap(bit_left_top_pad, (btnWidth * 5) / 6, (btnHeight * 5) / 6, true);
        bit_right_top_pad = BitmapFactory.decodeResource(res, R.drawable.right_top_pad);
        bit_right_top_pad = Bitmap.createScaledBitmap(bit_right_top_pad, (btnWidth * 5) / 6, (btnHeight * 5) / 6, true);
        bit_left_bottom_pad = BitmapFactory.decodeResource(res, R.drawable.left_bottom_pad);
        bit_left_bottom_pad = Bitmap.createScaledBitmap(bit_left_bottom_pad, (btnWidth * 5) / 6, (btnHeight * 5) / 6, true);
        bit_right_bottom_pad = BitmapFactory.decodeResource(res, R.drawable.right_bottom_pad);
        bit_right_bottom_pad = Bitmap.createScaledBitmap(bit_right_bottom_pad, (btnWidth * 5) / 6, (btnHeight * 5) / 6, true);
        bit_menu = BitmapFactory.decodeResource(res, R.drawable.btn_menu);
        bit_menu = Bitmap.createScaledBitmap(bit_menu, (btnWidth * 5) / 6, (btnHeight * 5) / 6, true);
        
        // Unit, reset and lock buttons stack down the right edge, one button-height apart. With
        // btnHeight 144 they span y 144–288, 288–432 and 432–576.
        unitRect = new Rect(screenWidth - btnWidth, btnHeight * 1, screenWidth, btnHeight * 2);
        resetRect = new Rect(screenWidth - btnWidth, btnHeight * 2, screenWidth, btnHeight * 3);
        lockRect = new Rect(screenWidth - btnWidth, btnHeight * 3, screenWidth, btnHeight * 4);
        // Centred on the bottom-right button cell with a half-size of 5/12 button, so it is 5/6 of
        // a button wide.
        menuRect = new Rect(screenWidth - btnWidth / 2 - (btnWidth * 5) / 12, screenHeight - btnHeight / 2 - (btnHeight * 5) / 12, screenWidth - btnWidth / 2 + (btnWidth * 5) / 12, screenHeight - btnHeight / 2 + (btnHeight * 5) / 12);
        // Sits left of the button column. Its bottom edge is 1.5·sideOffset above the screen
        // bottom, and it is 5/3 of a button in size.
        scrollRect = new Rect(screenWidth - btnWidth - (btnWidth * 5) / 3, screenHeight - (int)(sideOffset * 1.5) - (btnHeight * 5) / 3, screenWidth - btnWidth, screenHeight - (int)(sideOffset * 1.5));
        // Extends 5/18 of btnWidth on every side, giving 5/3 + 10/18 = 20/9 of a button, which
        // matches the scaled background bitmap. btnWidth also serves vertically because buttons
        // are square.
        scrollBgRect = new Rect(scrollRect.left - (btnWidth * 5) / 18, scrollRect.top - (btnWidth * 5) / 18, scrollRect.right + (btnWidth * 5) / 18, scrollRect.bottom + (btnWidth * 5) / 18);
        // The four corner pads are each 5/6 of a button and sit flush with the screen corners.
        leftTopPadRect = new Rect(0, 0, (btnWidth * 5) / 6, (btnHeight * 5) / 6);
        rightTopPadRect = new Rect(screenWidth - (btnWidth * 5) / 6, 0, screenWidth, (btnHeight * 5) / 6);
        leftBottomPadRect = new Rect(0, screenHeight - (btnHeight * 5) / 6, (btnWidth * 5) / 6, screenHeight);
        rightBottomPadRect = new Rect(screenWidth - (btnWidth * 5) / 6, screenHeight - (btnHeight * 5) / 6, screenWidth, screenHeight);
    }
	
	public CustomView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.context = context;
	}

	public CustomView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    this.context = context;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float scale = 0;
		
	    // One scale step is 1 cm for millimetres or 1 inch for inches. Minor ticks fall at tenths,
	    // so millimetres get 1 mm ticks.
	    if(unit.equals("mm")){
	    	scale = ppcm;
	    }
	    else if(unit.equals("in")){
	    	scale = ppi;
	    }	  
		
		// For each whole unit i, nine thin lines are drawn at tenths and one thick line at
		// i·scale. The bound i < screenWidth/scale also covers the last partial unit; for example,
		// 720 / 126 ≈ 5.7 gives i from 0 to 5.
		if(showGrid){
			int i = 0;
			for(i=0;i<(screenWidth/scale);i++){
				for(int j=1;j<10;j++){
					canvas.drawLine((j*scale)/10+i*scale, 0, (j*scale)/10+i*scale, screenHeight, gridLinePaint);					
				}
				canvas.drawLine(i*scale, 0, i*scale, screenHeight, gridThickLinePaint);
			}
			for(i=0;i<(screenHeight/scale);i++){
				for(int j=1;j<10;j++){
					canvas.drawLine(0, (j*scale)/10+i*scale, screenWidth, (j*scale)/10+i*scale, gridLinePaint);					
				}
				canvas.drawLine(0, i*scale, screenWidth, i*scale, gridThickLinePaint);
			}
		}
		
		// Uses the default locale's format with at most decimalPoint fraction digits, and shows no
		// trailing zeros.
		NumberFormat numberFormat = DecimalFormat.getInstance();
		numberFormat.setMaximumFractionDigits(decimalPoint);
	    
		int i = 0;
	    // On the top ruler the half-unit tick uses normalLine, other tenths use smallLine, and
	    // whole units use bigLine. Each whole unit except 0 is labelled just right of and below
	    // its tick.
	    for(i=0;i<(screenWidth/scale);i++){	    	
	    	for(int j=1;j<10;j++){
	    		if(j==5){
	    			canvas.drawLine((j*scale)/10+i*scale, 0, (j*scale)/10+i*scale, normalLine, scaleLinePaint);
	    		}
	    		else{
			    	canvas.drawLine((j*scale)/10+i*scale, 0, (j*scale)/10+i*scale, smallLine, scaleLinePaint);
	    		}
	    	}
	    	canvas.drawLine(i*scale, 0, i*scale, bigLine, scaleLinePaint);
	    	if(i>0){
	    		canvas.drawText(""+i, i*scale+4, bigLine+2, scaleTextPaint);
	    	}
	    }
	    for(i=0;i<(screenHeight/scale);i++){
	    	for(int j=1;j<10;j++){
	    		// Left-ruler ticks and labels stop above screenHeight − adOffset·1.25, so they stay
	    		// out of the banner's bottom band.
	    		if((j*scale)/10+i*scale < screenHeight - (((ONDiameterActivity)context).adOffset * 1.25)){
		    		if(j==5){
		    			canvas.drawLine(0, (j*scale)/10+i*scale, normalLine, (j*scale)/10+i*scale, scaleLinePaint);
		    		}
		    		else{
		    			canvas.drawLine(0, (j*scale)/10+i*scale, smallLine, (j*scale)/10+i*scale, scaleLinePaint);
		    		}
	    		}
	    	}
    		if(i*scale < screenHeight - (((ONDiameterActivity)context).adOffset * 1.25)){
    			canvas.drawLine(0, i*scale, bigLine, i*scale, scaleLinePaint);
	    		if(i>0){
	    			// The label is pushed down by the text size so it sits below its tick rather
	    			// than above it.
	    			canvas.drawText(""+i, bigLine-10, i*scale+scaleTextPaint.getTextSize()+2, scaleTextPaint);
	    		}
    		}
	    }
	    
        if(unit.equals("mm")){
        	canvas.drawBitmap(bit_mm, null, unitRect, null);
        }
        else{
        	canvas.drawBitmap(bit_inch, null, unitRect, null);
        }
        canvas.drawBitmap(bit_reset, null, resetRect, null);
        // When unlocked, the button shows bit_lock; while locking, it shows bit_unlock.
        if(!locking){
        	canvas.drawBitmap(bit_lock, null, lockRect, null);
        }
        else{
        	canvas.drawBitmap(bit_unlock, null, lockRect, null);
        }
        canvas.drawBitmap(bit_scroll_bg, null, scrollBgRect, smoothPaint);
        // The scroll box is drawn active only while a point is selected, matching getPressKey,
        // which accepts it only then.
        if(pointSelecting){
        	canvas.drawBitmap(bit_scroll, null, scrollRect, smoothPaint);
        }
        else{
        	canvas.drawBitmap(bit_scroll_inactive, null, scrollRect, smoothPaint);
        }
        // On every draw, calls terminateAd if the scroll background starts within 1.05 × adWidth
        // of the left edge.
        if(scrollBgRect.left < (((ONDiameterActivity)context).adWidth * 1.05)){
        	((ONDiameterActivity)context).terminateAd();
        }
        // Pads are shown until three points are placed, then replaced by the menu button. The
        // left-bottom pad is also hidden while adAppear is true.
        if(pointCounter < 3){
            canvas.drawBitmap(bit_left_top_pad, null, leftTopPadRect, null);
            canvas.drawBitmap(bit_right_top_pad, null, rightTopPadRect, null);
            if(!((ONDiameterActivity)context).adAppear){
            	canvas.drawBitmap(bit_left_bottom_pad, null, leftBottomPadRect, null);
            }
            canvas.drawBitmap(bit_right_bottom_pad, null, rightBottomPadRect, null);
        }
        else{
        	canvas.drawBitmap(bit_menu, null, menuRect, null);
        }
	    
        // Finds the circle's centre as the crossing of the perpendicular bisectors of AB and BC.
        // With A(0,10), B(10,0), C(20,10): m_a = −1, m_b = 1, o_x = (0 + 10 + 30) / 4 = 10, o_y =
        // −(10 − 5) / −1 + 5 = 10, radius 10.
        if(pointList.size() == 3){
	        float a_x = pointList.get(0).x;
	        float a_y = pointList.get(0).y;
	        float b_x = pointList.get(1).x;
	        float b_y = pointList.get(1).y;
	        float c_x = pointList.get(2).x;
	        float c_y = pointList.get(2).y;
	        // A horizontal AB makes m_a zero, and o_y divides by m_a, so A is lifted 0.1 px.
	        if(a_y == b_y){
	        	a_y = (float)(a_y + 0.1);
	        }
	        // A vertical BC would make m_b infinite, so B is moved 0.1 px sideways. The check at
	        // the next step then compares A against this already-shifted B.
	        if(b_x == c_x){
	        	b_x = (float)(b_x + 0.1);
	        }
	        // A vertical AB would make m_a infinite, so A is moved 0.1 px sideways.
	        if(a_x == b_x){
	        	a_x = (float)(a_x + 0.1);
	        }
	    	double m_a = (1.0*(b_y-a_y))/(b_x-a_x);
	    	double m_b = (1.0*(c_y-b_y))/(c_x-b_x);
	        float o_x = (float)((m_a*m_b*(a_y-c_y)+(a_x+b_x)*m_b-(b_x+c_x)*m_a)/(2*(m_b-m_a)));
	        float o_y = (float)(-(o_x-(1.0*(a_x+b_x))/2)/m_a+(1.0*(a_y+b_y))/2);
	        // The radius is measured to the possibly nudged A, so it can differ from the true
	        // value by a fraction of a pixel.
	        float radius = (float)Math.sqrt(Math.pow(a_x-o_x, 2)+Math.pow(a_y-o_y, 2));
		    	    
	        canvas.drawCircle(o_x, o_y, radius, areaFillPaint);
	        canvas.drawCircle(o_x, o_y, radius, diameterLinePaint);
	
	        float diameter = 0;
			
		    if(unit.equals("mm")){
		    	// 2r / ppcm gives centimetres, and ×10 turns that into millimetres. For example, r
		    	// = 126 px with ppcm = 126 gives 20 mm.
		    	diameter = (2*radius*10)/scale;
		    }
		    else if(unit.equals("in")){
		    	diameter = (2*radius)/scale;
		    }
		    String diameterString = context.getString(R.string.diameter_string) + numberFormat.format(diameter) + unit;
		    
	        Rect diameterTextBounds = new Rect();
	        diameterTextPaint.getTextBounds(diameterString, 0, diameterString.length(), diameterTextBounds);
	        int diameterTextWidth = diameterTextBounds.width();
	        int diameterTextHeight = diameterTextBounds.height();
	        
	        Rect areaTextBounds = new Rect();
	        // The pane's bottom sits 2·sideOffset above a band of 1.05 × adOffset at the screen
	        // bottom. Its height is the text height plus 4·sideOffset, and its width is the text
	        // width plus 5·sideOffset. The text baseline below lies 2·sideOffset above the pane's
	        // bottom, with 2·sideOffset of left padding.
	        Rect diameterRect = new Rect(btnWidth / 2, screenHeight - (int)(((ONDiameterActivity)context).adOffset * 1.05) - 6*sideOffset - diameterTextHeight, btnWidth / 2 + 5*sideOffset + diameterTextWidth, screenHeight - (int)(((ONDiameterActivity)context).adOffset * 1.05) - 2*sideOffset);
	        canvas.drawRoundRect(new RectF(diameterRect), diameterRect.height() / 4, diameterRect.height() / 4, paneFillPaint);
	        canvas.drawText(diameterString, btnWidth / 2 + 2*sideOffset, screenHeight - (int)(((ONDiameterActivity)context).adOffset * 1.05) - 4*sideOffset, diameterTextPaint);
	        if(showArea){
		        // Area is πd²/4 in squared units. For d = 20 mm and two decimals this gives 314.16
		        // mm².
		        double area = diameter*diameter*Math.PI/4;
		        String areaString = context.getString(R.string.area_string) + numberFormat.format(area) +unit + "\u00B2";
		        // Drawn 1.5·sideOffset above the pane, so it moves up whenever the diameter text
		        // grows taller.
		        canvas.drawText(areaString, btnWidth / 2 + 2*sideOffset , diameterRect.top - (int)(1.5f*sideOffset), areaTextPaint);
	        }
        }
	
	    // Each point is a translucent disc, a white inner disc of quarter diameter, a 3 px centre
	    // dot and a crosshair with arms of ¾ pointDiameter. The selected point also gets a thicker
	    // crosshair and a dark outline ring.
	    for(i=0;i<pointList.size();i++){
	    	if(pointList.get(i).equals(selectedPoint) && pointSelecting){

	    		canvas.drawCircle(pointList.get(i).x, pointList.get(i).y, pointDiameter/2, pointFillPaint);
	    		canvas.drawCircle(pointList.get(i).x, pointList.get(i).y, pointDiameter/4, whiteLinePaint);
	    		// scaleTextPaint is switched to FILL for the dot and switched back, because the
	    		// same paint draws the ruler labels in STROKE style.
	    		scaleTextPaint.setStyle(Paint.Style.FILL);
	    		canvas.drawCircle(pointList.get(i).x, pointList.get(i).y, 3, scaleTextPaint);
	    		scaleTextPaint.setStyle(Paint.Style.STROKE);
	    		
	    		movingLinePaint.setStrokeWidth(2);
	    		canvas.drawLine(pointList.get(i).x-(pointDiameter*3)/4, pointList.get(i).y, pointList.get(i).x+(pointDiameter*3)/4, pointList.get(i).y, movingLinePaint);
	    		canvas.drawLine(pointList.get(i).x, pointList.get(i).y-(pointDiameter*3)/4, pointList.get(i).x, pointList.get(i).y+(pointDiameter*3)/4, movingLinePaint);
	    		movingLinePaint.setStrokeWidth(1);
	    		
	    		canvas.drawCircle(pointList.get(i).x, pointList.get(i).y, pointDiameter/2, selectedLinePaint);
	    	}
	    	else{
	    		canvas.drawCircle(pointList.get(i).x, pointList.get(i).y, pointDiameter/2, pointFillPaint);
	    		canvas.drawCircle(pointList.get(i).x, pointList.get(i).y, pointDiameter/4, whiteLinePaint);
	    		scaleTextPaint.setStyle(Paint.Style.FILL);
	    		canvas.drawCircle(pointList.get(i).x, pointList.get(i).y, 3, scaleTextPaint);
	    		scaleTextPaint.setStyle(Paint.Style.STROKE);
	    		
	    		canvas.drawLine(pointList.get(i).x-(pointDiameter*3)/4, pointList.get(i).y, pointList.get(i).x+(pointDiameter*3)/4, pointList.get(i).y, movingLinePaint);
	    		canvas.drawLine(pointList.get(i).x, pointList.get(i).y-(pointDiameter*3)/4, pointList.get(i).x, pointList.get(i).y+(pointDiameter*3)/4, movingLinePaint);
	    	}
	    }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        
        // getPressKey can set pointSelecting and selectedPoint as a side effect, so the branches
        // below rely on it having run first.
        if(action == MotionEvent.ACTION_DOWN){
        	String keyString = getPressKey(x, y);
        	if(keyString.equals("Change Unit")){
        		if(unit.equals("mm")){
        			unit = "in";
        		}
        		else if(unit.equals("in")){
        			unit = "mm";
        		}
        		
        		// commit writes the new unit synchronously, so renewData later reads back the same
        		// value.
        		pref_editor.putString("LengthUnitPref", unit);
        		pref_editor.commit();
        	}
        	else if(keyString.equals("Reset")){
        		((ONDiameterActivity)context).showDialog(ONDiameterActivity.COMFIRM_TO_RESET_DIALOG);
        	}
        	else if(keyString.equals("Locking")){
        		if(!locking){
        			locking = true;
        		}
        		else if(locking){
        			locking = false;
        		}
        	}
        	else if(keyString.equals("Point Clicked")){
        		// selectedPoint was already set to the touched point by getPressKey. The drag
        		// starts from the finger's position.
        		pointMoving = true;
        		tempx = x;
        		tempy = y;
        	}
        	else if(keyString.equals("Left Top Pad Click")){
        		// Adds a point inset by screenHeight/5 from the two nearest edges, selects it, and
        		// starts dragging at once, so the finger moves it from a distance. On a 1280 × 720
        		// screen the right-top pad gives (1136, 144).
        		pointCounter++;
    		
        		PointF newPoint = new PointF(screenHeight/5, screenHeight/5);
        		pointList.add(newPoint);
        		selectedPoint = newPoint;
        		pointSelecting = true;
        		
        		pointMoving = true;
        		tempx = x;
        		tempy = y;
        	}
        	else if(keyString.equals("Right Top Pad Click")){
        		pointCounter++;
    		
        		PointF newPoint = new PointF(screenWidth - screenHeight/5, screenHeight/5);
        		pointList.add(newPoint);
        		selectedPoint = newPoint;
        		pointSelecting = true;
        		
        		pointMoving = true;
        		tempx = x;
        		tempy = y;
        	}
        	else if(keyString.equals("Left Bottom Pad Click")){
        		pointCounter++;
    		
        		PointF newPoint = new PointF(screenHeight/5, screenHeight - screenHeight/5);
        		pointList.add(newPoint);
        		selectedPoint = newPoint;
        		pointSelecting = true;
        		
        		pointMoving = true;
        		tempx = x;
        		tempy = y;
        	}
        	else if(keyString.equals("Right Bottom Pad Click")){
        		pointCounter++;
    		
        		PointF newPoint = new PointF(screenWidth - screenHeight/5, screenHeight - screenHeight/5);
        		pointList.add(newPoint);
        		selectedPoint = newPoint;
        		pointSelecting = true;
        		
        		pointMoving = true;
        		tempx = x;
        		tempy = y;
        	}
        	else if(keyString.equals("Scroll Box")){
        		// Starts fine movement. Moves only take effect while the finger stays inside
        		// scrollRect.
        		pointScrolling = true;
        		tempx = x;
        		tempy = y;
        	}
        	else if(keyString.equals("Open Menu")){
        		((ONDiameterActivity)context).startMenu();
        	}
        }
        if(action == MotionEvent.ACTION_MOVE){
        	// Finger motion is divided by 5, so 10 px of finger movement shifts the point 2 px. A
        	// move is refused only when the new point would be both left of 1.06 × adWidth and
        	// below screenHeight − 1.25 × adHeight.
        	if(pointScrolling && scrollRect.contains(x, y)){

        		if(!((selectedPoint.x+(x-tempx)/5 < ((ONDiameterActivity)context).adWidth * 1.06) && (selectedPoint.y+(y-tempy)/5 > screenHeight - (((ONDiameterActivity)context).adHeight) * 1.25))){
        			selectedPoint.x += (x-tempx)/5;
        			selectedPoint.y += (y-tempy)/5;
        			tempx = x;
        			tempy = y;
        		}
        	}
        	if(pointMoving){

        		// Same bottom-left exclusion as above, but at full finger speed.
        		if(!((selectedPoint.x+x-tempx < ((ONDiameterActivity)context).adWidth * 1.06) && (selectedPoint.y+y-tempy > screenHeight - (((ONDiameterActivity)context).adHeight) * 1.25))){
        			selectedPoint.x += x-tempx;
        			selectedPoint.y += y-tempy;
        			tempx = x;
        			tempy = y;
        		}
        	}
        }
        // Ends both kinds of drag. The selection stays, so the scroll box remains usable.
        if(action == MotionEvent.ACTION_UP){
        	pointScrolling = false;
        	pointMoving = false;
        }
        
		invalidate();
		return true;
	}
	
	/**
	 * Checks in priority order and returns an empty string when nothing is hit. Unit, reset and
	 * lock respond even while locked, and menu responds only after three points. While locked, the
	 * selection is left untouched. Pads are checked before points, and points in list order, with
	 * the first hit winning. A tap elsewhere, or on the scroll box with no selection, clears
	 * pointSelecting.
	 */
	public String getPressKey(int x, int y) {
		String key = "";
		if(unitRect.contains(x, y)){
			key = "Change Unit";
		}
		else if(resetRect.contains(x, y)){
			key = "Reset";
		}
		else if(lockRect.contains(x, y)){
			key = "Locking";
		}
		else if(pointCounter >= 3 && menuRect.contains(x, y)){
			key = "Open Menu";
		}
		else if(!locking){
		    if(leftTopPadRect.contains(x, y) && pointCounter < 3){
		    	return "Left Top Pad Click";
		    }
		    else if(rightTopPadRect.contains(x, y) && pointCounter < 3){
		    	return "Right Top Pad Click";
		    }
		    else if(leftBottomPadRect.contains(x, y) && pointCounter < 3 && !((ONDiameterActivity)context).adAppear){
		    	return "Left Bottom Pad Click";
		    }
		    else if(rightBottomPadRect.contains(x, y) && pointCounter < 3){
		    	return "Right Bottom Pad Click";
		    }
			for(int i=0;i<pointList.size();i++){
				if(isPointClicked(pointList.get(i), x, y, pointDiameter/2)){
					pointSelecting = true;
					selectedPoint = pointList.get(i);
					return "Point Clicked";
				}
			}
			if(scrollRect.contains(x, y) && pointSelecting){
				return "Scroll Box";
			}
			else{
				pointSelecting = false;
			}
		}
		return key;
	}

	/**
	 * Uses Euclidean distance with a strict less-than, so a touch exactly on the edge misses. The
	 * caller passes pointDiameter/2, truncated to an int.
	 */
	public boolean isPointClicked(PointF p, int x, int y, int radius) {
		float pLength = (float) Math.sqrt(Math.pow(p.x-x, 2) + Math.pow(p.y - y, 2));
		return pLength < radius;
	}
	
	/**
	 * Sizes are fractions of the screen height. On a 720 px screen, Normal gives 26, 48 and 36. An
	 * unrecognised setting keeps the previous sizes.
	 */
	public void setTextSize(){
		if(textSizeString.equals("Small")){			
			scaleTextSize = screenHeight/29;
			diameterTextSize = screenHeight/17;
			areaTextSize = screenHeight/22;
		}
		else if(textSizeString.equals("Normal")){
			scaleTextSize = screenHeight/27;
			diameterTextSize = screenHeight/15;
			areaTextSize = screenHeight/20;
		}
		else if(textSizeString.equals("Large")){
			scaleTextSize = screenHeight/25;
			diameterTextSize = screenHeight/13;
			areaTextSize = screenHeight/18;
		}
		else if(textSizeString.equals("Huge")){
			scaleTextSize = screenHeight/24;
			diameterTextSize = screenHeight/12;
			areaTextSize = screenHeight/17;
		}

		if(scaleTextPaint != null)
			scaleTextPaint.setTextSize(scaleTextSize);
		if(diameterTextPaint != null)
			diameterTextPaint.setTextSize(diameterTextSize);
		if(areaTextPaint != null)
			areaTextPaint.setTextSize(areaTextSize);
	}
	
	/**
	 * Each fill colour is the line hue at alpha 0x33. An unrecognised setting keeps the previous
	 * colours. scaleLinePaint gets textColorCode, which this method never changes.
	 */
	public void setColor(){
		if(lineColorString.equals("Red")){
			lineColorCode = 0xFFA41717;
			areaFillColorCode = 0x33FF0000;
		}
		else if(lineColorString.equals("Blue")){
			lineColorCode = 0xFF1F42C2;
			areaFillColorCode = 0x331F42C2;
		}
		else if(lineColorString.equals("Green")){
			lineColorCode = 0xFF5DAE21;
			areaFillColorCode = 0x335DAE21;
		}
		else if(lineColorString.equals("Grey")){
			lineColorCode = 0xFF999999;
			areaFillColorCode = 0x33999999;
		}
		else if(lineColorString.equals("Black")){
			lineColorCode = 0xFF000000;
			areaFillColorCode = 0x33000000;
		}
		else if(lineColorString.equals("Yellow")){
			lineColorCode = 0xFFFFD30B;
			areaFillColorCode = 0x33FFD30B;
		}
	
		if(scaleLinePaint != null)
			scaleLinePaint.setColor(textColorCode);
		if(movingLinePaint != null)
			movingLinePaint.setColor(lineColorCode);
		if(diameterLinePaint != null)
			diameterLinePaint.setColor(lineColorCode);
		if(areaFillPaint != null)
			areaFillPaint.setColor(areaFillColorCode);
	}
	
	/**
	 * The diameter is a fraction of the screen width; Normal on a 720 px width gives 80, so the
	 * touch radius is 40. An unrecognised setting keeps the previous value.
	 */
	public void setPointSize(){
		if(pointSize.equals("Very Small")){
			pointDiameter = screenWidth/13;			
		}
		else if(pointSize.equals("Small")){
			pointDiameter = screenWidth/11;	
		}
		else if(pointSize.equals("Normal")){
			pointDiameter = screenWidth/9;	
		}
		else if(pointSize.equals("Large")){
			pointDiameter = screenWidth/7;	
		}
	}
	
	/**
	 * Re-reads every setting and re-derives sizes and colours. Bitmaps and rectangles are not
	 * rebuilt because they depend only on screen size. pref is set only by the single-argument
	 * constructor, so views built otherwise skip the refresh.
	 */
	public void renewData(){
		if(pref != null){
			unit = pref.getString("LengthUnitPref", "mm");
			decimalPoint = Integer.parseInt(pref.getString("DecimalPointPref", "2"));
			lineColorString = pref.getString("LineColorPref", "Red");
			textSizeString = pref.getString("TextSizePref", "Normal");
			pointSize = pref.getString("PointSizePref", "Normal");
			showArea = pref.getBoolean("ShowAreaPref", true);
			showGrid = pref.getBoolean("ShowGridPref", true);
			ppi = pref.getFloat(ONDiameterActivity.PPI_PREF, 0);
			ppcm = ppi / (float)(2.54);

			setTextSize();
			setColor();
			setPointSize();
			
			invalidate();
		}
	}
	
	/**
	 * Clears all points and shows the pads again. selectedPoint still refers to a removed point,
	 * but with pointSelecting false it is neither drawn nor moved by the scroll box.
	 */
	public void resetPoints(){
		pointSelecting = false;
		pointCounter = 0;
		pointList.clear();
		invalidate();
    }
}
