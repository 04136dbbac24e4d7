/*
 * Reads, writes, appends to and deletes text files in the app's external files directory, after
 * the constructor has checked whether storage is mounted and writable. Methods that take a name
 * resolve it against getExternalFilesDir and store the result in the shared file field. Exists
 * checks that field, so it reflects whichever method set it last. Reads return a fixed 1024-slot
 * array holding at most 1024 lines, and they delete files over 1 MiB instead of reading them.
 */
package com.norvavan.datasdk.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/***
 * 外部存储器
 * 
 */
public class ExternalStorage {
	private File file = null;
	private Context context = null;

	/**
	 * Both flags are set only by CheckExternalStorage; a media change after construction goes
	 * unseen unless it is called again.
	 */
	private boolean mExternalStorageAvailable = false; // 外部存储器是否可用
	private boolean mExternalStorageWriteable = false; // 外部存储器是否可写入

	public ExternalStorage(Context context) {
		this.context = context;
		CheckExternalStorage();
	}

	/**
	 * Mounted allows reading and writing; mounted read-only lets Read proceed but makes Write and
	 * WriteAppend return false; any other state disables all three.
	 */
	void CheckExternalStorage() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
	}

	/**
	 * 删除指定的文件
	 * 
	 * @param name
	 */
	public void Delete(String name) {
		// Unlike Read and Write, this does not consult the availability flags.
		file = new File(context.getExternalFilesDir(null), name);

		if (Exists() == true) {
			file.getAbsoluteFile().delete();
		}
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @return
	 */
	boolean Exists() {
		if (file != null) {
			return file.exists();
		}
		return false;
	}

	/**
	 * 读文件
	 * 
	 * @param f
	 * @return
	 */
	public String[] FileRead(File f) {
		String[] res = null;
		if (f == null || !f.exists()) {
			return res;
		}
		// Unused slots stay null: a 3-line file fills entries 0 to 2 and leaves 1021 nulls, an
		// empty file gives an all-null array, and a 2000-line file keeps only its first 1024
		// lines; blank lines come back as "" so callers can stop at the first null.
		res = new String[1024];

		String line;
		InputStreamReader inputReader = null;
		try {
			FileInputStream inputStream = new FileInputStream(f);
			// For a file stream, available() is the remaining byte count, so a file over 1048576
			// bytes is deleted and null returned, the same result as for a missing file.
			if (inputStream.available() > 1048576) {
				inputStream.close();
				f.getAbsoluteFile().delete();
				return null;
			}
			inputReader = new InputStreamReader(inputStream);
			BufferedReader bufReader = new BufferedReader(inputReader);
			int i = 0;
			while ((line = bufReader.readLine()) != null) {
				res[i] = line;
				i++;
				if (i >= 1024) {
					break;
				}
			}
			bufReader.close();
			inputReader.close();
			inputStream.close();

		} catch (Exception e) {
			// On a read error the partly filled array is still returned.
			Log.w("ExternalStorage", "Error writing " + f, e);
		}

		return res;
	}

	/**
	 * Same reading rules as FileRead, but it first requires mounted storage, resolves the name
	 * into the file field and removes oversized files through Delete.
	 */
	public String[] Read(String name) {
		String[] res = null;
		if (mExternalStorageAvailable == false) { // 必须保证外部器可用
			return res;
		}

		file = new File(context.getExternalFilesDir(null), name);
		if (Exists() == false) {
			return res;
		}

		res = new String[1024];
		String line;
		InputStreamReader inputReader = null;
		try {
			FileInputStream inputStream = new FileInputStream(file);
			if (inputStream.available() > 1048576) {
				inputStream.close();
				Delete(name);
				return null;
			}
			inputReader = new InputStreamReader(inputStream);
			BufferedReader bufReader = new BufferedReader(inputReader);
			int i = 0;
			while ((line = bufReader.readLine()) != null) {
				res[i] = line;
				i++;
				if (i >= 1024) {
					break;
				}
			}
			bufReader.close();
			inputReader.close();
			inputStream.close();

		} catch (Exception e) {
			Log.w("ExternalStorage", "Error writing " + file, e);
		}

		return res;
	}

	/**
	 * 写文件
	 * 
	 * @param content
	 * @param name
	 * @return
	 */
	public boolean Write(String content, String name) {
		boolean ok = false;
		if (mExternalStorageWriteable == false) { // 必须保证外部器可写
			return ok;
		}

		// FileOutputStream replaces any existing content; WriteAppend is the method that keeps it.
		file = new File(context.getExternalFilesDir(null), name);
		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				// Text is encoded with the platform default charset.
				outputStream.write(content.getBytes());
			} finally {
				outputStream.close();
			}
			ok = true;
		} catch (IOException e) {
			Log.w("ExternalStorage", "Error writing " + file, e);
		}
		return ok;
	}

	/**
	 * 追加写文件
	 * 
	 * @param content
	 * @param name
	 * @return
	 */
	public boolean WriteAppend(String content, String name) {
		boolean ok = false;
		if (mExternalStorageWriteable == false) { // 必须保证外部器可写
			return ok;
		}

		try {
			// Mode "rw" creates the file if it is missing, and seeking to the current length makes
			// the write land after existing content.
			RandomAccessFile outputStream = new RandomAccessFile(
					context.getExternalFilesDir(null) + "/" + name, "rw");
			outputStream.seek(outputStream.length());
			// writeBytes keeps only the low byte of each char, so only text within the 0–255 char
			// range is stored unchanged, unlike Write.
			outputStream.writeBytes(content);
			outputStream.close();
			ok = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ok;
	}

}
