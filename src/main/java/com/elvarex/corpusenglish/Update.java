/*
 * Downloads an update package into the download folder on external storage, then opens it with the
 * system package installer. onCreate reads the size and url extras, names the file from the
 * current year, month and day, and starts the worker thread after 250 ms. The worker streams the
 * body in 4 KB chunks and updates a shared counter that progressHandler turns into a percentage on
 * the main thread. Errors go to errorHandler and success goes to installHandler, while cancelling
 * sets a volatile flag the loop checks after each chunk.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class Update extends Activity {
	public final Activity activity = this;
	private final String downloadDir = Environment.getExternalStorageDirectory() + "/download/";
	public String url;
	/**
	 * Expected byte count from the intent, used only as the progress denominator.
	 */
	public int totalSize;
	
	private Button cancelButton;
	private TextView infoText;
	private ProgressBar progressBar;
	private String filePath;

	/**
	 * Written by the worker thread and read by progressHandler on the main thread.
	 */
	public int downloadedBytes = 0;
	
	/**
	 * volatile so the worker sees the cancel made on the main thread; the loop checks it only
	 * after writing a chunk, so at most one more chunk is written once it is set.
	 */
	private volatile boolean canceled = false;

	public Thread downloadThread = new Thread(new Runnable() {
		public void run() {
			File dir = new File(downloadDir); 
			
			// If the folder cannot be created, the error dialog appears after 250 ms and nothing
			// is downloaded.
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					errorHandler.sendEmptyMessageDelayed(R.string.err_update, 250);
					return;
				}
			}
			
			// A file left by an earlier run on the same day is removed before the new download
			// starts.
			File file = new File(filePath);
			if (file.exists())
				file.delete();
			
			AppUtil.logMessage("Update Download Path : " + filePath);

			byte[] downData = new byte[4096];
			InputStream inStream = null;
			FileOutputStream outStream = null;
			try {
				URL downUrl = new URL(url);
				URLConnection downConn = downUrl.openConnection();
				
				// Connecting and reading each give up after 7 seconds; the exception that follows
				// reaches errorHandler.
				downConn.setReadTimeout(7000);
				downConn.setConnectTimeout(7000);
				
			    inStream = downConn.getInputStream();
			    
			    downloadedBytes = 0;
			    
			    outStream = new FileOutputStream(filePath);

		        while (true) {
		            int numread = inStream.read(downData);
		            if (numread<0)
		            	break;
		            outStream.write(downData, 0, numread);
		            downloadedBytes += numread;
		            
		            // One progress message is sent per chunk, and each recomputes the percentage
		            // from downloadedBytes.
		            progressHandler.sendEmptyMessage(0);
		            
		    		if (canceled)
		    			break;
		        }
		        
		        outStream.close();
		        inStream.close();
		        
		        // A canceled download is left partly written on disk, and no installer is
		        // launched.
		        if (!canceled) {
		        	installHandler.sendEmptyMessage(0);
		        } else {
		        	AppUtil.logMessage("UPDATE CANCELED!");
		        }
				
			} catch (Exception e) {
				AppUtil.logMessage("Download Exception");
				AppUtil.logMessage(e.getMessage());
				// Closes whichever streams had been opened; the message id passed is the error
				// text the dialog shows.
				AppUtil.closeQuietly(inStream, outStream);
				errorHandler.sendEmptyMessageDelayed(R.string.err_fail_update_inet, 250);
			}
			
		}
	});
	
	/**
	 * Opens the finished file with the package-archive MIME type so the installer handles it, then
	 * finishes this activity and ends the process.
	 */
	private Handler installHandler = new Handler() {
		public void handleMessage(Message msg) {
			AppUtil.logMessage("Update Download OK");
			File file = new File(filePath);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			activity.startActivity(intent);

			activity.finish();
			System.exit(-1);
		}
	};
	
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Rounded up: 1,000 of 4,096 bytes gives 24.4, shown as 25 percent along with the
			// bytes received and the expected size.
			int p = (int)Math.ceil((double)downloadedBytes / (double)totalSize * 100.0);
			
			progressBar.setProgress(p);
			infoText.setText(String.format("%d / %d = %d%%", downloadedBytes, totalSize, p));
		}
	};
	
	/**
	 * msg.what carries the string resource id of the message. Confirming or pressing Back closes
	 * the screen, and returning true consumes every key while the dialog is open.
	 */
	private Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.app_name).setMessage(msg.what)
			.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			})
			.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode==KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						finish();
					}
					return true;
				}	
			})
			.show();
		}
	};
	
	@Override
	public void onBackPressed() {
		AppUtil.logMessage("onBackPressed");
		// Back goes through the same cancel confirmation as the button.
		cancelButton.performClick();
	}

	private void bindViews() {
		cancelButton = (Button)findViewById(R.id.btnCancel);
		infoText = (TextView)findViewById(R.id.textInfo);
		progressBar = (ProgressBar)findViewById(R.id.pb1);
		
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.app_name).setMessage(R.string.q_update_cancel).setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Set before finish so the worker stops after its current chunk and skips
						// the installer.
						canceled = true;
						AppUtil.logMessage("UPDATE CANCEL");
						finish();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				}).show();
				
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update);
		bindViews();

		Calendar cal = Calendar.getInstance();
		// Year, month and day are joined without padding after the appmobile prefix;
		// Calendar.MONTH counts from zero.
		filePath = downloadDir + "appmobile" + String.format("%d%d%d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)) + ".apk"; 

		AppUtil.logMessage("update start ; path="+ filePath);

		Bundle bundle = getIntent().getExtras();
		
		totalSize = bundle.getInt("size");
		url = bundle.getString("url");
		
		// downloadThread is a field created with the activity, so it can be started only once per
		// instance.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				downloadThread.setDaemon(true);
				downloadThread.start();
			}
		}, 250);

	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();

        System.gc();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.logMessage("onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppUtil.logMessage("onResume");
	}
	
	
}
