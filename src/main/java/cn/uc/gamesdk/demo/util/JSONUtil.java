package cn.uc.gamesdk.demo.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	/**
	 * Builds a one-entry JSON object. A JSONException is rethrown unchecked, so callers need no
	 * try block.
	 */
	public static JSONObject createJSON(String key, Object value) {
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return jsonObject;
	}
}
