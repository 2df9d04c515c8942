/*
 * Records crashes and offers them as a mail report on the next launch. setup must run first: it
 * stores the application context and package info in static fields that every other method uses,
 * and installs this class as the default uncaught exception handler. On a crash, uncaughtException
 * sets an out-of-memory flag in the default preferences, writes a report file to private storage,
 * then passes the exception to the previous handler. On the next launch, bugreport finds that file
 * and either offers to turn off high resolution mode or offers to mail the report.
 */
package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

class ErrorReporter implements Thread.UncaughtExceptionHandler {
	private static final String BUG_FILE = "BUG";
	private static final String MAIL_TO = "mailto:reports@app.example";

	private static Context sContext = null;
	private static PackageInfo sPackageInfo = null;
	/**
	 * One shared instance, refilled by getMemoryInfo in each uncaughtException call.
	 */
	private static ActivityManager.MemoryInfo sMemoryInfo = new ActivityManager.MemoryInfo();

	// callback to original exception handler
	private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();

	/**
	 * Calling this static method initializes the class first, so sDefaultHandler captures the
	 * previous handler before the call below replaces it.
	 */
	public static void setup(Context context) {
		// The application context is kept rather than the caller's, which may be an Activity,
		// because it is held in a static field.
		final Context app = context.getApplicationContext();

		try {
			sPackageInfo = app.getPackageManager().getPackageInfo(
					app.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, sPackageInfo stays null and the report header becomes
			// "[BUG][Unkown]".
			e.printStackTrace();
		}

		sContext = app;

		Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());

	}
	
	public static void setresolution(int resno){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("camera_resolution",resno);
		// In SharedPreferences, putting a null string removes the key.
		ed.putString("uril",null);
		ed.putString("urir",null);
		ed.commit();
	}
	
	/**
	 * Returns true until sethighreso stores false, so high resolution counts as on by default.
	 */
	public Boolean gethighreso() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sContext);
		return prefs.getBoolean("doublereso", true);
	}

	public static void sethighreso() {
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("doublereso", false);
		ed.commit();
	}
	
	/**
	 * Written by uncaughtException and read by bugreport on the next launch.
	 */
	public static Boolean getoom() {
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(sContext);
		return prefs.getBoolean("oomerror", false);
	}

	public static void setoom(boolean boom) {
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("oomerror", boom);
		ed.commit();
	}
	
	public String getcamerainfo(String stKey) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sContext);
		// An empty string is returned for any key that was never written.
		return prefs.getString(stKey, "");
	}
	
	/**
	 * The activity must be a StereoRoidPro; the cast below fails for any other activity.
	 */
	public static void bugreport(Activity activity) {
		final Activity me = activity;

		final File bugfile = me.getFileStreamPath(BUG_FILE);

		// With no report file there is nothing to show, and this method does nothing.
		if (bugfile.exists()) {
			// reset setting
			((StereoRoidPro) me).uril = null;
			((StereoRoidPro) me).urir = null;
			setresolution(0);
			
			if(getoom()){
				setoom(false);
				// On an out-of-memory crash, the report is deleted without any mail being offered.
				bugfile.delete();
				new AlertDialog.Builder(me)
				.setIcon(R.drawable.icon)
				.setTitle("OutOfMemory Error with Ultra Highreso mode")
				.setMessage("Tern off Ultra High resolution option ?")
				.setPositiveButton("Turn off", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						sethighreso();
					}
				})
				.setNegativeButton("Don't change", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
										}
				})
				.show();
			}else{

			// send Dialog
			final File dstfile = me.getFileStreamPath(BUG_FILE + ".txt");

			// Moving the file away from BUG stops the next launch from prompting again for the
			// same crash.
			bugfile.renameTo(dstfile);

			BufferedReader br = null;

			String line;
			String firstLine = null;
			final StringBuilder body = new StringBuilder();

			try {
				br = new BufferedReader(new FileReader(dstfile));
				// The first line (the header) becomes the mail subject, and every later line is
				// joined into the body, one per line.
				while ((line = br.readLine()) != null) {
					if (firstLine == null) {
						firstLine = line;
					} else {
						body.append(line).append("\n");
					}
				}

			} catch (Exception e) {
				// On a read error, the subject may stay null and the body keeps only the lines
				// read so far.
				e.printStackTrace();
			} finally {
				if (br != null) try { br.close(); } catch (Exception e) { e.printStackTrace(); }
			}

			final String subject = firstLine;

			new AlertDialog.Builder(me)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.bug_report)
					.setMessage(R.string.bug_report_message)
					.setPositiveButton(R.string.bug_report_positive_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									me.startActivity(new Intent(
											Intent.ACTION_SENDTO, Uri
													.parse(MAIL_TO))
											.putExtra(Intent.EXTRA_SUBJECT,
													subject).putExtra(
													Intent.EXTRA_TEXT,
													body.toString()));								}
							})
					.setNegativeButton(R.string.bug_report_negative_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// /User rejected sending reports
								}
							}).show();
		}
		}

	}

	public void uncaughtException(Thread thread, Throwable exception) {


		exception.printStackTrace();
		
		final Boolean bHighreso = gethighreso();

		Boolean bOOM;
		
		// Detection matches the exception's toString, so "java.lang.OutOfMemoryError: ..." counts
		// as out of memory.
		if(exception.toString().indexOf("OutOfMemory") != -1)
		{
			bOOM = true;
		}else{
			bOOM = false;
			}
		
		// if OOM Error with High Resolution Mode?, set true;
		if(bOOM && gethighreso()){
			// The flag is set only for out-of-memory crashes in high resolution mode; otherwise it
			// is cleared so a stale flag cannot trigger the dialog.
			setoom(true);
		}else{
			setoom(false);
		}


		try {

			// MODE_PRIVATE overwrites any earlier BUG file, so only the latest crash is kept.
			PrintWriter pw = new PrintWriter(sContext.openFileOutput(BUG_FILE,
					Context.MODE_PRIVATE));

			if (sPackageInfo != null) {
				pw.printf("[BUG][%s] versionName:%s, versionCode:%d\n",
						sPackageInfo.packageName, sPackageInfo.versionName,
						sPackageInfo.versionCode);
			} else {
				pw.printf("[BUG][Unkown]\n");
			}

		try {
			// Example: a total of 8192KB with 2048KB free prints a used value of 6144KB.
			pw.printf("Runtime Memory: total: %dKB, free: %dKB, used: %dKB\n", Runtime.getRuntime().totalMemory() / 1024, Runtime.getRuntime().freeMemory() / 1024, (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			ActivityManager am = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
			am.getMemoryInfo(sMemoryInfo);
	 	 	pw.printf("availMem: %dKB, lowMemory: %b\n", sMemoryInfo.availMem / 1024, sMemoryInfo.lowMemory);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Camera info
		pw.printf("picture-size : " + getcamerainfo("picture-size") + "\n");
		// These values come from the default preferences; any missing key prints as empty.
		pw.printf("preview-size : " + getcamerainfo("preview-size") + "\n");

		pw.printf("picture-size-values : " + getcamerainfo("picture-size-values") + "\n");
		pw.printf("preview-size-values : " + getcamerainfo("preview-size-values") + "\n");
		pw.printf("jpeg-quality : " + getcamerainfo("jpeg-quality") + "\n");

		pw.printf("DEVICE: %s\n", Build.DEVICE);
		pw.printf("MODEL: %s\n", Build.MODEL);
		pw.printf("VERSION.SDK: %s\n", Build.VERSION.SDK);


			pw.printf("High resolution mode ;" + bHighreso + "\n");

			pw.println("");
			
			// The stack trace follows the blank line and ends up in the mail body.
			exception.printStackTrace(pw);

			pw.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Passing the exception on lets the handler that was in place before setup continue the
		// usual crash handling.
		sDefaultHandler.uncaughtException(thread, exception);
	}
}
