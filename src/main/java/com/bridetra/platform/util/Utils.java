/*
 * Holds the upload folder path, computed once at class load, and a helper that flattens a JSON
 * object's top-level fields to strings.
 */
package com.bridetra.platform.util;

import android.os.Environment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/** Where pictures for upload are written: a folder directly under external storage. */
	public static final String UPLOAD_DIR = Environment.getExternalStorageDirectory() + "/dkupload";

	/** The top-level fields of a JSON object, as text. */
	public static Map<String, String> jsonToMap(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			// getString converts non-string values to text: {"n":1,"ok":true} gives n="1" and
			// ok="true", and a nested object comes back as its JSON text.
			map.put(key, object.getString(key));
		}
		return map;
	}
}
