package com.allavan.rastherandroid.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.Cryptography;
import com.allavan.rastherandroid.controller.Security;
import com.allavan.rastherandroid.model.Relatorio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Utils {
	
	/**
	 * Concatenate the ArrayList. Note that the begin and end parameters receive the real value. See the example below.
	 * For example if we have the ArrayList<String> myArray with ["4F","45","50"] and we invoke
	 * concatArrayList(myArray,1,2), then the result will be "4550" because the begin value is "1" that corresponds to
	 * "45" and then it starts the iteration till the value 2 that is "50". concatArrayList(myArray,2,2) will result
	 * in "50", because 50 is only in the position 2 (begin and end are equals).
	 * If a value has only one character the function will add a 0 before it, this is because
	 * Integer.toHexString(11) for example will return only b, and not 0b.
	 * @param myArray the input ArrayList that you want to concatenate
	 * @param begin the initial position in the ArrayList that you want to concatenate
	 * @param end the final position in the ArrayList that you want to concatenate
	 * @return the concatenation of the values in the position begin and end.
	 * */
	public static String concatArrayList(ArrayList<String> myArray, int begin, int end){
		String s = "";
		for(int i = begin; i<=end; i++){
			if(myArray.get(i).length() == 1){
				s += "0" + myArray.get(i);
			} else {
				s += myArray.get(i);
			}
		}
		
		return s;
	}
	
	/**
	 * Decripte the byte (subtract 0x20 and XOR with 0x39).
	 * @param data a string that represents the hex value that came from the module BLUETOOTH.
	 * @return the byte decripted
	 * */
	public static String decript(String data){
		String auxString = Integer.toHexString(((Integer.parseInt(data, 16) - 0x20) ^ 0x39) & 0xFF);
		if(auxString.length() < 2){
			auxString = "0" + auxString;
		}
		return auxString.toUpperCase();
	}
	
	public static Bitmap getBitmapFromAssets(Context context,String iconImage) {
		Bitmap bitmap = null;
		AssetManager assetManager = context.getResources().getAssets();
		
		 try {
		    bitmap = decodeAndClose(assetManager.open(iconImage));

		 } catch (IOException e) {
			 e.printStackTrace();
		 }
		 
		 return bitmap;
	}
	
	/**
	 * Create an ArrayList of String containing each HEX value that came from the message.
	 * @param string the whole string that came from the Bluetooth, already decripted.
	 * @return the ArrayList of Strings, containing each HEX value in its right position.
	 * */
	public static ArrayList<String> createMessageFromString(String string) {
		ArrayList<String> message = new ArrayList<String>();
		string = string.replace(" ", "");
		for (int i = 0; i < string.length(); i+=2) {
			message.add(String.valueOf(string.charAt(i)) + String.valueOf(string.charAt(i+1)));
		}
		return message;
	}
	
	/**
	 * It is similar to the method above, but this one decripts every HEX value except the first one. It is used to
	 * decript the INIT message that came from the modulo BLUETOOTH.
	 * @param string the string initially captured from the BLUETOOTH module
	 * @return the ArrayList of Strings, containing each HEX value in its right position.
	 * */
	public static ArrayList<String> createMessageFromStringDecripted(String string) {
		ArrayList<String> message = new ArrayList<String>();
		string = string.replace(" ", "");
		
		String aux = String.valueOf(string.charAt(0)) + String.valueOf(string.charAt(1));
        message.add(aux);

		for (int i = 2; i < string.length(); i+=2) {
			aux = String.valueOf(string.charAt(i)) + String.valueOf(string.charAt(i+1));
			aux = decript(aux);
			message.add(aux);
		}
		return message;
	}
	
	/**
	 * Get the PIN decripted.
	 * @param pin the PIN encripted
	 * @return the value representing the PIN in the hexadecimal  
	 * */
	public static String getPin(String pin) {
		String auxString = "";
		
		String key = Security.getKeyDataBase();
		
		String tempPin = Cryptography.decriptString(pin, key);
		
		if(tempPin.equalsIgnoreCase("NONE")) auxString = "00";
		else{
		    auxString = tempPin.substring(3);
		
				int x = Integer.valueOf(auxString);
				auxString = Integer.toHexString(x & 0xFF).toUpperCase();
				
				if(auxString.length() == 1)  auxString = "0" + auxString;
		}

		return auxString;
	}
	
	public static Bitmap getImage(String iconImage, Context context) {
	    Bitmap bitmap = null;    
	    AssetManager assetManager = context.getResources().getAssets();

	    try {
	        bitmap = decodeAndClose(assetManager.open(iconImage));
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return bitmap;
	}

	
	public static boolean copyFileToInternalStorage(Context context,
			String sourceFileName, String destFileName) {
		boolean result = false;

		AssetManager am = context.getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			// gets input stream from the assets fold.
			in = am.open(sourceFileName);
			// Get output stream to the path.
			out = context.openFileOutput(destFileName, Context.MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(in);
			closeQuietly(out);
		}

		return result;
	}
	
	public static boolean copyFileToInternalStorage(Context context,
			String sourceFileName, String destDirName, String destFileName) {
		boolean result = false;

		AssetManager am = context.getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			// gets input stream from the assets fold.
			in = am.open(sourceFileName);
			
			if(destDirName != null){
				// if it is on someone's dir
				File filepath = context.getDir(destDirName,
						Context.MODE_PRIVATE);
				out = new FileOutputStream(new File(filepath, destFileName));
			} else {
				// if it is on internal storage
				// Get output stream to the path.
				out = context.openFileOutput(destFileName, Context.MODE_PRIVATE);	
			}
			
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(in);
			closeQuietly(out);
		}

		return result;
	}

	public static boolean copyFileFromIntStoToIntSto(Context context,
			String sourceDirName, String sourceFileName, String destDirName,
			String destFileName) {
		boolean result = false;

		InputStream in = null;
		OutputStream out = null;
		try {
			// gets input stream from the internal storage
			if (sourceDirName != null) {
				// if it is on someone's dir
				File filepath = context.getDir(sourceDirName,
						Context.MODE_PRIVATE);
				in = new FileInputStream(new File(filepath, sourceFileName));
			} else { // if it is on internal storage
				in = context.openFileInput(sourceFileName);
			}
			if (destDirName != null) {
				// if it is on someone's dir
				File filepath = context.getDir(destDirName,
						Context.MODE_PRIVATE);
				out = new FileOutputStream(new File(filepath, destFileName));
			} else { // if it is on internal storage
				// Get output stream to the path.
				out = context.openFileOutput(destFileName, Context.MODE_PRIVATE);
			}

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(in);
			closeQuietly(out);
		}

		return result;
	}

	public static XmlPullParser getXmlParserFromModule(Context context,
			String module) {
		XmlPullParser parser = null;

		String[] fileNames = context.getDir("Atec", Context.MODE_PRIVATE)
				.list();

		int auxPosition = -1;

		Logger.d("Utils", "getXmlParserFromModule. MODULE: " + module);

		for (int i = 0; i < fileNames.length; i++) {
			String[] sections = fileNames[i].split("\\.");
			if (sections[0].equalsIgnoreCase(module)) {
				auxPosition = i;
			}
		}

		// if it contains the file, then processes the data
		if (auxPosition >= 0) {
			String key = Security.getKeyModule(module);
			File file = new File(context.getDir("Atec", Context.MODE_PRIVATE),
					fileNames[auxPosition]);
			byte[] zipByte = Cryptography.decriptFileToByte(file, key, module);
			ZlibUtils.decompressToInternalFile(context, zipByte);

			FileInputStream fis = null;
			try {
				fis = context.openFileInput("temp.xml");
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				parser = factory.newPullParser();
				parser.setInput(readFully(fis), null);
			} catch (IOException e) {
				e.printStackTrace();
				parser = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				closeQuietly(fis);
				parser = null;
			}

		}
		return parser;
	}

	public static XmlPullParser getXmlParser(Context context, String module, String dirName) {
		XmlPullParser parser = null;

		Logger.d("Utils", "getXmlParserFromModule. MODULE: " + module);

		String key = Security.getKeyModule(module);
		File file = new File(dirName + module + ".atec");
		byte[] zipByte = Cryptography.decriptFileToByte(file, key, module);
		ZlibUtils.decompressToInternalFile(context, zipByte);

		FileInputStream fis = null;
		try {
			fis = context.openFileInput("temp.xml");
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			parser.setInput(readFully(fis), null);
		} catch (IOException e) {
			e.printStackTrace();
			parser = null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			closeQuietly(fis);
			parser = null;
		}


		return parser;
	}
	
	public static XmlPullParser getXmlParserFromInternalDir(Context context,
			String filename, String dirname) {
		XmlPullParser parser = null;

		File fileWithinMyDir = null;
		if (dirname != null) {
			// gets handler to directory
			File myDir = context.getDir(dirname, Context.MODE_PRIVATE);

			// gets handler to file
			fileWithinMyDir = new File(myDir, filename);
		}

		// Getting a file within the dir.
		FileInputStream fis = null;
		try {
			if (dirname != null) {
				fis = new FileInputStream(fileWithinMyDir);
			} else {
				fis = context.openFileInput(filename);
			}

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			parser.setInput(readFully(fis), null);
		} catch (IOException e) {
			e.printStackTrace();
			parser = null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			parser = null;
		}

		return parser;
	}
	
	/**
	 * This method builds an AlertDialog simpler and less
	 * verbosely
	 * */
	public static AlertDialog showMessagePopUp(String title, String msg, Context context, DialogInterface.OnClickListener onClickListener) {

		AlertDialog myAlertDialog = null;

		try {
			AlertDialog.Builder callDialog = new AlertDialog.Builder(context);

			callDialog.setTitle(title);
			callDialog.setMessage(msg);

			callDialog.setPositiveButton(
					context.getResources().getString(R.string.ok), onClickListener);

			myAlertDialog = callDialog.create();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return myAlertDialog;
	}

	/**
	 * This method builds an AlertDialog simpler and less
	 * verbosely
	 * */
	public static AlertDialog showErrorPopUp(String title, String msg, Context context, DialogInterface.OnClickListener onClickListener) {

		AlertDialog myAlertDialog = null;

		try {
			AlertDialog.Builder callDialog = new AlertDialog.Builder(context);

			callDialog.setTitle(title);
			callDialog.setMessage(msg);

			callDialog.setPositiveButton(
					context.getResources().getString(R.string.ok), onClickListener);

			myAlertDialog = callDialog.create();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return myAlertDialog;
	}

	/**
	 * This method builds an AlertDialog simpler and less
	 * verbosely
	 * */
	public static AlertDialog showRetryPopUp(String title, String msg,
			Context context, DialogInterface.OnClickListener onClickListenerPositive, DialogInterface.OnClickListener onClickListenerNegative) {

		AlertDialog myAlertDialog = null;

		try {
			AlertDialog.Builder callDialog = new AlertDialog.Builder(context);
			
			callDialog.setTitle(title);
			callDialog.setMessage(msg);

			callDialog.setPositiveButton(
					context.getResources().getString(R.string.ok),
					onClickListenerPositive);
			
			callDialog.setNegativeButton(
					context.getResources().getString(R.string.cancel),
					onClickListenerNegative);

			myAlertDialog = callDialog.create();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return myAlertDialog;
	}

	public static AlertDialog showRestartProtocolPopUp(String title,
			String msg, Context context, DialogInterface.OnClickListener onClickListenerPositive, DialogInterface.OnClickListener onClickListenerNegative) {

		AlertDialog myAlertDialog = null;

		try {
			AlertDialog.Builder callDialog = new AlertDialog.Builder(context);

			callDialog.setTitle(title);
			callDialog.setMessage(msg);

			callDialog.setPositiveButton(
					context.getResources().getString(R.string.ok),
					onClickListenerPositive);
			
			callDialog.setNegativeButton(
					context.getResources().getString(R.string.cancel),
					onClickListenerNegative);

			myAlertDialog = callDialog.create();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return myAlertDialog;
	}
	
	public static String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
	
	public static ProgressDialog showCommunicatingDialog(Context context, String message) {
		return ProgressDialog.show(context, "", message, true);
	}
	
	public static ProgressDialog showDialog(Context context, String message) {
		ProgressDialog dialog = ProgressDialog.show(context, "", message, true);
		// listener that consumes the Search key so it has no effect
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		return dialog;
	}
	
	public static void dismissDialog(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	public static void dismissAlertDialog(AlertDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	public static Boolean getScreenShot(Context context, View view, int countImage) {
	    view.setDrawingCacheEnabled(true);
	    Bitmap bmp = view.getDrawingCache();
	    
	    // Find the dir to save the screenshots
	    File appDir = new File(Environment.getExternalStorageDirectory(), "Rasther Android");
	    appDir.mkdirs();
	    
	    File screenshotsDir = new File(appDir, "Screenshots");
	    screenshotsDir.mkdirs();
	    
	    // Create a name for the saved image
	    File f = new File(screenshotsDir, "screenshot" + String.valueOf(countImage) + ".png");
	    
	    try{
	    	f.createNewFile();
	    } catch(IOException e) {
	    	e.printStackTrace();
	    }
	    
	    FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(f);
		    bmp.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, fo);
		    fo.flush();
		    fo.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	    
	    Toast.makeText(context,
				R.string.screenshot_ok, Toast.LENGTH_LONG).show();
	    
	    return true;
	} 
	
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentDateTime(Context context) {
		Date dataReal = new Date();
		SimpleDateFormat dfData = new SimpleDateFormat(context.getString(R.string.date_format));
		SimpleDateFormat dfHora = new SimpleDateFormat("HH:mm:ss");
		return dfData.format(dataReal) + " " + dfHora.format(dataReal);
	}
	
	public static boolean copyFileToExternalStorage(Context context,
			String sourceFileName, String destFileName) {
		boolean result = false;
		
		AssetManager am = context.getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			// gets input stream from the assets fold.
			in = am.open(sourceFileName);
			// Get output stream to the path.
			out = new FileOutputStream(destFileName);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Write a file on external mobile storage.
	 * @param data data that will be writen on the file.
	 * @param destFileName the absolute path to the file that will be created. 
	 * */
	public static boolean writeToExternalStorageFile(String data, String destFileName) {
		
		boolean result = false;
		
	    try {
	    	PrintWriter printstring = new PrintWriter(destFileName);
	        printstring.print(data);
	        printstring.flush();
	        printstring.close();
		    
		    result = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	    
	    return result;
	}

	public static void saveImage(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        } 
        FileOutputStream fileout = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileout);
        fileout.flush();
        fileout.close();
    }
	
	public static AlertDialog showDeleteRelatorio(Context context, Relatorio relatorio,
			DialogInterface.OnClickListener onClickListenerPositive, DialogInterface.OnClickListener onClickListenerNegative) {

		AlertDialog myAlertDialog = null;

		try {
			AlertDialog.Builder callDialog = new AlertDialog.Builder(context);

			callDialog.setTitle(context.getString(R.string.txt_deletar_relatorio));
			callDialog.setMessage(context.getString(R.string.txt_deseja_deletar_relatorio) + " "
					+ relatorio.getPlaca() + "?");

			callDialog.setPositiveButton(
					context.getResources().getString(R.string.ok),
					onClickListenerPositive);
			
			callDialog.setNegativeButton(
					context.getResources().getString(R.string.cancel),
					onClickListenerNegative);

			myAlertDialog = callDialog.create();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return myAlertDialog;
	}
	
	/**
	 * Verify the tension level of the battery and get the right drawable that will represent this tension level.
	 * @param context context of the application
	 * @param tension the int value of the tension. We use the "absolute value" of this tension to decide which battery icon
	 * is better.
	 * @return the image drawable
	 * */
	public static Drawable getBatteryImageByTension(Context context, int tension) {
		boolean isCharging = tension < 0 ? true : false;
		int aux = Math.abs(tension);
		
		if (aux > 8135)
			return context.getResources().getDrawable(isCharging ? R.drawable.ic_battery_charging_100: R.drawable.ic_battery_100);
		else if (aux > 7856)
			return context.getResources().getDrawable(isCharging ? R.drawable.ic_battery_charging_80 : R.drawable.ic_battery_80);
		else if (aux > 7636)
			return context.getResources().getDrawable(isCharging ? R.drawable.ic_battery_charging_60 : R.drawable.ic_battery_60);
		else if (aux > 7475)
			return context.getResources().getDrawable(isCharging ? R.drawable.ic_battery_charging_40 : R.drawable.ic_battery_40);
		else if (aux > 7373)
			return context.getResources().getDrawable(isCharging ? R.drawable.ic_battery_charging_20 : R.drawable.ic_battery_20);
		else
			return context.getResources().getDrawable(isCharging ? R.drawable.ic_battery_charging_20 : R.drawable.ic_battery_0);
	}
	
	public static void setFocus(View view, Context context) {
		if(view != null) {
			view.requestFocus();
			
			InputMethodManager mgr = (InputMethodManager) context.
					getSystemService(Context.INPUT_METHOD_SERVICE);

			mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes the stream and closes it, also when decoding throws.
	 */
	public static Bitmap decodeAndClose(InputStream in) throws IOException {
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	private static InputStream readFully(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			return new ByteArrayInputStream(bos.toByteArray());
		} finally {
			in.close();
		}
	}

	public static void setBackgroundDrawableOnView(View v, Drawable drawableImage) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(drawableImage);
		}
	}
}
