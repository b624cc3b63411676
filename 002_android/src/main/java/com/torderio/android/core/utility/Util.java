/*
 * Gathers static helpers the SDK shares: settings from the app's manifest meta-data, app and
 * account lookups, UTC time text, view ids and backgrounds, bitmap decoding and rotation. It also
 * reads and writes files in the per-package folder that StorageUtil names. The only shared state
 * is the counter behind generateViewId. File helpers create the folder before writing and log IO
 * failures instead of throwing, except getStringFromFile, which passes them on.
 */
package com.torderio.android.core.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {

	/**
	 * Keys of meta-data entries in the host app's manifest; every lookup goes through getMetaData.
	 */
	private static final String META_SERVER_URL = "com.torderio.android.ServerUrl";
	private static final String META_API_KEY = "com.torderio.android.ApiKey";
	private static final String META_GAME_ID = "com.torderio.android.GameId";
	private static final String META_TWITTER_KEY = "com.torderio.android.TwitterConsumerKey";
	private static final String META_TWITTER_SECRET = "com.torderio.android.TwitterConsumerSecret";

	/**
	 * Stored times are text in UTC that sorts as time; printChatTime shows them in local time.
	 */
	private static final String FULL_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Next id for generateViewId on older API levels; AtomicInteger lets concurrent callers each
	 * take a distinct value.
	 */
	private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

	// ========================================================================
	// settings (manifest meta-data)

	private static String getMetaData(Context context, String name) throws PackageManager.NameNotFoundException {
		// GET_META_DATA is required, or info.metaData is not filled in.
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
		Bundle metaData = info.metaData;
		Object value = metaData == null ? null : metaData.get(name);
		// A missing bundle or key yields "", and a non-text value such as a number comes back
		// through toString.
		return value == null ? "" : value.toString();
	}

	/**
	 * Swallows the not-found error and returns "", so callers cannot tell a missing setting from
	 * an empty one.
	 */
	private static String getSetting(Context context, String name) {
		try {
			return getMetaData(context, name);
		} catch (PackageManager.NameNotFoundException e) {
			TordeRioLog.e("Missing setting " + name);
			return "";
		}
	}

	public static String getServerUrl(Context context) {
		return getSetting(context, META_SERVER_URL);
	}

	/**
	 * Unlike the other getters, passes NameNotFoundException on to the caller instead of logging
	 * it.
	 */
	public static String getApiKey(Context context) throws PackageManager.NameNotFoundException {
		return getMetaData(context, META_API_KEY);
	}

	public static String getGameId(Context context) {
		return getSetting(context, META_GAME_ID);
	}

	public static String getTwitterConsumerKey(Context context) {
		return getSetting(context, META_TWITTER_KEY);
	}

	public static String getTwitterAPIConsumerSecret(Context context) {
		return getSetting(context, META_TWITTER_SECRET);
	}

	// ========================================================================
	// apps, accounts, locale

	public static String getAppName(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		return info.loadLabel(context.getPackageManager()).toString();
	}

	public static boolean checkAppInstalled(Context context, String packageName) {
		try {
			// The exception from getPackageInfo is the answer: thrown means not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 0 when the app is not installed.
	 */
	public static int getAppVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Opens the web page (the server the settings name) in the browser.
	 */
	public static void goToTordeRioWeb(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getServerUrl(context)));
		// NEW_TASK is needed because the context may not be an Activity, and starting an activity
		// from any other context fails without it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static Account[] getAccounts(AccountManager accountManager) {
		// Returns only accounts of that one type, as an empty array when there are none.
		return accountManager.getAccountsByType("com.google");
	}

	public static String[] getAccountNames(Account[] accounts) {
		// Keeps the order of the accounts array, so names[i] belongs to accounts[i].
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}

	public static void setLocale(String lang, Context context) {
		Locale locale = new Locale(lang);
		// setDefault changes formatting for the whole process, not just this context.
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		// Copies the current configuration so that only the locale changes and every other field
		// keeps its value.
		Configuration config = new Configuration(resources.getConfiguration());
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	// ========================================================================
	// time

	/**
	 * Millis to the stored time text, e.g. "2015-06-01 13:05:09" (UTC).
	 */
	public static String parseFullTime(long millis) {
		// A new SimpleDateFormat per call, since instances are not thread-safe; the US locale
		// keeps the digits ASCII whatever the device language.
		SimpleDateFormat format = new SimpleDateFormat(FULL_TIME_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/**
	 * Stored time text back to millis; 0 when the text is missing or not a time.
	 */
	public static long getFullUnixTime(String time) {
		if (time == null)
			return 0;
		SimpleDateFormat format = new SimpleDateFormat(FULL_TIME_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// Parsing as UTC reverses parseFullTime, giving back the same instant cut to the whole
			// second.
			return format.parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Local time of a message: "HH:mm" today, "dd/MM HH:mm" earlier this year, else
	 * "dd/MM/yyyy HH:mm".
	 */
	public static String printChatTime(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		String pattern;
		// The year must be checked first: DAY_OF_YEAR alone would match the same day of another
		// year and show only the time.
		if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
			pattern = "dd/MM/yyyy HH:mm";
		} else if (now.get(Calendar.DAY_OF_YEAR) != time.get(Calendar.DAY_OF_YEAR)) {
			pattern = "dd/MM HH:mm";
		} else {
			pattern = "HH:mm";
		}
		// Formats in the device's default time zone, so a time stored in UTC is shown as local
		// time.
		return new SimpleDateFormat(pattern, Locale.US).format(time.getTime());
	}

	// ========================================================================
	// screen and views

	public static int convertDPToPixels(Context context, int dp) {
		// Same rounding as DeviceUtil.convertDpToPixel: 11 dp at density 1.5 gives 17.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Pixels in the current orientation, so width and height swap when the screen turns.
	 */
	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
	 */
	public static int getScreenOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * An id no other generated id has, for API levels without View.generateViewId.
	 */
	public static int generateViewId() {
		if (Constants.API >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return View.generateViewId();
		while (true) {
			int result = nextGeneratedId.get();
			// Ids above 0x00FFFFFF are taken by aapt-generated ones.
			int newValue = result + 1;
			// Rolls over to 1 rather than 0, keeping every value in 1 to 0x00FFFFFF: a counter
			// holding 0x00FFFFFF returns that value and stores 1.
			if (newValue > 0x00FFFFFF)
				newValue = 1;
			// compareAndSet fails when another thread took this value first; the loop then rereads
			// and retries, so no two callers get the same id before the wrap.
			if (nextGeneratedId.compareAndSet(result, newValue))
				return result;
		}
	}

	public static void setViewId(View view) {
		view.setId(generateViewId());
	}

	@SuppressWarnings("deprecation")
	public static void setViewBackground(View view, Drawable drawable) {
		// setBackground exists from API 16; older levels use setBackgroundDrawable for the same
		// effect.
		if (Constants.API >= Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(drawable);
		else
			view.setBackgroundDrawable(drawable);
	}

	/**
	 * A background of normalColor that shows pressedColor while pressed.
	 */
	public static Drawable createButtonColorSelector(Context context, int pressedColor, int normalColor) {
		StateListDrawable selector = new StateListDrawable();
		// Pressed comes first because a StateListDrawable uses the first entry that matches; the
		// empty state set below matches everything, so placed first it would always win.
		selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
		selector.addState(new int[] {}, new ColorDrawable(normalColor));
		return selector;
	}

	// ========================================================================
	// bitmaps

	/**
	 * Base64 image text (as stored in the Image table) to a Bitmap; null for null.
	 */
	public static Bitmap decodeBitmapFromBase64(String base64) {
		if (base64 == null)
			return null;
		// Base64.decode throws IllegalArgumentException on malformed text; decodeByteArray returns
		// null for bytes that are not an image.
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned as it is, so recycling the result also affects
		// the drawable.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		// A drawable with no intrinsic size reports -1 (a ColorDrawable does), and is then drawn
		// into a 1x1 bitmap.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before draw, or the drawable paints into whatever bounds it had
		// before.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth x reqHeight.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// outWidth and outHeight must already be filled, e.g. by a decode with inJustDecodeBounds.
		// Example: 4000x3000 wanted at 1000x750 has halves 2000x1500; size 1 fits, giving 2, and
		// 1000x750 still fits, giving 4. Then 375 < 750 stops the loop, so 4 is returned and the
		// image decodes at exactly 1000x750.
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Turns a photo file upright by its EXIF orientation.
	 */
	public static Bitmap rotateBitmap(Context context, Bitmap bitmap, String path) {
		int degrees = 0;
		try {
			// An unreadable file is logged and the bitmap returned unrotated; other EXIF values,
			// mirrored ones included, leave it as it is.
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				degrees = 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				degrees = 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				degrees = 270;
		} catch (IOException e) {
			TordeRioLog.e("Can't read orientation of " + path);
		}
		return rotate(bitmap, degrees);
	}

	/**
	 * Turns a picked photo upright by the orientation the media store holds for it.
	 */
	public static Bitmap rotateBitmap(Context context, Bitmap bitmap, Uri uri) {
		int degrees = 0;
		// A null cursor or an empty result leaves degrees at 0, so the bitmap comes back
		// unchanged.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				degrees = cursor.getInt(0);
			cursor.close();
		}
		return rotate(bitmap, degrees);
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Builds a new bitmap, with width and height swapped for 90 and 270 and filtering on; the
		// input is not recycled, so the caller still owns it.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Bytes for a memory cache of bitmaps: an eighth of the app's memory class.
	 */
	public static int getCacheSize(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Example: a memory class of 64 gives 64 * 1024 * 1024 / 8 = 8388608 bytes.
		return manager.getMemoryClass() * 1024 * 1024 / 8;
	}

	// ========================================================================
	// picked images

	/**
	 * The display name the media store holds for a picked image, or its id with ".jpg".
	 */
	public static String getFileNameFromMediaStore(Context context, Uri uri) {
		String name = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				name = cursor.getString(0);
			cursor.close();
		}
		// An empty name is handled like a missing one, and the ".jpg" suffix means the result is
		// never empty text.
		if (name == null || name.length() == 0)
			name = uri.getLastPathSegment() + ".jpg";
		return name;
	}

	/**
	 * Where writeBitmapToFile keeps the copy of a picked image that is shown and uploaded.
	 */
	public static String getPickedImagePath(Context context, Uri uri) {
		// The name comes from the media store, so two picks with the same display name map to the
		// same path and overwrite each other's copy.
		return new File(StorageUtil.getFolder(context.getPackageName()), getFileNameFromMediaStore(context, uri))
				.getAbsolutePath();
	}

	// ========================================================================
	// files (in the package's folder, see StorageUtil)

	public static String generateRandomString() {
		// 32 hex characters: the UUID text with its four dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static void writeToFile(String packageName, String content, String fileName) {
		// The folder is made first so the write can succeed on a fresh install; mkdir's result is
		// ignored, and a failure shows up as a logged write error.
		StorageUtil.mkdir(packageName);
		writeText(new File(StorageUtil.getFolder(packageName), fileName), content);
	}

	/**
	 * The saved text, or "" when nothing was saved under that name.
	 */
	public static String getStringFromFile(String packageName, String fileName) throws IOException {
		File file = new File(StorageUtil.getFolder(packageName), fileName);
		if (!file.exists())
			return "";
		InputStream is = new FileInputStream(file);
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			StorageUtil.copyStream(is, os);
			// The bytes are read whole and decoded as UTF-8, the charset writeText uses.
			return os.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	public static boolean deleteStoreFile(String packageName, String fileName) {
		// False when there was no such file or it could not be removed.
		return new File(StorageUtil.getFolder(packageName), fileName).delete();
	}

	/**
	 * Keeps a file for the older SDK, in the folder all games share.
	 */
	public static void writeToOldFile(String content, String fileName) {
		// Uses getAppFolder rather than APP_FOLDER, so the path is resolved at call time.
		File folder = StorageUtil.getAppFolder();
		if (!folder.exists())
			folder.mkdirs();
		writeText(new File(folder, fileName), content);
	}

	public static void writeBitmapToFile(String packageName, Bitmap bitmap, String fileName) {
		StorageUtil.mkdir(packageName);
		// Any name not ending in ".png", case ignored, is written as JPEG: "a.PNG" becomes PNG and
		// "a.webp" becomes JPEG.
		Bitmap.CompressFormat format = fileName.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		try {
			OutputStream os = new FileOutputStream(new File(StorageUtil.getFolder(packageName), fileName));
			try {
				// Quality 90 applies to JPEG only; PNG is lossless and ignores it.
				bitmap.compress(format, 90, os);
			} finally {
				// Closed in finally so the file handle is released even when compress throws.
				os.close();
			}
		} catch (IOException e) {
			TordeRioLog.e("Can't write " + fileName + ": " + e.getMessage());
		}
	}

	private static void writeText(File file, String content) {
		try {
			// FileOutputStream replaces any existing content instead of appending.
			OutputStream os = new FileOutputStream(file);
			try {
				// Encoded as UTF-8, which getStringFromFile decodes back.
				os.write(content.getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (IOException e) {
			TordeRioLog.e("Can't write " + file.getName() + ": " + e.getMessage());
		}
	}
}
