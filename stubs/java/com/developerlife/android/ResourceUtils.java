/*
 * Stand-in for the developerlife.com Android utility library, which no registry serves: only the
 * member this app calls, written for this project.
 */
package com.developerlife.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ResourceUtils {

	/** The raw resource resId as UTF-8 text, or null when it can't be read. */
	public static String loadResToString(int resId, Context context) {
		try {
			InputStream is = context.getResources().openRawResource(resId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1)
				out.write(buffer, 0, n);
			is.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
