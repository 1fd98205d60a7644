// Stand-in for the Microsoft Live SDK (com.microsoft.live, not served): the answer of a get / post / upload,
// the JSON object the Live Connect service would have sent.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
	private final JSONObject result;

	LiveOperation(JSONObject result) {
		this.result = result;
	}

	public JSONObject getResult() {
		return result;
	}
}
