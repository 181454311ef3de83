/*
 * Provides UI helpers: hiding the soft keyboard, showing toasts, and showing confirmation dialogs
 * inflated from yes_no_dialog or yes_dialog. Each dialog is non-cancelable, so it closes only
 * through its buttons, and every button first calls the supplied handler and then dismisses the
 * dialog. Default button labels come from TranslationManager keys, so its singleton is created by
 * the first such dialog if not already.
 */
package com.velvevex.smartlock.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.smartlock.R;

public class UIUtility
{
	/**
	 * onYes answers the OK button and onNo the cancel button, each called while the dialog is
	 * still showing.
	 */
	public interface ResultHandler
	{

		public void onYes();

		public void onNo();
	}

	public interface ResultHandlerOnlyYes
	{
		public void onYes();
	}

	public static void hideKeyboard(Activity activity)
	{
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocusedView = activity.getCurrentFocus();
		// With nothing focused there is no window token to pass, so the call is skipped.
		if(currentFocusedView != null)
		{
			// HIDE_NOT_ALWAYS hides the keyboard unless it was originally shown with SHOW_FORCED.
			inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * One Toast reused across calls, created with the first caller's context; later contexts are
	 * ignored.
	 */
	static Toast objToast;

	public static void ShowStaticToastMessage(Context context, String message)
	{
		if(objToast == null)
			objToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		// Updating the existing toast's text replaces the message instead of queuing another
		// toast.
		objToast.setText(message);
		objToast.show();
	}

	/**
	 * A new Toast each call, so quick successive calls queue and show one after another.
	 */
	public static void ShowToastMessage(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void ShowYesNoDialog(final Context context, String Header, String Message, final ResultHandler handler)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, as the AlertDialog becomes its container through setView.
		final View layout = inflater.inflate(R.layout.yes_no_dialog, null);
		TextView txtHeader = (TextView) layout.findViewById(R.id.txtHeader);
		txtHeader.setText(Header);
		TextView txtMessage = (TextView) layout.findViewById(R.id.textMessage);
		txtMessage.setText(Message);

		Button btnYes = (Button) layout.findViewById(R.id.btnOkay);
		// Labels come from the selected language; an unknown key would show "NO-TRANSLATION".
		btnYes.setText(TranslationManager.getInstance().getWord("actApply"));

		Button btnNo = (Button) layout.findViewById(R.id.btnCancel);
		btnNo.setText(TranslationManager.getInstance().getWord("actCancel"));

		builder.setView(layout);
		// Back presses and outside taps are ignored, so the dialog closes only through a button
		// press.
		builder.setCancelable(false);

		final AlertDialog dialog = builder.create();
		dialog.show();

		btnYes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handler.onYes();
				dialog.dismiss();
			}
		});

		btnNo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handler.onNo();
				dialog.dismiss();
			}
		});

	}

	/**
	 * Same layout as ShowYesNoDialog. NoButtonText labels the cancel button, which calls onNo.
	 * YesButtonText labels the OK button, which calls onYes.
	 */
	public static void ShowDoubleDialog(final Context context, String Header, String Message, String NoButtonText,
			String YesButtonText, final ResultHandler handler)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.yes_no_dialog, null);
		TextView txtHeader = (TextView) layout.findViewById(R.id.txtHeader);
		txtHeader.setText(Header);

		TextView txtMessage = (TextView) layout.findViewById(R.id.textMessage);

		txtMessage.setText(Message);

		Button btnYes = (Button) layout.findViewById(R.id.btnOkay);
		// Caller-supplied labels replace the translated defaults used by ShowYesNoDialog.
		btnYes.setText(YesButtonText);

		Button btnNo = (Button) layout.findViewById(R.id.btnCancel);
		btnNo.setText(NoButtonText);

		builder.setView(layout);
		builder.setCancelable(false);

		final AlertDialog dialog = builder.create();
		dialog.show();

		btnYes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handler.onYes();
				dialog.dismiss();
			}
		});

		btnNo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handler.onNo();
				dialog.dismiss();
			}
		});
	}

	public static void ShowYesDialog(Context context, String Header, String Message, final ResultHandlerOnlyYes handler)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// yes_dialog is used with only the OK button; btnCancel is never looked up here.
		final View layout = inflater.inflate(R.layout.yes_dialog, null);
		TextView txtHeader = (TextView) layout.findViewById(R.id.txtHeader);
		txtHeader.setText(Header);
		TextView txtMessage = (TextView) layout.findViewById(R.id.textMessage);
		txtMessage.setText(Message);

		Button btnYes = (Button) layout.findViewById(R.id.btnOkay);
		btnYes.setText(TranslationManager.getInstance().getWord("actApply"));

		builder.setView(layout);
		builder.setCancelable(false);

		final AlertDialog dialog = builder.create();
		dialog.show();

		btnYes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only onYes exists, since the single button is the sole way to close this
				// non-cancelable dialog.
				handler.onYes();
				dialog.dismiss();
			}
		});

	}

}
