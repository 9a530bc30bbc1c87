/*
 * Builds a diagnostics result as a JSONObject through chained setters that each return the
 * builder; build hands back that same object.
 */
package com.dortatix.mceiotraceagent.diagnostics;

import org.json.JSONObject;

public class DiagnosticsResultBuilder {

	public static String
	TEST_PASSED_REASON = "Test Success",
	TEST_FAILED_REASON = "Test Failed",
	TEST_CANCELED_REASON = "Test Canceled",
	TEST_SKIPPED_REASON = "Test Skipped",
	TEST_TIMEOUT_REASON = "Timeout";

	public JSONObject m_resJson;

	public DiagnosticsResultBuilder() {
		m_resJson = new JSONObject();
	}

	public JSONObject build() {
		return m_resJson;	
	}

	/**
	 * Any exception from put is swallowed, so a bad value leaves the key unset while the chain
	 * continues; in org.json, a null value removes the key.
	 */
	public DiagnosticsResultBuilder safePut(String key, Object value) {
		try {
			m_resJson.put(key, value);
		}
		catch (Exception ex) {}
		return this;
	}	

	public DiagnosticsResultBuilder value(Object value) {
		return safePut("value", value);
	}

	public DiagnosticsResultBuilder reason(String reason) {
		return safePut("reason", reason);
	}

	public enum Results {
		PASS, FAIL, WARNING, VALUE, ABORTED, CANCELED, SKIPPED
	}
	public DiagnosticsResultBuilder result(Results result) {

		String str = "";
		switch (result) {
			case PASS: 		str = "pass"; break;
			case FAIL: 		str = "fail"; break;
			case WARNING: 	str = "warning"; break;
			case VALUE: 	str = "value"; break;
			case ABORTED: 	str = "aborted"; break;
			// Note the spelling "cancelled"; also, SKIPPED maps to "skip", not "skipped".
			case CANCELED: 	str = "cancelled"; break;
			case SKIPPED: 	str = "skip"; break;
		}

		return safePut("result", str);
	}

}
