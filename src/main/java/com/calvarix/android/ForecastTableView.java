/*
 * Builds a horizontally laid out forecast table in code, one vertical column per ModelDataObject,
 * with a divider after each column. The constructor first scans every object to decide which rows
 * exist, so all columns share the same rows and blank cells stand in for missing values. Each
 * column's left offset and day label are recorded, and topHeaderValue and bottomFooterValue later
 * map an x position to the label of the nearest column. The color, icon and rotation helpers turn
 * wind speed, temperature, cloud cover, precipitation type and direction into cell backgrounds and
 * images.
 */
package com.calvarix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ForecastTableView extends LinearLayout {

	private static SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	/**
	 * Full weekday and month name, used as a column's day label.
	 */
	private static SimpleDateFormat sdfToString = new SimpleDateFormat("EEEE, d MMMM");
	/**
	 * Parses the model's local time string; the hour shown in a column is the HH field of this
	 * same format.
	 */
	private static SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private TextView textViewHeader;
	private TextView textViewFooter;

	/**
	 * Only logs the action and the int extra "xvalue"; Bundle.getInt yields 0 when that key is
	 * absent.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("CalvaRix", "broadcast receiver event: " + intent.getAction() + ": " + intent.getExtras().getInt("xvalue"));
		}
	};

	/**
	 * Each flag decides whether its row is added to every column. All start false; the data
	 * constructor sets them from its objects.
	 */
	private boolean hasWind = false;
	private boolean hasGust = false;
	private boolean hasSky = false;
	private boolean hasTemp = false;
	private boolean hasWaves = false;
	private boolean hasPrec = false;
	private boolean hasCloud = false;
	private boolean hasPres = false;


	/**
	 * Builds no table; only the data constructor adds child views.
	 */
	public ForecastTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Left x offset of each column in pixels, in column order; the label lists share its indices.
	 */
	private ArrayList<Integer> forecastHeaders;
	private ArrayList<String> forecastHeaderLabels;
	private ArrayList<String> forecastFooterLabels;

	public ForecastTableView(Context context, ArrayList<ModelDataObject> dataObjects) {
		super(context);

		// Every size below is a dp value multiplied by this factor; at density 2.0 a 30dp cell is
		// 60 px.
		float currentDP = getResources().getDisplayMetrics().density;
		Log.d("CalvaRix", "density: " + currentDP);

		LinearLayout.LayoutParams fillWrap = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); // fill, wrap
		LinearLayout.LayoutParams rowHeightParams = new LayoutParams(LayoutParams.FILL_PARENT, (int) (50.0f * currentDP)); // fill, 50dp
		LinearLayout.LayoutParams columnParams = new LayoutParams((int) (30.0f * currentDP), LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams forecastCell = new LayoutParams((int) (30.0f * currentDP), (int) (30.0f * currentDP)); // 30dp, 30dp
		LinearLayout.LayoutParams windCell = new LayoutParams((int) (30.0f * currentDP), (int) (100.0f * currentDP));  // 30dp, 100dp
		LinearLayout.LayoutParams waveCell = new LayoutParams((int) (30.0f * currentDP), (int) (100.0f * currentDP)); // 30dp, 100dp
		LinearLayout.LayoutParams verticalDivider = new LayoutParams((int) (2.0f * currentDP), LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams horizontalDivider = new LayoutParams((int) (30.0f * currentDP), (int) (2.0f * currentDP));

		LinearLayout forecastTable = new LinearLayout(context);
		forecastTable.setOrientation(LinearLayout.VERTICAL);
		addView(forecastTable, fillWrap);


		LinearLayout headerRow = new LinearLayout(context);
		headerRow.setOrientation(LinearLayout.HORIZONTAL);
		forecastTable.addView(headerRow, fillWrap);


		// Advances 32dp per column, matching the 30dp column plus the 2dp divider, so each entry
		// is a column's left edge.
		int horizonOffset = 0;
		forecastHeaders = new ArrayList<Integer>();
		forecastHeaderLabels = new ArrayList<String>();
		forecastFooterLabels = new ArrayList<String>();

		// A row is shown when any time step has its value.
		for (ModelDataObject dataObj : dataObjects) {
			// Negative wind speed or gust means no value for that time step.
			hasWind |= dataObj.getWind_speed() >= 0;
			hasGust |= dataObj.getWind_gust() >= 0;
			hasSky |= dataObj.getCloud_cover() >= 0 || !dataObj.getPrecip_type().isEmpty();
			// Temperatures of -100 or below count as missing.
			hasTemp |= dataObj.getTemp() > -100;
			hasWaves |= dataObj.getWave_height() >= 0;
		}

		for (ModelDataObject dataObj : dataObjects) {

			forecastHeaders.add(horizonOffset);
			// The header above and the footer below the table name the day of the column at
			// their left; the column's own cells show its hour.
			String time = dataObj.getModel_time_local();
			// Characters 11 and 12 of the local time string are the hour; shorter strings give an
			// empty hour label.
			String hour = time.length() >= 13 ? time.substring(11, 13) : "";
			String day = time;
			// If parsing fails the raw time string becomes the day label, and the failure is only
			// logged.
			try {
				Date date = sdfLocal.parse(time);
				day = sdfToString.format(date);
			} catch (ParseException e) {
				Log.d("CalvaRix", "model time: " + time);
			}
			forecastHeaderLabels.add(day);
			forecastFooterLabels.add(day);


			LinearLayout cellCol = new LinearLayout(context);
			cellCol.setOrientation(LinearLayout.VERTICAL);
			headerRow.addView(cellCol, columnParams);

			TextView cellText = new TextView(context);
			cellText.setGravity(Gravity.CENTER);
			cellText.setTextColor(context.getResources().getColor(R.color.CellTextColor));
			cellText.setTextSize(12);
			cellText.setText(hour);

			cellCol.addView(cellText, forecastCell);

			// The flag is set across all objects, so a time step without wind still gets an empty
			// wind cell that keeps the rows aligned.
			if (hasWind) {


				// row 2  -->
				RelativeLayout windLayout = new RelativeLayout(context);
				cellCol.addView(windLayout, windCell);

				LinearLayout windColoredCol = new LinearLayout(context);

				// The colored block fills the bottom 30dp of the 100dp wind cell.
				float windHeight = 30 * currentDP;
				RelativeLayout.LayoutParams windColoredParams = new RelativeLayout.LayoutParams((int) (30.0f * currentDP), (int) windHeight);
				windColoredParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				windLayout.addView(windColoredCol, windColoredParams);

				// The extra 40 is in raw pixels, not dp; at density 2.0 the text box is 100 px
				// tall, bottom aligned, so the number sits 40 px above the colored block.
				RelativeLayout.LayoutParams windTextParams = new RelativeLayout.LayoutParams((int) (30.0f * currentDP), (int) (windHeight + 40.0f));
				windTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				TextView windText = new TextView(context);
				windText.setGravity(Gravity.CENTER_HORIZONTAL);
				windText.setTextColor(context.getResources().getColor(R.color.CellTextColor));
				windText.setTextSize(12);
				windLayout.addView(windText, windTextParams);

				RelativeLayout.LayoutParams forecastCellArrowParams = new RelativeLayout.LayoutParams((int) (30.0f * currentDP), (int) (40.0f * currentDP));
				forecastCellArrowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				forecastCellArrowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);


				// A new rotated bitmap is made for each column from the shared arrow image.
				Drawable arrow = context.getResources().getDrawable(R.drawable.arrow);
				Bitmap bArrow = ((BitmapDrawable) arrow).getBitmap();
				ImageView forecastCellArrow = new ImageView(context);
				// Without a wind speed the text, color and arrow stay empty, though the views are
				// still added.
				if (dataObj.getWind_speed() >= 0) {
					windText.setText(String.valueOf(Math.round(dataObj.getWind_speed())));
					windColoredCol.setBackgroundColor(getWindColor(dataObj.getWind_speed()));
					forecastCellArrow.setImageBitmap(rotate(bArrow, dataObj.getWind_dir()));
				}

				windLayout.addView(forecastCellArrow, forecastCellArrowParams);
			}

			if (hasGust) {
				// row 3 -->
				TextView gustCell = new TextView(context);
				gustCell.setGravity(Gravity.CENTER);
				gustCell.setTextSize(12);
				// A gust cell with no value stays blank with no background color.
				if (dataObj.getWind_gust() >= 0) {
					gustCell.setText(String.valueOf(Math.round(dataObj.getWind_gust())));
					gustCell.setBackgroundColor(getWindColor(dataObj.getWind_gust()));
				}
				cellCol.addView(gustCell, forecastCell);
			}
			if (hasSky) {
				// row 4 -->
				ImageView skyCell = new ImageView(context);
				skyCell.setBackgroundColor(context.getResources().getColor(R.color.Black));
				// The icon is chosen by getSkyDrawable for every column, including ones with no
				// cloud or precipitation data.
				skyCell.setImageDrawable(getSkyDrawable(context, dataObj.getCloud_cover(), dataObj.getPrecip_type()));
				cellCol.addView(skyCell, forecastCell);

			}

			if (hasTemp) {
				// row 5 -->

				TextView tempCell = new TextView(context);
				tempCell.setGravity(Gravity.CENTER);
				tempCell.setTextSize(12);
				// The rounded temperature picks its color from the 3-degree steps of getTempColor.
				if (dataObj.getTemp() > -100) {
					tempCell.setText(String.valueOf(Math.round(dataObj.getTemp())));
					tempCell.setBackgroundColor(getTempColor(dataObj.getTemp()));
				}
				cellCol.addView(tempCell, forecastCell);
			}


			// Builds the wave cell like the wind cell: a fixed dark blue block, the height above
			// it and a direction arrow, then a separate cell with the rounded wave period.
			if (hasWaves) {
				// row 6 -->
				RelativeLayout waveLayout = new RelativeLayout(context);
				cellCol.addView(waveLayout, waveCell);

				float waveHeight = 30 * currentDP;
				RelativeLayout.LayoutParams waveColoredParams = new RelativeLayout.LayoutParams((int) (30.0f * currentDP), (int) waveHeight);
				waveColoredParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				LinearLayout waveColoredCol = new LinearLayout(context);
				waveColoredCol.setBackgroundColor(context.getResources().getColor(R.color.DarkBlue));
				waveLayout.addView(waveColoredCol, waveColoredParams);

				RelativeLayout.LayoutParams waveTextParams = new RelativeLayout.LayoutParams((int) (30.0f * currentDP), (int) (waveHeight + 40.0f));
				waveTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				TextView waveText = new TextView(context);
				waveText.setGravity(Gravity.CENTER_HORIZONTAL);
				waveText.setTextColor(context.getResources().getColor(R.color.CellTextColor));
				waveText.setTextSize(12);
				waveLayout.addView(waveText, waveTextParams);

				RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams((int) (30.0f * currentDP), (int) (40.0f * currentDP));
				arrowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				arrowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				Drawable arrow1 = context.getResources().getDrawable(R.drawable.arrow1);
				Bitmap bArrow1 = ((BitmapDrawable) arrow1).getBitmap();
				ImageView arrowImg = new ImageView(context);
				if (dataObj.getWave_height() >= 0) {
					// Wave height is shown as the raw double, unlike the rounded wind and
					// temperature values.
					waveText.setText(String.valueOf(dataObj.getWave_height()));
				}
				if (dataObj.getWave_dir() >= 0) {
					arrowImg.setImageBitmap(rotate(bArrow1, dataObj.getWave_dir()));
				}
				waveLayout.addView(arrowImg, arrowParams);


				TextView bandTextView = new TextView(context);
				bandTextView.setTextColor(context.getResources().getColor(R.color.White));
				bandTextView.setGravity(Gravity.CENTER);
				bandTextView.setBackgroundColor(context.getResources().getColor(R.color.DarkBlue));
				bandTextView.setTextSize(12);
				if (dataObj.getWave_period() >= 0) {
					bandTextView.setText(String.valueOf(Math.round(dataObj.getWave_period())));
				}
				cellCol.addView(bandTextView, forecastCell);

			}

			SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Only the value 1 of this setting adds the extra rows and the model run name cell;
			// the default 0 skips them.
			int modelFormat = sharedpreferences.getInt("model_format_pref", 0);
			if (modelFormat == 1) {
				if (hasPrec) {
					// row 7 -->
					RelativeLayout.LayoutParams precip = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams precip1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams precip2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams precip3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (30.0f * currentDP), (int) (80.0f * currentDP));


					RelativeLayout precipLayout = new RelativeLayout(context);
					precipLayout.setBackgroundColor(context.getResources().getColor(R.color.Black));
					cellCol.addView(precipLayout, param);


					ImageView imgView1 = new ImageView(context);
					Drawable d1 = context.getResources().getDrawable(R.drawable.precipitation);
					imgView1.setImageDrawable(d1);
					imgView1.setScaleType(ScaleType.CENTER);
					imgView1.setPadding(0, 3, 0, 5);
					precip.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					precip.addRule(RelativeLayout.CENTER_HORIZONTAL);


					ImageView imgView2 = new ImageView(context);
					Drawable d2 = context.getResources().getDrawable(R.drawable.precipitation);
					imgView2.setImageDrawable(d2);
					imgView2.setScaleType(ScaleType.CENTER);
					imgView2.setPadding(0, 3, 0, 0);
					precip1.addRule(RelativeLayout.ABOVE, imgView1.getId());
					precip1.addRule(RelativeLayout.CENTER_HORIZONTAL);


					ImageView imgView3 = new ImageView(context);
					Drawable d3 = context.getResources().getDrawable(R.drawable.precipitation);
					imgView3.setImageDrawable(d3);
					imgView3.setScaleType(ScaleType.CENTER);
					imgView3.setPadding(0, 3, 0, 0);
					precip2.addRule(RelativeLayout.ABOVE, imgView2.getId());
					precip2.addRule(RelativeLayout.CENTER_HORIZONTAL);


					ImageView imgView4 = new ImageView(context);
					Drawable d4 = context.getResources().getDrawable(R.drawable.precipitation);
					imgView4.setImageDrawable(d4);
					imgView4.setScaleType(ScaleType.CENTER);
					imgView4.setPadding(0, 3, 0, 0);
					precip3.addRule(RelativeLayout.ABOVE, imgView3.getId());
					precip3.addRule(RelativeLayout.CENTER_HORIZONTAL);

				}
				if (hasCloud) {
					// row 8 -->
					TextView cloudCell = new TextView(context);
					cloudCell.setGravity(Gravity.CENTER);
					cloudCell.setTextColor(context.getResources().getColor(R.color.White));
					cloudCell.setBackgroundColor(context.getResources().getColor(R.color.Black));
					cloudCell.setTextSize(12);
					cellCol.addView(cloudCell, forecastCell);
				}
				if (hasPres) {

					// row 9 -->
					RelativeLayout.LayoutParams pressTextParams = new RelativeLayout.LayoutParams((int) (30.0f * currentDP), (int) (60.0f * currentDP));
					RelativeLayout.LayoutParams pressColoredParams = new RelativeLayout.LayoutParams((int) (30.0f * currentDP), (int) (30 * currentDP));


					RelativeLayout pressLayout = new RelativeLayout(context);
					cellCol.addView(pressLayout, pressTextParams);

					LinearLayout pressColoredCol = new LinearLayout(context);
					pressColoredCol.setBackgroundColor(context.getResources().getColor(R.color.Purple));
					pressColoredParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					pressLayout.addView(pressColoredCol, pressColoredParams);

					TextView pressText = new TextView(context);
					pressText.setTextColor(context.getResources().getColor(R.color.White));
					pressText.setGravity(Gravity.CENTER);
					pressText.setTextSize(9);
					pressLayout.addView(pressText, pressTextParams);
				}

				// Shows the model run name in its own 30dp cell at the foot of the extra rows.
				TextView forecastTimeCell = new TextView(context);
				forecastTimeCell.setText(dataObj.getModel_run_name());
				forecastTimeCell.setTextSize(12);
				forecastTimeCell.setGravity(Gravity.CENTER);
				forecastTimeCell.setTextColor(context.getResources().getColor(R.color.CellTextColor));
				cellCol.addView(forecastTimeCell, forecastCell);
			}
			// The last cell repeats the column's hour, the same text as its top cell.
			TextView dayCell = new TextView(context);
			dayCell.setGravity(Gravity.CENTER);
			dayCell.setTextColor(context.getResources().getColor(R.color.CellTextColor));
			dayCell.setTextSize(12);
			dayCell.setText(hour);
			cellCol.addView(dayCell, forecastCell);


			/* Vertical Line */
			LinearLayout verticalLine = new LinearLayout(context);
			// The 2dp divider is a separate child of the header row, which is why columns step by
			// 32dp rather than 30dp.
			headerRow.addView(verticalLine, verticalDivider);

			horizonOffset = horizonOffset + (int) (32.0f * currentDP);
		}

	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Divides by density relative to 160 dpi; at 320 dpi, 90 px gives 45 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Maps wind speed to a color in 2-unit bands up to 38; for example 7.0 rounds to 7 and falls
	 * in the band above 6 and up to 8.
	 */
	public int getWindColor(double speed) {
		int bandColor = 0x0E000ACA;
		// Math.round rounds halves up, so 2.4 uses the first band and 2.5 the second.
		double rspeed = Math.round(speed);
		if (rspeed <= 2.0)
			bandColor = 0xFFFFFF;
		else if (rspeed > 2.0 && rspeed <= 4.0)
			bandColor = 0xCBCBFF;
		else if (rspeed > 4.0 && rspeed <= 6.0)
			bandColor = 0xD0FCFA;
		else if (rspeed > 6.0 && rspeed <= 8.0)
			bandColor = 0x8AF8F4;
		else if (rspeed > 8.0 && rspeed <= 10.0)
			bandColor = 0x82F8C1;
		else if (rspeed > 10.0 && rspeed <= 12.0)
			bandColor = 0x26FC59;
		else if (rspeed > 12.0 && rspeed <= 14.0)
			bandColor = 0x00FF00;
		else if (rspeed > 14.0 && rspeed <= 16.0)
			bandColor = 0x78F700;
		else if (rspeed > 16.0 && rspeed <= 18.0)
			bandColor = 0xEBF100;

		else if (rspeed > 18.0 && rspeed <= 20.0)
			bandColor = 0xFFCA09;
		else if (rspeed > 20.0 && rspeed <= 22.0)
			bandColor = 0xFF9617;
		else if (rspeed > 22.0 && rspeed <= 24.0)
			bandColor = 0xFF3C12;
		else if (rspeed > 24.0 && rspeed <= 26.0)
			bandColor = 0xFF0000;
		
		else if (rspeed > 26.0 && rspeed <= 28.0)
			bandColor = 0x7F0000;
		else if (rspeed > 28.0 && rspeed <= 30.0)
			bandColor = 0x920011;
		else if (rspeed > 30.0 && rspeed <= 32.0)
			bandColor = 0xA60027;
		else if (rspeed > 32.0 && rspeed <= 34.0)
			bandColor = 0xBA0041;
		
		else if (rspeed > 34.0 && rspeed <= 36.0)
			bandColor = 0xCD0060;
		else if (rspeed > 36.0 && rspeed <= 38.0)
			bandColor = 0xE00084;

		// Only the low 24 bits are used and Color.rgb sets full alpha, so every band is opaque
		// whatever the constant's top byte is.
		int red = (bandColor & 0xff0000) >> 16;
		int green = (bandColor & 0x00ff00) >> 8;
		int blue = (bandColor & 0x0000ff);
		return Color.rgb(red, green, blue);

	}

	/**
	 * Picks one of 40 colors in 3-degree steps from -18 upward.
	 */
	public int getTempColor(double temp) {
		int[] colorList = new int[]{0x0000E1, 0x000FE1, 0x0021E1,
				0x0031EB, 0x0041F6, 0x004DF1, 0x005AEB,
				0x0067E5, 0x0074DF, 0x0085D3, 0x0098C7,
				0x00ADBB, 0x00C2AF, 0x00D2A3, 0x3CDD6E,
				0x64E83C, 0x8CF41E, 0xB5FF0A, 0xC6FF07,
				0xD7FF03, 0xFFFF00, 0xFFF000, 0xFFE400,
				0xFFD200, 0xFFC100, 0xFFB000, 0xFF9E00,
				0xFF8C00, 0xFF7B00, 0xFF6A00, 0xFF5900,
				0xFF4800, 0xFF3600, 0xFF2500, 0xFF1300,
				0xF80A00, 0xEF0000, 0xDE0000, 0xCD0000, 0xBB0000};
		// Entry i covers temperatures up to -18 + 3i; a temperature of 0 first satisfies temp <=
		// threshold at i = 6.
		double threshold = -18.0;
		for (int i = 0; i < 40; i++) {
			if (temp <= threshold) {
				int red = (colorList[i] & 0xff0000) >> 16;
				int green = (colorList[i] & 0x00ff00) >> 8;
				int blue = (colorList[i] & 0x0000ff);
				return Color.rgb(red, green, blue);
			}
			threshold += 3.0;
		}

		// Reached only above the last threshold, 99, and returns the first, coldest entry.
		int red = (colorList[0] & 0xff0000) >> 16;
		int green = (colorList[0] & 0x00ff00) >> 8;
		int blue = (colorList[0] & 0x0000ff);
		return Color.rgb(red, green, blue);
	}

	public Drawable getSkyDrawable(Context context, double cloudCover, String precipitation) {

		Drawable sky = context.getResources().getDrawable(R.drawable.sunny);
		// A null type or "none" picks by cloud cover alone; cover of 0 or less keeps the sunny
		// icon, and 60 gives cloud3.
		if (precipitation == null || precipitation.equalsIgnoreCase("none")) {
			if (cloudCover > 0.0) {
				if (cloudCover < 25.0) {
					sky = context.getResources().getDrawable(R.drawable.cloud1);
				} else if (cloudCover >= 25.0 && cloudCover < 50.0) {
					sky = context.getResources().getDrawable(R.drawable.cloud2);
				} else if (cloudCover >= 50.0 && cloudCover < 75.0) {
					sky = context.getResources().getDrawable(R.drawable.cloud3);
				} else if (cloudCover >= 75.0) {
					sky = context.getResources().getDrawable(R.drawable.cloud4);
				}
			}
		} else if (precipitation.equalsIgnoreCase("rain")) {
			// Type names are matched ignoring case; any other string, including an empty one,
			// leaves the sunny icon.
			sky = context.getResources().getDrawable(R.drawable.rain);
		} else if (precipitation.equalsIgnoreCase("snow")) {
			sky = context.getResources().getDrawable(R.drawable.snow);
		} else if (precipitation.equalsIgnoreCase("freezing rain")) {
			sky = context.getResources().getDrawable(R.drawable.freezing_rain);
		} else if (precipitation.equalsIgnoreCase("ice pellets")) {
			sky = context.getResources().getDrawable(R.drawable.ice_pellets);
		}

		return sky;
	}

	public static Bitmap rotate(Bitmap src, float degree) {
		// create new matrix object
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Returns a new filtered bitmap; angles that are not multiples of 90 give larger bounds
		// than the source.
		Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		return bmp;
	}


	/**
	 * Finds the offset nearest to the x value, then reads the header label at that offset's column
	 * index.
	 */
	public String topHeaderValue(int value, ArrayList<Integer> intArr) {
		int nearestOffset = getNearestNumber(value, intArr);
		// Restores ascending order after getNearestNumber reordered the same list by distance.
		Collections.sort(intArr);
		return forecastHeaderLabels.get(forecastHeaders.indexOf(nearestOffset));
	}

	public String bottomFooterValue(int value, ArrayList<Integer> intArr) {
		int nearestOffset = getNearestNumber(value, intArr);
		Collections.sort(intArr);
		return forecastFooterLabels.get(forecastHeaders.indexOf(nearestOffset));
	}


	/**
	 * Sorts the given list in place by squared distance to xvalue and returns the first entry; an
	 * empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	public int getNearestNumber(final int xvalue, ArrayList<Integer> intArr) {
		Collections.sort(intArr, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				// With offsets 0, 64 and 128 and xvalue 70, the squared distances are 4900, 36 and
				// 3364, so 64 comes first.
				return (lhs - xvalue) * (lhs - xvalue) - (rhs - xvalue) * (rhs - xvalue);
			}
			});
		return intArr.get(0);
	}
}
