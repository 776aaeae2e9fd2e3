/*
 * A text view that applies MainActivity's shared typeface once inflation finishes, so labels
 * declared in layout XML use that font.
 */
package com.fenterex.notes.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.fenterex.notes.MainActivity;

public class ArtFont extends AppCompatTextView {
  public ArtFont(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onFinishInflate() {
    setTypeface(MainActivity.mTypeface);
    super.onFinishInflate();
  }

}
