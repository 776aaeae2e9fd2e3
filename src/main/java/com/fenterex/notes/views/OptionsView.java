/*
 * Menu panel for a note whose action rows, found by id after inflation, all report taps through
 * one internal listener to a handler set with setClickHandler. The handler is called only when set
 * and tells the actions apart by the clicked view's id. The title, lock status and colour
 * background views are public so the host can fill them. detailedView and goDeleteMode change
 * which rows are visible and work only after inflation, since they look up children by id.
 */
package com.fenterex.notes.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenterex.notes.R;

public class OptionsView extends RelativeLayout {

  public TextView mTitle;
  public TextView mLockStatus;
  public RelativeLayout mColorBg;

  /**
   * Null until setClickHandler is called, and taps before then are ignored.
   */
  View.OnClickListener mExternalClickListener;

  View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (mExternalClickListener != null) {
        mExternalClickListener.onClick(v);
      }
    }
  };

  public OptionsView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onFinishInflate() {
    // Called first so the child views are attached before the lookups below.
    super.onFinishInflate();

    mTitle = (TextView) findViewById(R.id.title_text);
    mColorBg = (RelativeLayout) findViewById(R.id.color_bg);
    mLockStatus = (TextView) findViewById(R.id.lock_status);

    findViewById(R.id.copy).setOnClickListener(mOnClickListener);
    findViewById(R.id.share).setOnClickListener(mOnClickListener);
    findViewById(R.id.alarm).setOnClickListener(mOnClickListener);
    findViewById(R.id.color).setOnClickListener(mOnClickListener);
    findViewById(R.id.text_size).setOnClickListener(mOnClickListener);
    findViewById(R.id.font).setOnClickListener(mOnClickListener);
    findViewById(R.id.labels).setOnClickListener(mOnClickListener);
    findViewById(R.id.export).setOnClickListener(mOnClickListener);
    findViewById(R.id.delete).setOnClickListener(mOnClickListener);
    findViewById(R.id.lock).setOnClickListener(mOnClickListener);

  }

  /**
   * Hides the export and font rows with their separators and shows delete, labels, text size and
   * lock; the labels and size separators become INVISIBLE, so they keep their space.
   */
  public void detailedView() {
    findViewById(R.id.delete_line).setVisibility(View.GONE);
    findViewById(R.id.export).setVisibility(View.GONE);
    findViewById(R.id.export_line).setVisibility(View.GONE);
    findViewById(R.id.font).setVisibility(View.GONE);
    findViewById(R.id.font_line).setVisibility(View.GONE);
    findViewById(R.id.delete).setVisibility(View.VISIBLE);
    findViewById(R.id.labels).setVisibility(View.VISIBLE);
    findViewById(R.id.labels_line).setVisibility(View.INVISIBLE);
    findViewById(R.id.text_size).setVisibility(View.VISIBLE);
    findViewById(R.id.size_line).setVisibility(View.INVISIBLE);
    findViewById(R.id.lock).setVisibility(View.VISIBLE);
  }

  public void mainView() {

  }

  /**
   * Hides every direct child of the content root except the lock row; views nested deeper
   * disappear together with their parent.
   */
  public void goDeleteMode() {
    ViewGroup container = (ViewGroup) findViewById(R.id.content_root);
    int count = container.getChildCount();
    for (int i = 0; i < count; i++) {
      View child = container.getChildAt(i);
      if (child.getId() == R.id.lock) {
        continue;
      }
      child.setVisibility(View.GONE);
    }
  }

  public void setTitle(String title) {
    mTitle.setText(title);
  }

  /**
   * A new handler takes effect at once because the internal listener reads this field on every
   * tap.
   */
  public void setClickHandler(View.OnClickListener l) {
    mExternalClickListener = l;
  }

}
