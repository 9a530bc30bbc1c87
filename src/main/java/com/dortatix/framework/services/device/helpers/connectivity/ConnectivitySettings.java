/*
 * Stores the application context taken from the given context, so the object holds no reference to
 * a shorter-lived activity or service.
 */
package com.dortatix.framework.services.device.helpers.connectivity;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("NewApi")
public class ConnectivitySettings {
	public final Context m_ctxContext;

	public ConnectivitySettings(final Context ctxContext) {
		super();

		this.m_ctxContext = ctxContext.getApplicationContext();
	}

	public boolean SetMobileDataEnabled(final boolean bOnAfterReturn) {
		return false;
	}

}
