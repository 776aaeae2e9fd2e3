/*
 * A layout that looks up eight colour swatch children by id after inflation and forwards a tap on
 * any of them to one listener set from outside. A single internal listener is attached to every
 * swatch and calls the external listener only if one is set, so setClickListener works before or
 * after inflation. The receiver tells the swatches apart by the clicked view's id.
 */
package com.fenterex.notes.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenterex.notes.R;

public class ColorPickerView extends RelativeLayout {

  View mColor1;
  View mColor2;
  View mColor3;
  View mColor4;
  View mColor5;
  View mColor6;
  View mColor7;
  View mColor8;

  View.OnClickListener mClickListener;

  /**
   * Stays attached permanently, so replacing mClickListener changes the behaviour without
   * rebinding the eight views.
   */
  View.OnClickListener mInternalLictener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (mClickListener != null) {
        mClickListener.onClick(v);
      }
    }
  };

  public ColorPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onFinishInflate() {
    mColor1 = findViewById(R.id.color1);
    mColor2 = findViewById(R.id.color2);
    mColor3 = findViewById(R.id.color3);
    mColor4 = findViewById(R.id.color4);
    mColor5 = findViewById(R.id.color5);
    mColor6 = findViewById(R.id.color6);
    mColor7 = findViewById(R.id.color7);
    mColor8 = findViewById(R.id.color8);

    // Must run after the lookups because init dereferences each swatch; a layout lacking any of
    // the eight ids fails here.
    init();

    super.onFinishInflate();
  }

  private void init() {
    mColor1.setOnClickListener(mInternalLictener);
    mColor2.setOnClickListener(mInternalLictener);
    mColor3.setOnClickListener(mInternalLictener);
    mColor4.setOnClickListener(mInternalLictener);
    mColor5.setOnClickListener(mInternalLictener);
    mColor6.setOnClickListener(mInternalLictener);
    mColor7.setOnClickListener(mInternalLictener);
    mColor8.setOnClickListener(mInternalLictener);
  }

  public void setClickListener(View.OnClickListener listener) {
    this.mClickListener = listener;
  }

}
