/*
 * Full-screen color picker that fades in eight swatches and returns the tapped swatch as an
 * integer index. onClick maps each swatch view's id to a "colorid" extra from 0 to 7 and puts it
 * in the result intent before finishing with RESULT_OK.
 */
package com.fenterex.notes.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.fenterex.notes.R;

public class ColorPickerActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.color_picker);
        findViewById(R.id.color_picker).setVisibility(View.VISIBLE);
		showColorPicker();

		super.onCreate(savedInstanceState);
	}

	private void showColorPicker() {
		View yellow = findViewById(R.id.yellow);
		View green = findViewById(R.id.green);
		View blue = findViewById(R.id.blue);
		View pink = findViewById(R.id.pink);
		View note5 = findViewById(R.id.note5);
		View note6 = findViewById(R.id.note6);
		View note7 = findViewById(R.id.note7);
		View note8 = findViewById(R.id.note8);

		// staggered fade-in of the color swatches

		final Animation firstColumnFadeIn = new AlphaAnimation(0.f, 1.f);
		firstColumnFadeIn.setDuration(400);

		final Animation secondColumnFadeIn = new AlphaAnimation(0.f, 1.f);
		secondColumnFadeIn.setDuration(700);

		final Animation thirdColumnFadeIn = new AlphaAnimation(0.f, 1.f);
		thirdColumnFadeIn.setDuration(1000);

		final Animation fourthColumnFadeIn = new AlphaAnimation(0.f, 1.f);
		fourthColumnFadeIn.setDuration(1300);

		yellow.startAnimation(firstColumnFadeIn);
		note5.startAnimation(firstColumnFadeIn);
		green.startAnimation(secondColumnFadeIn);
		note6.startAnimation(secondColumnFadeIn);
		blue.startAnimation(thirdColumnFadeIn);
		note7.startAnimation(thirdColumnFadeIn);
		pink.startAnimation(fourthColumnFadeIn);
		note8.startAnimation(fourthColumnFadeIn);

	}

	@Override
	public void onClick(View v) {
		setResult(RESULT_OK);
		Intent intent = new Intent();

		// The index order is yellow 0, green 1, blue 2, pink 3, and note5 to note8 as 4 to 7; any
		// caller that maps colorid back to a color depends on this order.
		switch (v.getId()) {
		case R.id.yellow:
			intent.putExtra("colorid", 0);
			break;
		case R.id.green:
			intent.putExtra("colorid", 1);
			break;

		case R.id.blue:
			intent.putExtra("colorid", 2);
			break;
		case R.id.pink:
			intent.putExtra("colorid", 3);
			break;

		case R.id.note5:
			intent.putExtra("colorid", 4);
			break;
		case R.id.note6:
			intent.putExtra("colorid", 5);
			break;

		case R.id.note7:
			intent.putExtra("colorid", 6);
			break;
		case R.id.note8:
			intent.putExtra("colorid", 7);
			break;

		// A click on any other view still returns RESULT_OK, but with no colorid extra.
		default:
			break;
		}
		setResult(RESULT_OK, intent);
		finish();
	}
}
