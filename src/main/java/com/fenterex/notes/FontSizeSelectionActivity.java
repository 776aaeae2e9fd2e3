package com.fenterex.notes;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Lets the user pick a font size with a slider and writes it to the "sticky_prefs" preferences
 * under the key passed in the "pref" extra.
 */
public class FontSizeSelectionActivity extends Activity implements View.OnClickListener {

	//The Name of the Shared Preference which Stores the Int value of the font size
	public static final String FONT_SIZE_VALUE = "fontsizevalue";

	SeekBar mFontSlider ;

	TextView mFontSizeIndicator;

	/**
	 * Smallest font size; the slider progress is an offset from this, so progress 0 means size 10.
	 */
	int MIN = 10;

	String mPrefKey = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.font_size_slider);
		setupViews();
		super.onCreate(savedInstanceState);
	}

	private void setupViews(){

		// The caller may pass a preference key so that a size other than the default one can be
		// edited.
		mPrefKey = getIntent().getStringExtra("pref");

		//If no preference key was passed in, store the size under the default font size preference
		if(mPrefKey == null)
			mPrefKey = FONT_SIZE_VALUE;

		mFontSlider = (SeekBar) findViewById(R.id.font_size_slider);
		mFontSizeIndicator =  (TextView) findViewById(R.id.font_size_value);

		//When the slider value changes
		mFontSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				//Actual font size is the seekbar value + MIN
				progress += MIN;

				//Update the text view
				mFontSizeIndicator.setText(getString(R.string.font_size) +  " : " + progress);

				//Save the font size
				SharedPreferences.Editor editor = getSharedPreferences(
						"sticky_prefs", MODE_PRIVATE).edit();
				// Every slider move writes at once, so the value is already stored when the screen
				// closes.
				editor.putInt(mPrefKey, progress).commit();
			}
		});

		SharedPreferences prefs = getSharedPreferences(
				"sticky_prefs", MODE_PRIVATE);

		// 18 is the size used when nothing has been stored yet.
		int fontSize = 18;
		// mPrefKey was set to a key above, so only the else branch runs.
		if(mPrefKey == null){
			fontSize = prefs.getInt(FONT_SIZE_VALUE, 18);
		}
		else{
			fontSize = prefs.getInt(mPrefKey, 18);
		}

		//Set text view
		mFontSizeIndicator.setText(getString(R.string.font_size) +  " : " + fontSize);
		//Set Seekbar

		mFontSlider.setProgress(fontSize - MIN);

		// A tap on the outer root closes the screen; the holder gets its own listener so that taps
		// on the slider area do not reach the root.
		findViewById(R.id.root).setOnClickListener(this);
		findViewById(R.id.holder).setOnClickListener(this);
	}

	public void onClick(View v){
		switch(v.getId()){
		case R.id.root:
			finish();
			break;
		}
	}
}
