/*
 * Base activity for the app's screens: it shows alert dialogs through a DialogFragment, shows one
 * reusable progress dialog, and finishes itself when the action bar home button is pressed. The
 * lifecycle overrides keep mInactive true from onPause or state saving until the next onResume.
 * Every showError overload checks this flag, so no dialog fragment is committed while the activity
 * is in the background. showProgress and hideProgress share one ProgressDialog, which onDestroy
 * dismisses.
 */
package com.fenterex.notes.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class BaseActivity extends AppCompatActivity {

    ProgressDialog mProgressDialog;
    boolean mCancelable = true;
    /**
     * Public so callers can test whether the activity is between onPause and onResume. While it is
     * true, showError still builds its dialog but drops it instead of queuing it for later.
     */
    public boolean mInactive = false;

    @Override
    public void setContentView(int layoutResId) {
        setTheme();
        super.setContentView(layoutResId);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home (up) button is handled here, and it closes this screen rather than
        // navigating to a parent; all other items fall through to the superclass.
        if(item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);

        finish();

        return true;
    }

    public void showError(final String message,
                          DialogInterface.OnClickListener posDialogListener) {
        final ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.mMessage = message;
        errorDialog.mActivity = new WeakReference<>(this);
        errorDialog.mClickListener = posDialogListener;

        // Showing a fragment after the instance state is saved throws, so the dialog is skipped
        // here rather than shown later.
        if(!mInactive)
            errorDialog.show(getFragmentManager(), "");
    }

    /**
     * Same as the two-argument form but with custom positive button text; a null or empty posText
     * falls back to the system OK label in onCreateDialog.
     */
    public void showError(final String message, final String posText,
                          final DialogInterface.OnClickListener posDialogListener) {

        final ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.mMessage = message;
        errorDialog.mPosText = posText;
        errorDialog.mActivity = new WeakReference<>(this);
        errorDialog.mClickListener = posDialogListener;

        if(!mInactive)
            errorDialog.show(getFragmentManager(), "");
    }

    /**
     * Full form: a null or empty title or negText leaves out the title or the negative button, so
     * passing null for both gives the same dialog as the shorter overloads.
     */
    public void showError(final String title, final String message,
                          final String posText, final DialogInterface.OnClickListener posDialogListener,
                          final String negText, final DialogInterface.OnClickListener negDialogListener) {

        final ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.mMessage = message;
        errorDialog.mTitle = title;
        errorDialog.mActivity = new WeakReference<>(this);
        errorDialog.mClickListener = posDialogListener;
        errorDialog.mPosText = posText;
        errorDialog.mNegText = negText;
        errorDialog.mNegClickListener = negDialogListener;

        if(!mInactive)
            errorDialog.show(getFragmentManager(), "");
    }

    public static class ErrorDialog extends DialogFragment {

        String mTitle;
        String mMessage;

        String mPosText;
        DialogInterface.OnClickListener mClickListener = null;

        String mNegText;
        DialogInterface.OnClickListener mNegClickListener = null;

        WeakReference<BaseActivity> mActivity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The activity is held weakly so that a dialog outliving it does not keep it in
            // memory. A fragment the system recreates has no fields set and takes its activity.
            BaseActivity baseActivity = mActivity != null ? mActivity.get() : (BaseActivity) getActivity();

            // With no activity at all, the platform's default dialog is returned instead of the
            // alert.
            if(baseActivity == null)
                return super.onCreateDialog(savedInstanceState);

            // Example: showError("Sync failed", null) gives one button labelled with the system OK
            // string, and with a null listener that button only dismisses the dialog.
            if(TextUtils.isEmpty(mPosText)) {
                mPosText = getString(android.R.string.ok);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
            builder.setMessage(mMessage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(mPosText, mClickListener);

            if(!TextUtils.isEmpty(mTitle))
                builder.setTitle(mTitle);

            if(!TextUtils.isEmpty(mNegText)) {
                builder.setNegativeButton(mNegText, mNegClickListener);
            }

            return builder.create();
        }
    }

    @Override
    protected void onPause() {
        mInactive = true;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        mInactive = true;
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onResume() {
        mInactive = false;
        super.onResume();
    }

    public void showProgress(final String message) {
        showProgress(message, false);
    }

    /**
     * The first call creates the dialog and later calls reuse it, updating its message and
     * cancelable flag, so calling again while it is shown just changes the text.
     */
    public void showProgress(final String message, boolean cancelable) {
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void hideProgress() {
        if(mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here stops a progress dialog that is still on screen from outliving the
        // activity's window when the activity is destroyed.
        hideProgress();
        super.onDestroy();
    }

    private void setTheme() {
    }
}
