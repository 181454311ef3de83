/*
 * Shows one blocking progress dialog at a time, built from the custom_dialog layout with a
 * translated header, and dismisses it on request. Every show method returns at once while the
 * shared Dialog field is non-null, so a second request is ignored until finishAlertView clears it.
 * The sending variant also schedules that same finishAlertView to run after timeOut milliseconds,
 * and finishAlertView cancels the pending run so it cannot close a later dialog.
 */
package com.velvevex.smartlock.Utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.TextView;

import com.velvevex.smartlock.R;

public class ProgressDialogHelper
{
	/**
	 * Null means no dialog is showing; the show methods set it and only finishAlertView clears it.
	 */
	static Dialog	Dialog;
	static Handler handler;
	/**
	 * Auto-dismiss delay in milliseconds, 5000, used only by showSendingDialog.
	 */
	static int		timeOut	= 5 * 1000;

	public static void showEmptyDialog(Context context)
	{
		if(Dialog != null)
		{
			return;
		}
		else
		{
			Dialog = createDialog(context, "");

			showDialog();
		}
	}

	public static void showSearchingDialog(Context context)
	{
		if(Dialog != null)
		{
			return;
		}
		else
		{
			Dialog = createDialog(context, TranslationManager.getInstance().getWord("actSearching"));

			showDialog();
		}
	}

	public static void showDisconnectingDialog(Context context)
	{
		if(Dialog != null)
		{
			return;
		}
		else
		{
			Dialog = createDialog(context, TranslationManager.getInstance().getWord("actDisconnecting"));

			showDialog();
		}
	}

	public static void showLearningDialog(Context context)
	{
		if(Dialog != null)
		{
			return;
		}
		else
		{
			Dialog = createDialog(context, TranslationManager.getInstance().getWord("actRecognationAlert"));

			showDialog();
		}
	}

	public static void showSendingDialog(Context context)
	{
		if(Dialog != null)
		{
			return;
		}
		else
		{
			Dialog = createDialog(context, TranslationManager.getInstance().getWord("actApplying"));
			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one, normally the UI thread.
			handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					finishAlertView();
				}
			}, timeOut);

			showDialog();
		}
	}

	public static void showSendingDialogNoTimeout(Context context)
	{
		if(Dialog != null)
		{
			return;
		}
		else
		{
			Dialog = createDialog(context, TranslationManager.getInstance().getWord("actApplying"));
	
			showDialog();
		}
	}

	public static void showSendingDialogWithoutTimeout(Context context)
	{
		if(Dialog != null)
		{
			return;
		}
		else
		{
			Dialog = createDialog(context, TranslationManager.getInstance().getWord("actApplying"));

			showDialog();
		}
	}

	private static void showDialog()
	{
		if(Dialog != null)
			Dialog.show();
	}

	public static void finishAlertView()
	{
		if(Dialog != null)
		{
			Dialog.dismiss();
			Dialog = null;
			
			if(handler!=null)
			{
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
		}
	}

	private static Dialog createDialog(Context context, String Header)
	{
		Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.custom_dialog);

		TextView txtHeader = (TextView) dialog.findViewById(R.id.txtHeader);
		// An empty header, as from showEmptyDialog, collapses the text view to zero height so only
		// the loading view shows.
		if(Header.equals(""))
			txtHeader.setHeight(0);
		txtHeader.setText(Header);

		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Non-cancelable: back presses and outside taps do nothing, so only finishAlertView or the
		// timeout closes it.
		dialog.setCancelable(false);
		RotateLoading rotateloading = (RotateLoading) dialog.findViewById(R.id.rotateloading);
		rotateloading.setLoadingColor(Color.argb(255, 125, 125, 125));
		rotateloading.start();

		return dialog;
	}
}
