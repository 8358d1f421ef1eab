/*
 * Static Android helpers for the UI classes: bitmap loading and scaling, raw resource reading and
 * copying, zip extraction, screen-shape tests and a device identifier. setResources must run
 * before any resource-based method, since those read the static resources, packageName and
 * filesDir it assigns; the screen helpers likewise need screenWidth and screenHeight set by the
 * caller. Resource names are looked up by the first piece of the name split at ".", so file names
 * can be passed with their extensions. Several I/O helpers print exceptions and return an empty,
 * zero or false result instead of throwing, while unzip throws.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class anUtils {
	
	protected static Resources resources;
	
	static String packageName;
	
	static String filesDir;
	
	/**
	 * Both are zero until the caller assigns them, and the aspect tests divide by screenWidth.
	 */
	public static float screenWidth;
	public static float screenHeight;
	
	public static void setResources(Resources r, String name, String dir) {
			
		resources = r;
		
		packageName	= name;
		
		filesDir = dir;
	}
	
	public static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * True unless the screen is more than 1.4 times as tall as wide; 480x800 has ratio 1.67 and is
	 * not normal aspect.
	 */
	public static boolean isNormalAspect() {
		return !(screenHeight/screenWidth > 1.4);
	}
	
	public static boolean isTallScreen() {
		return screenHeight/screenWidth > 1.65? true : false; 
	}

	/**
	 * Scales a size designed for a 480-pixel-wide screen: on a 720-wide screen, 20 becomes
	 * 20*720/480 = 30, truncated to int.
	 */
	public static int scaleToScreen(int r) {
		return (int)(r * screenWidth/480);
	}
	
	/**
	 * Gives 0 when no drawable of that name exists, as Resources.getIdentifier does.
	 */
	public static int getDrawableId(String drawable) {
		return resources.getIdentifier(StrCls.split(drawable, ".")[0], "drawable", packageName);
	}
	
	public static int getRawId(String raw) {
		return resources.getIdentifier(StrCls.split(raw, ".")[0], "raw", packageName);
	}
	
	static Bitmap loadDrawable(String name) {
		return BitmapFactory.decodeResource(resources, getDrawableId(name));
	}
	
	/**
	 * A file that exists but fails to decode is deleted, and null is returned both then and when
	 * no file exists.
	 */
	static Bitmap loadFileBitmap(String fname) {
		
		Bitmap r = null;
		
		if ( FileCls.fileExists(fname) ) {
			
			r = BitmapFactory.decodeFile(fname);
			
			if (r == null) {
				
				//bitmap read failed,the file seems broken.
				FileCls.deleteFile(fname);
			}
		}
		
		return r;
	}
	
	
	/**
	 * A file at path + name wins over the bundled drawable; the two are joined directly, so path
	 * must end with a separator.
	 */
	static Bitmap loadBitmap(String path, String name) {
		Bitmap r;
		
		if (FileCls.fileExists(path + name)) {
			r = BitmapFactory.decodeFile(path + name);
		}
		else {
			r = BitmapFactory.decodeResource(resources, getDrawableId( name ));
		}
		
		return r;
	}
	
	/**
	 * Returns the same bitmap when its size already matches, otherwise a new filtered copy without
	 * recycling the input; a null bitmap or a non-positive size gives null.
	 */
	public static Bitmap scaleBitmap(Bitmap bm, float width, float height) {
		if (bm == null || width <= 0 || height <= 0) {
			return null;
		}
	
        //获得图片的宽，高
        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
         int newWidth  = (int)width; 
         int newHeight = (int)height; 
         if ( bmWidth != width || bmHeight != height ) {
        	return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
         }
 	
		return bm;
	}
	
	public static Bitmap scaleBitmap(int resId, float width, float height) {
				

		return scaleBitmap(BitmapFactory.decodeResource(resources, resId), width, height);
	}
	
	/**
	 * Unlike the Bitmap overload, a non-positive width or height returns the drawable unscaled
	 * rather than null.
	 */
	public static Bitmap scaleBitmap(String drawable, float width, float height) {
		Bitmap r;	
		r = loadDrawable(drawable);
		
		if (width <= 0 || height <= 0 ) {
			return r;
		}
	
		return scaleBitmap(r, width, height);
	
	}

	
	// determine image sampling ratio
	// parameter reqWidth and reqHeight, The required width and height doing. This
		// Method returns a value, this value is sampling ratio (a power of 2).
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// This is the bitmap width and height

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		//Only sample when the height or width is larger than the required value
		if (height > reqHeight || width > reqWidth) {
			// Halving first keeps the decoded image at least the requested size: a 2000x1000 image
			// asked for 300x300 gets 2, because 500/2 = 250 is not above 300, and decodes to
			// 1000x500.
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// This is to find the largest value of sample than the specified value, and 2 powers
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	

	/**
	 * targetWidth and targetHeight only set the translation; createBitmap applies the matrix to
	 * the whole source bitmap.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int targetWidth, int targetHeight, int degree) {

		int bmpHeight = bitmap.getHeight();
		int bmpWidth = bitmap.getWidth();
		//Matrix for translation and rotation
		Matrix matrix = new Matrix();  
		//translate by half of the target size
		matrix.setTranslate(targetWidth / 2 , targetHeight / 2);
		//then rotate by the given degree
		matrix.postRotate(degree);
		
		return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
	} 
	
	/**
	 * When a new bitmap is made the source is recycled, so callers must not use the bitmap they
	 * passed in unless it is the one returned.
	 */
	private static Bitmap resizeBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {

		// What could not be decoded stays null.
		if (bitmap == null) return null;
		Bitmap resized = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
		if (bitmap != resized) {
			bitmap.recycle();
		}
		return resized;
	}
	
	//Decode a resource with a sampling ratio, then scale it to the required width and height
	public static Bitmap decodeSampledResource(int id, int reqWidth, int reqHeight) {

		// The first decode only fills outWidth and outHeight for calculateInSampleSize; the second
		// decodes at that sample size, and resizeBitmap then stretches to the exact request, so
		// the aspect ratio is not kept.
		BitmapFactory.Options options = new BitmapFactory.Options();
		//Only retrieve the image with information and size
		options.inJustDecodeBounds = true;
		//Returns no bitmap here, only the options are filled in
		BitmapFactory.decodeResource(resources, id, options);
		//Calculate the sampling ratio
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
				
		//Decode the image with the sampling ratio
		options.inJustDecodeBounds = false;
		
		// Returns null when the resource cannot be decoded, and resizeBitmap passes it on.
		return resizeBitmap(BitmapFactory.decodeResource(resources, id, options), reqWidth, reqHeight);
	}
	
	
	//Decode a file with a sampling ratio, then scale it to the required width and height
	public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		//Only retrieve the image with information and size
		options.inJustDecodeBounds = true;
		//Returns no bitmap here, only the options are filled in
		BitmapFactory.decodeFile(path, options);
		//Calculate the sampling ratio
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
				
		//Decode the image with the sampling ratio
		options.inJustDecodeBounds = false;
		
		return resizeBitmap(BitmapFactory.decodeFile(path, options), reqWidth, reqHeight);
	}

	//Detect SD card status
	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState() != null
				&& !Environment.getExternalStorageState().equals("removed");
	}

	
	//read text from a raw resource
	public static String readRawText(int textId)
	{
		// Stays empty if opening or reading throws, so callers get "" rather than an exception.
		String textContent = "";
		
		try {
			InputStream inputStream = resources.openRawResource(textId);
			int len = inputStream.available();		
			byte[] buffer = new byte[len];
			inputStream.read(buffer);		
			textContent = new String(buffer, "utf-8");
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();		
		}
		
		return textContent;
	}
	
	
	//copy text from a raw resource to a file, replacing the file
	public static void copyRawToFile(int textId, String sdCardFileName)
	{
		// Because of the existence check after the delete, the write is skipped if the file is
		// still present afterwards.
		FileCls.deleteFile(sdCardFileName);
		
		if (!FileCls.fileExists(sdCardFileName)) {
			FileCls.writeText(sdCardFileName, readRawText(textId));
			
		}
	}
	
	/**
	 * "help.txt" resolves raw id help and writes filesDir + "help.txt"; an unknown name does
	 * nothing.
	 */
	public static void copyRawToFile(String textName) {
		int rid = getRawId(textName);
		
		if (rid != 0) {
			copyRawToFile(rid, filesDir + textName);
		}
	}
	
	//decrypt an encoded raw resource and write it to a file
	public static boolean writeDecodedResource(String path, String resName) {
		String resNameEncode;
		byte[] buffer;
		
		try {
		
			// The raw resource is stored under a name derived from resName: encrypted with itself
			// as key and its byte sum, lowercased, then prefixed with "code".
			int sum = StrCls.byteSum(resName);
			resNameEncode = StrCls.encrypt(resName, resName, sum);
			resNameEncode = "code" + resNameEncode.toLowerCase();
			
			// An unknown name gives id 0, openRawResource then throws, and the catch returns
			// false.
			int rid = getRawId(resNameEncode);
			
			InputStream inputStream  = resources.openRawResource(rid);
			
			int len = inputStream.available();		
			buffer 	= new byte[len];
			
			inputStream.read(buffer);
			inputStream.close();
			
			// The derived name and a fixed key string drive the decryption; the output goes to
			// path + resName, so path needs a trailing separator.
			buffer = StrCls.decryptBytes(buffer, buffer.length, resNameEncode, "RESOURCE_KEY_PLACEHOLDER", true);
			
			FileCls.writeBytes(path + resName, buffer);
		} catch (Exception e) {
			e.printStackTrace();	
			return false;
		}
		
		return true;
	}
	
	
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (mgr == null) {
			return false;
		}
		
		// True if any reported network is CONNECTED; a missing service or an empty list gives
		// false.
		NetworkInfo[] info = mgr.getAllNetworkInfo();
		if (info != null && info.length > 0) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	public static int getRawSize(int rid) {
		int len = 0;
		try {
			InputStream in = resources.openRawResource(rid);
			len = in.available();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return len;	
	}
	
	
	public static int getRawSize(String textName) {
		
		// A raw resource, else a drawable of that name.
		int rid = getRawId(textName);
		if (rid == 0) rid = getDrawableId(textName);
		
		return getRawSize(rid);
	}
	
	
	public static boolean copyRawResource(int rid, String outputFileName){
		try {
			InputStream in = resources.openRawResource(rid);
			
			int len = in.available();		
			byte[] buffer 	= new byte[len];
			
			in.read(buffer);
			in.close();
			
			FileOutputStream fos = new FileOutputStream(outputFileName);
			fos.write(buffer, 0, len);
			fos.flush();
			fos.close();		
		
		} catch (Exception e) {
				e.printStackTrace();
				return false;
		}
		
		return true;
	}
	
	public static boolean copyDrawableResource(String inputFileName, String outputFileName) {
		
		return copyRawResource(getDrawableId(inputFileName), outputFileName);
	}
	
	public static boolean writeRawToFile(String textName, String outFileName) {
		int rid = getRawId(textName);
		
		if (rid != 0) {
			FileCls.writeText(outFileName, readRawText(rid));
		}
		else {
			return false;
		}
		
		return true;
	}
	
	//unzip
	public static void unzip(String inputZip,String destDir)
			throws IOException, FileNotFoundException, ZipException {
			
		ZipFile zipFile = new ZipFile(inputZip);
		// Canonical form with a trailing separator, so a sibling folder such as destDir2 fails the
		// prefix test below.
		String destPath = new File(destDir).getCanonicalPath() + File.separator;
		Enumeration<?> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			
			// File Directory
			String zipName = entry.getName();
			String dir     = destDir + "/" + zipName;
			
			// skip entries that would be written outside the destination directory
			if (!new File(dir).getCanonicalPath().startsWith(destPath)) {
				continue;
			}
			
			if (entry.isDirectory()) {
				File file = new File(dir);
				if (!file.exists()) {
					file.mkdirs();
				}
				continue;
			}
			
			// Target File Directory
			int offset = dir.lastIndexOf("/");
			String unzipDir = dir.substring(0, offset);
			File file = new File(unzipDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			BufferedOutputStream bos = 
					new BufferedOutputStream(new FileOutputStream(destDir + "/" + zipName));
			BufferedInputStream bis = 
					new BufferedInputStream(zipFile.getInputStream(entry));
			
			byte[] buffer = new byte[1024];
			
			int readCount = bis.read(buffer);
			while (readCount != (-1)) {
				bos.write(buffer, 0, readCount);
				readCount = bis.read(buffer);
			}
			bos.close();
		}
		zipFile.close();
	}
	
	
	/**
	 * Joins the Android id, serial and derived UUID with "|", skipping empty parts, and returns
	 * the 40-character uppercase hex SHA-1 of that string. If nothing was collected or the hash
	 * comes back empty, a random dash-free UUID is returned, which differs on every call.
	 */
	public static String getDeviceId(Context context) {
		StringBuilder sb = new StringBuilder();
		
		String id = null;
		
		String androidId 	= getAndroidId(context);
		String serialId 	= getSerial();
		String hardwareUuid = getHardwareUuid().replace("-", "");
		if (id != null && id.length() > 0) {
		}
		if (androidId != null && androidId.length() > 0) {
			sb.append(androidId);
			sb.append("|");
		}
		if (serialId != null && serialId.length() > 0) {
			sb.append(serialId);
			sb.append("|");
		}
		if (hardwareUuid != null && hardwareUuid.length() > 0) {
			sb.append(hardwareUuid);
		}

		if (sb.length() > 0) {
			try {
				byte[] sha1 = sha1(sb.toString());
				id = toHex(sha1);
				if (id != null && id.length() > 0) {
					return id;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		id = UUID.randomUUID().toString().replace("-", "");
		return id;
	}

	private static String getAndroidId(Context context) {
		String androidId = "";
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return androidId;
	}

	private static String getSerial() {
		String serial = "";
		try {
			serial = Build.SERIAL;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serial;
	}

	/**
	 * The most significant half hashes a fixed digit prefix followed by each build field's length
	 * mod 10; the serial's hash is the least significant half. Any exception, such as a null
	 * field, leaves "".
	 */
	private static String getHardwareUuid() {
		String hardwareUuid = "";
		try {
			String dev = "3883756"
					+ Build.BOARD.length() % 10
					+ Build.BRAND.length() % 10
					+ Build.DEVICE.length() % 10
					+ Build.HARDWARE.length() % 10
					+ Build.ID.length() % 10
					+ Build.MODEL.length() % 10
					+ Build.PRODUCT.length() % 10
					+ Build.SERIAL.length() % 10;
			hardwareUuid = new UUID(dev.hashCode(), Build.SERIAL.hashCode()).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hardwareUuid;
	}

	/**
	 * Falls back to an empty array, which getDeviceId treats as no id.
	 */
	private static byte[] sha1(String text) {
		byte[] reVal;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.reset();
			md.update(text.getBytes("UTF-8"));
			reVal = md.digest();
		} catch (Exception e) {
			reVal = "".getBytes();
		}
		return reVal;
	}

	/**
	 * Two hex digits per byte, zero-padded (0x0A gives "0a"), and the whole string is uppercased.
	 */
	private static String toHex(byte[] buffer) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			String hex = Integer.toHexString(buffer[i] & 0xff);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString().toUpperCase(Locale.CHINA);
	}

}
