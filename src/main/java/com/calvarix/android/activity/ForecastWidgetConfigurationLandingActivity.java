/*
 * Configures one home-screen forecast widget instance, storing each choice in a private
 * preferences file under keys that end with the widget id taken from the launching intent. Profile
 * is chosen through a dialog. Spot and model are chosen in other activities started through a
 * single result launcher, whose callback re-reads preferences to refresh the matching label. The
 * conditions view and graph style come from single-choice dialogs. Confirm needs profile, spot and
 * model ids to be present, then records the widget as installed, renders it, schedules the alarm
 * and returns RESULT_OK. Until then the result stays canceled, and a signed-out user sees a
 * blocking dialog.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.ProfileDialogWidget;
import com.calvarix.android.R;
import com.calvarix.android.WidgetForecastBuilder;
import com.calvarix.android.CalvaRixForecastWidgetProvider;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedButton;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.HashSet;
import java.util.Set;

public class ForecastWidgetConfigurationLandingActivity extends CalvaRixActivity {

	/**
	 * Name of the preferences file holding per-widget settings; the confirm handler switches to
	 * the file named by CalvaRixForecastWidgetProvider.PREFERENCES to record installed widgets.
	 */
	public static final String PREFERENCE_KEY_FORECAST = "calvarix_forecast_widget";

	/**
	 * Stays 0 if the intent has no extras, and becomes INVALID_APPWIDGET_ID if extras lack the id.
	 * Every key is suffixed with it, so widget 42 keeps its profile id under
	 * "calvarix_forecast_widget_profile_id42".
	 */
	int mAppWidgetId;
	private SharedPreferences mPreferences;
	private Context mContext;

	/**
	 * Each key is concatenated with mAppWidgetId before use; integer id keys are read with -10 as
	 * the "not chosen yet" value.
	 */
	public static final String FORECAST_PROFILE_NAME_PREFERENCE_KEY = "calvarix_forecast_widget_profile_name";
	public static final String FORECAST_PROFILE_ID_PREFERENCE_KEY = "calvarix_forecast_widget_profile_id";
	public static final String FORECAST_SPOT_NAME_PREFERENCE_KEY = "calvarix_forecast_widget_spot_name";
	public static final String FORECAST_SPOT_ID_PREFERENCE_KEY = "calvarix_forecast_widget_spot_id";

	public static final String FORECAST_MODEL_NAME_PREFERENCE_KEY = "calvarix_forecast_widget_model_name";
	public static final String FORECAST_MODEL_ID_PREFERENCE_KEY = "calvarix_forecast_widget_model_id";

	public static final String FORECAST_CONDITIONS_PREFERENCE_KEY = "calvarix_forecast_widget_conditions";
	public static final String FORECAST_GRAPH_PREFERENCE_KEY = "calvarix_forecast_widget_graph";

	private ProfileDialogWidget mChangeProfile;
	/**
	 * Compared with the result code in the launcher callback to decide which label to refresh from
	 * preferences.
	 */
	public static final int RESULT_PROFILE = 10;
	public static final int RESULT_SPOT = 11;
	public static final int RESULT_MODEL = 12;


	private LinearLayout profileBtn;
	private TypefacedTextView profileTxt;

	private LinearLayout spotBtn;
	private TypefacedTextView spotTxt;

	private LinearLayout modelBtn;
	private TypefacedTextView modelTxt;
	
	private LinearLayout conditionsBtn;
	private TypefacedTextView conditionsTxt;
	/**
	 * Held in a field so the item and Cancel handlers can dismiss it; replaced each time the
	 * conditions button is tapped.
	 */
	private AlertDialog mConditionsPicker;
	
	private LinearLayout graphBtn;
	private TypefacedTextView graphTxt;
	private AlertDialog mGraphPicker;

	private TypefacedButton confirmBtn;
	private TypefacedButton cancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.forecast_widget_config_landing);
		
		setTitle("Configure Forecast Widget");
		
		mBtnLeft.setVisibility(View.GONE);
		
		mContext = this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// Set the result to CANCELED in case the user backs out
		Intent resultValue = new Intent();
		// Reporting RESULT_CANCELED with the id up front means back navigation, Cancel or the
		// sign-in dialog's Cancel all tell the host the setup did not finish; only the confirm
		// handler replaces this result with RESULT_OK.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, resultValue);
		
		mPreferences = this.getSharedPreferences(PREFERENCE_KEY_FORECAST, Context.MODE_PRIVATE);
		
		profileBtn = (LinearLayout) findViewById(R.id.forecast_config_profile_button);
		profileTxt = (TypefacedTextView) findViewById(R.id.forecast_config_profile_text);
		
		// The stored name is shown only when the id differs from -10 and the name is non-empty;
		// otherwise the label is cleared.
		if (mPreferences.getInt(FORECAST_PROFILE_ID_PREFERENCE_KEY+mAppWidgetId,-10) == -10 ||
				mPreferences.getString(FORECAST_PROFILE_NAME_PREFERENCE_KEY+mAppWidgetId, "").equals(""))
		{	
			profileTxt.setText("");
		}
		else
		{
			profileTxt.setText(mPreferences.getString(FORECAST_PROFILE_NAME_PREFERENCE_KEY+mAppWidgetId, ""));
		}
		
		profileBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new dialog is built on every tap and tied to this widget id.
				mChangeProfile = new ProfileDialogWidget();
				
				mChangeProfile.setListener(new ProfileDialogWidget.WidgetProfileDialogListener() {
					
					@Override
					public void onProfileChanged(int selectedProfileId, String selectedProfileName) {	
						SharedPreferences.Editor editor = mPreferences.edit();
						// Id and name are written together with commit, which writes
						// synchronously, before the label changes, so the label never shows a name
						// that is not stored.
						editor.putInt(FORECAST_PROFILE_ID_PREFERENCE_KEY+mAppWidgetId, selectedProfileId);
						editor.putString(FORECAST_PROFILE_NAME_PREFERENCE_KEY+mAppWidgetId, selectedProfileName);
						editor.commit();
						
						profileTxt.setText(selectedProfileName);
					}

					@Override
					public void onSignIn() {
						// Nothing
					}
				},mAppWidgetId);
				
				mChangeProfile.show(mContext);
			}
		});

		// Registered during onCreate because the Activity Result API requires registration before
		// the activity starts; the spot and model buttons share this launcher.
		ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
		        new ActivityResultContracts.StartActivityForResult(),
		        new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult activityResult) {
					if(mPreferences != null) {
						if(activityResult.getResultCode() == RESULT_PROFILE) {
							// Nothing is read from the returned intent; the callback relies on the
							// child activity having written the id and name pair, and leaves the
							// label unchanged if either is missing.
							if(mPreferences.getInt(FORECAST_PROFILE_ID_PREFERENCE_KEY+mAppWidgetId, -10) == -10
									|| mPreferences.getString(FORECAST_PROFILE_NAME_PREFERENCE_KEY+mAppWidgetId,"").equals("")) {

								return;
							}
							if(profileTxt != null) {
								profileTxt.setText(mPreferences.getString(FORECAST_PROFILE_NAME_PREFERENCE_KEY+mAppWidgetId, ""));
							}
						} else if(activityResult.getResultCode() == RESULT_SPOT) {
							Log.d("SPOT ", "RESULT");
							if(mPreferences.getInt(FORECAST_SPOT_ID_PREFERENCE_KEY+mAppWidgetId, -10) == -10 ||
									mPreferences.getString(FORECAST_SPOT_NAME_PREFERENCE_KEY+mAppWidgetId, "").equals("")) {

								return;
							}
							if(spotTxt != null) {
								spotTxt.setText(mPreferences.getString(FORECAST_SPOT_NAME_PREFERENCE_KEY+mAppWidgetId, ""));
							}
						} else if(activityResult.getResultCode() == RESULT_MODEL) {
							if(mPreferences.getInt(FORECAST_MODEL_ID_PREFERENCE_KEY+mAppWidgetId, -10) == -10 ||
									mPreferences.getString(FORECAST_MODEL_NAME_PREFERENCE_KEY+mAppWidgetId, "").equals("")) {

								return;
							}
							if(modelTxt != null) {
								modelTxt.setText(mPreferences.getString(FORECAST_MODEL_NAME_PREFERENCE_KEY+mAppWidgetId, ""));
							}
						}
					}
				}
			});

		spotBtn = (LinearLayout) findViewById(R.id.forecast_config_spot_button);
		spotTxt = (TypefacedTextView) findViewById(R.id.forecast_config_spot_text);
		// Same display rule as the profile label: stored id not -10 and stored name non-empty.
		if (mPreferences != null && mPreferences.getInt(FORECAST_SPOT_ID_PREFERENCE_KEY+mAppWidgetId,-10) != -10 &&
				!mPreferences.getString(FORECAST_SPOT_NAME_PREFERENCE_KEY+mAppWidgetId, "").equals(""))
		{	
			spotTxt.setText(mPreferences.getString(FORECAST_SPOT_NAME_PREFERENCE_KEY+mAppWidgetId, ""));
		}
		else
		{
			spotTxt.setText("");
		}
		spotBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Spot selection needs a stored profile and a signed-in user object; if either is
				// missing the tap does nothing.
				if (mPreferences != null && mPreferences.getInt(FORECAST_PROFILE_ID_PREFERENCE_KEY+mAppWidgetId,-10) != -10 &&
						mContext != null && RequestManager.getInstance(mContext).getUser() != null)
				{
					// The user's active profile is switched to this widget's profile before the
					// spot screen opens.
					RequestManager.getInstance(mContext).getUser().setActiveProfileId(mPreferences.getInt(FORECAST_PROFILE_ID_PREFERENCE_KEY+mAppWidgetId,-10));
					
					Intent intent = new Intent(ForecastWidgetConfigurationLandingActivity.this,WidgetForecastConfigurationActivity.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					activityLauncher.launch(intent);
				}
			}
		});
		
		modelBtn = (LinearLayout) findViewById(R.id.forecast_config_model_button);
		modelTxt = (TypefacedTextView) findViewById(R.id.forecast_config_model_text);
		if (mPreferences != null && mPreferences.getInt(FORECAST_MODEL_ID_PREFERENCE_KEY+mAppWidgetId,-10) != -10 &&
				!mPreferences.getString(FORECAST_MODEL_NAME_PREFERENCE_KEY+mAppWidgetId, "").equals(""))
		{	
			modelTxt.setText(mPreferences.getString(FORECAST_MODEL_NAME_PREFERENCE_KEY+mAppWidgetId, ""));
		}
		else
		{
			modelTxt.setText("");
		}
		modelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Unlike the spot button, the model button opens its screen without checking for a
				// profile or user.
				Intent intent = new Intent(ForecastWidgetConfigurationLandingActivity.this,WidgetForecastModelActivity.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				activityLauncher.launch(intent);
				
			}
		});
		
		conditionsBtn = (LinearLayout) findViewById(R.id.forecast_config_conditions_button);
		conditionsTxt = (TypefacedTextView) findViewById(R.id.forecast_config_conditions_text);
		// A stored "current_conditions" shows General Weather; any other non-empty value shows
		// Waves.
		if (mPreferences != null && !mPreferences.getString(FORECAST_CONDITIONS_PREFERENCE_KEY+mAppWidgetId, "").equals(""))
		{	
			if (mPreferences.getString(FORECAST_CONDITIONS_PREFERENCE_KEY+mAppWidgetId, "").equals("current_conditions"))
				conditionsTxt.setText("Show General Weather");
			else
				conditionsTxt.setText("Show Waves");
		}
		else
		{
			if (mPreferences != null)
			{
				// On first open nothing is stored, so the default "current_conditions" is written;
				// once this screen opens with preferences available, the value is never empty.
				Editor editor = mPreferences.edit();
				editor.putString(FORECAST_CONDITIONS_PREFERENCE_KEY+mAppWidgetId, "current_conditions");
				editor.commit();
			}
			conditionsTxt.setText("Show General Weather");
		}
		conditionsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] optionsArray = new String[] {
					"Show General Weather",
					"Show Waves"
				};
				
				// set the currently selected option to the radio button
				int selected = 0;
				// Only the exact value "waves" preselects the second item (index 1); any other
				// value preselects index 0.
				if (mPreferences != null && mPreferences.getString(FORECAST_CONDITIONS_PREFERENCE_KEY+mAppWidgetId, "").equals("waves"))
					selected = 1;
					
				
				if(mContext != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("Display");
					builder.setSingleChoiceItems(optionsArray, selected, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				       // which is the tapped item index: 0 stores "current_conditions", 1 stores
				       // "waves"; the dialog closes right after either choice.
				       if(which == 0) {
				    	   // general
				    	   Editor editor = mPreferences.edit();
				    	   editor.putString(FORECAST_CONDITIONS_PREFERENCE_KEY+mAppWidgetId, "current_conditions");
				    	   editor.commit();
				    	   
				    	   conditionsTxt.setText("Show General Weather");
				       } else {
				    	   Editor editor = mPreferences.edit();
				    	   editor.putString(FORECAST_CONDITIONS_PREFERENCE_KEY+mAppWidgetId, "waves");
				    	   editor.commit();
				    	   
				    	   conditionsTxt.setText("Show Waves");
				       }
				       mConditionsPicker.dismiss();
				     }
				    });			
					builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mConditionsPicker.dismiss();
					}
					});
					mConditionsPicker = builder.create();
					mConditionsPicker.show();
				}
				
			}
		});
		
		graphBtn = (LinearLayout) findViewById(R.id.forecast_config_graph_button);
		graphTxt = (TypefacedTextView) findViewById(R.id.forecast_config_graph_text);
		// A stored "bar" shows Bar Graph; any other non-empty value shows Line Graph; an empty
		// value gets "bar" written as the default.
		if (mPreferences != null && !mPreferences.getString(FORECAST_GRAPH_PREFERENCE_KEY+mAppWidgetId, "").equals(""))
		{	
			if (mPreferences.getString(FORECAST_GRAPH_PREFERENCE_KEY+mAppWidgetId, "").equals("bar"))
				graphTxt.setText("Bar Graph");
			else
				graphTxt.setText("Line Graph");
		}
		else
		{
			if (mPreferences != null)
			{
				Editor editor = mPreferences.edit();
				editor.putString(FORECAST_GRAPH_PREFERENCE_KEY+mAppWidgetId, "bar");
				editor.commit();
			}
			graphTxt.setText("Bar Graph");
		}
		graphBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] optionsArray = new String[] {
					"Bar Graph",
					"Line Graph"
				};
				
				// set the currently selected option to the radio button
				int selected = 0;
				// Only the exact value "line" preselects index 1.
				if (mPreferences != null && mPreferences.getString(FORECAST_GRAPH_PREFERENCE_KEY+mAppWidgetId, "").equals("line"))
					selected = 1;
					
				
				if(mContext != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("Graph Display");
					builder.setSingleChoiceItems(optionsArray, selected, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				       // Index 0 stores "bar" and index 1 stores "line", then the picker held in
				       // mGraphPicker is dismissed.
				       if(which == 0) {
				    	   Editor editor = mPreferences.edit();
						   editor.putString(FORECAST_GRAPH_PREFERENCE_KEY+mAppWidgetId, "bar");
						   editor.commit();
						   graphTxt.setText("Bar Graph");
				       } else {
				    	   Editor editor = mPreferences.edit();
						   editor.putString(FORECAST_GRAPH_PREFERENCE_KEY+mAppWidgetId, "line");
						   editor.commit();
						   graphTxt.setText("Line Graph");
				       }
				       mGraphPicker.dismiss();
				     }
				    });			
					builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mGraphPicker.dismiss();
					}
					});
					mGraphPicker = builder.create();
					mGraphPicker.show();
				}
				
			}
		});
		
		confirmBtn = (TypefacedButton) findViewById(R.id.forecast_confirm_button);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPreferences != null) {
					// All three ids (profile, spot, model) must differ from -10; if any is missing
					// the tap does nothing. The stored names are not checked here.
					if (mPreferences.getInt(FORECAST_PROFILE_ID_PREFERENCE_KEY+mAppWidgetId, -10) != -10 ) {
						if (mPreferences.getInt(FORECAST_SPOT_ID_PREFERENCE_KEY+mAppWidgetId, -10) != -10) {
							if (mPreferences.getInt(FORECAST_MODEL_ID_PREFERENCE_KEY+mAppWidgetId, -10) != -10) {
								
								WidgetForecastBuilder forecastBuilder = new WidgetForecastBuilder(getApplicationContext());
								int spotId = mPreferences.getInt(FORECAST_SPOT_ID_PREFERENCE_KEY+mAppWidgetId, -10);
								
								// Writes back the same spot id that was just read.
								Editor editor = mPreferences.edit();
								editor.putInt(FORECAST_SPOT_ID_PREFERENCE_KEY+mAppWidgetId, spotId);
								editor.commit();
								
								if (mContext != null)
								{
									// From here mPreferences points at the provider's preferences
									// file, so any later read through the field, including in the
									// launcher callback, uses that file.
									mPreferences = mContext.getSharedPreferences(CalvaRixForecastWidgetProvider.PREFERENCES, mContext.MODE_PRIVATE);
									
									Set<String> widgets = mPreferences.getStringSet("INSTALLED_FORECAST_WIDGETS", null);
									// The set returned by getStringSet must not be modified, so a
									// fresh copy is changed and stored instead.
									Set<String> copy = new HashSet<String>();
									if (widgets == null)
										widgets = new HashSet<String>();
									copy.addAll(widgets);
									// The install event is logged only the first time this widget
									// id enters the set; re-confirming an existing widget does not
									// log it again.
									if(!widgets.contains(String.valueOf(mAppWidgetId))) {
										AnalyticsHelper.getInstance().logScreenEvent("Forecast_Widget_Installed", "Forecast_Widget_Installed", null, null, mContext);
									}
									copy.add(String.valueOf(mAppWidgetId));
									editor = mPreferences.edit();
									editor.putStringSet("INSTALLED_FORECAST_WIDGETS", copy);
									// apply writes to disk in the background, unlike the commit
									// calls used for the per-widget choices.
									editor.apply();
								}
								
								// The widget is rendered and the update alarm scheduled before
								// RESULT_OK is set, so the host gets a widget that already has
								// content when the activity finishes.
								forecastBuilder.updateWidget(mAppWidgetId, spotId);
								CalvaRixForecastWidgetProvider.createAlarm(getBaseContext());
									
								Intent resultValue = new Intent();
								resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
								setResult(RESULT_OK, resultValue);
								finish();
							}
						}
					}
				}
			}
		});
		
		cancelBtn = (TypefacedButton) findViewById(R.id.forecast_cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Sets the canceled result again before finishing.
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(RESULT_CANCELED, resultValue);
				finish();
			}
		});

		// Checked after every view is wired up. The dialog cannot be dismissed by tapping outside
		// it, so the user must choose one of its two buttons.
		if (mContext != null && !RequestManager.getInstance(mContext).isSignedIn()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setCancelable(false);
			builder.setTitle(R.string.MembershipRequiredLong);
			builder.setMessage(R.string.SignInOrUpgrade);
			builder.setPositiveButton(R.string.upgrade_station, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(mContext != null) {
						// Opens the sign-up screen on top of this one without finishing it, so the
						// configuration can continue afterwards.
						Intent intent = new Intent(mContext, SignUpActivityIAP.class);
						mContext.startActivity(intent);
					}
				}

			});
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Finishing here returns the RESULT_CANCELED set at the start of onCreate.
					finish();
				}
			});
			builder.create().show();
		}

	}
	
	 @Override
	protected void onStop() {
		super.onStop();
	}

	 @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	int getAppStateKey() {
		return 0;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        // Up navigation finishes with whatever result is set; before confirm that is
        // RESULT_CANCELED.
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
