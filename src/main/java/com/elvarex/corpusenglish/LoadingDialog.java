/*
 * Keeps at most one static, non-cancelable progress dialog. showLoading builds and shows a new one
 * when none is held or the held one is not showing, and dismissLoading hides it and drops the
 * reference.
 */
package com.elvarex.corpusenglish;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;

public class LoadingDialog {

	private static Dialog loadingDialog;
	
	public static void dismissLoading()
	{
		if( (loadingDialog != null) &&(loadingDialog.isShowing()) )
		{
			loadingDialog.dismiss();
			// Only a showing dialog is cleared here; a held dialog that is already hidden stays
			// referenced until showLoading replaces it.
			loadingDialog = null;
		}
	}

	public static void showLoading(Context context)
	{
		if (loadingDialog == null)
		{
			loadingDialog = new Dialog(context, R.style.custom_loading);
			
			ProgressBar progressbar = new ProgressBar(context);
			loadingDialog.setContentView(progressbar, 
					new TableLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT)
					);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
		else if (!loadingDialog.isShowing())
		{
			loadingDialog = null;
			loadingDialog = new Dialog(context, R.style.custom_loading);
			
			ProgressBar progressbar = new ProgressBar(context);
			loadingDialog.setContentView(progressbar, 
					new TableLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT)
					);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
	}
}
