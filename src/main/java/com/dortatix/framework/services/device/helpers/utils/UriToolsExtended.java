/*
 * Lists the contact accounts on the device as "name;type" strings. GetAccounts runs the contacts
 * settings query on a pool thread and waits up to three seconds for it. If the wait is
 * interrupted, the query throws, or time runs out, it reads the raw contacts table on the calling
 * thread instead. Both queries gather rows into a map keyed by account name, and
 * GetStringArrayFromMap turns that map into the returned array.
 */
package com.dortatix.framework.services.device.helpers.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import app.util.text.concat.StringConcat;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper class for Uri operations
 */

public class UriToolsExtended
{
	/**
	 * Returns the accounts known to the contacts provider as "name;type" strings.
	 * Falls back to reading raw contacts if the settings query fails or takes longer than 3 seconds.
	 * @param cr content resolver used for the queries
	 * @return accountsList
	 */
	public static String[] GetAccounts(final ContentResolver cr)
	{
		ExecutorService es = Executors.newCachedThreadPool();
		Future<Object> future = es.submit(new Callable<Object>() {
			@Override
			public Object call() {
				return GetAccountsAsArray(cr);
			}
		});

		Object result;
		try {
			// get blocks for at most 3 seconds; an ExecutionException wraps any exception thrown
			// inside GetAccountsAsArray, and all three failures lead to the raw contacts read.
			result = future.get(3L, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			result = GetAccountsFromContacts(cr);
		} finally {
			// cancel(false) does not interrupt a query that is already running; it only stops a
			// task that has not started yet.
			future.cancel(false);
		}

		return (String[]) result;
	}

	public static String[] GetAccountsAsArray(final ContentResolver cr) {
		// Keyed by account name, so rows that share a name collapse into one entry holding the
		// type read last.
		HashMap<String, String> result = new HashMap<>();
		String[] projection = null;
		Cursor cursor = cr.query(ContactsContract.Settings.CONTENT_URI, projection, null,
				null, null);
		// With no rows the map stays empty, and the result is a zero-length array.
		if (cursor.moveToFirst())
		{
			int accountNameIndex = cursor.getColumnIndex(ContactsContract.Settings.ACCOUNT_NAME);
			int accountTypeIndex = cursor.getColumnIndex(ContactsContract.Settings.ACCOUNT_TYPE);
			do
			{
				String accountName = cursor.getString(accountNameIndex);
				String accountType = cursor.getString(accountTypeIndex);
				result.put(accountName, accountType);
			} while (cursor.moveToNext());
			cursor.close();
		}

		return GetStringArrayFromMap(result);
	}
	@SuppressLint("NewApi")
	public static String[] GetAccountsFromContacts(final ContentResolver cr)
	{
		HashMap<String, String> result = new HashMap<>();
		String[] projection = new String[] {
		        ContactsContract.RawContacts._ID,
		        ContactsContract.RawContacts.ACCOUNT_NAME,
		        ContactsContract.RawContacts.ACCOUNT_TYPE
		};
		Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection, null,
				null, ContactsContract.RawContacts._ID + " ASC");
		if (cursor.moveToFirst())
		{
			int accountNameIndex = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
			int accountTypeIndex = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
			do
			{
				String accountName = cursor.getString(accountNameIndex);
				String accountType = cursor.getString(accountTypeIndex);
				result.put(accountName, accountType);
			} while (cursor.moveToNext());
			cursor.close();
		}

		return GetStringArrayFromMap(result);
	}

	public static String[] GetStringArrayFromMap(HashMap<String, String> map)
	{
		String[] result = new String[map.size()];
		int idx = 0;
		// The output order follows HashMap iteration, which is not defined; for example, name
		// "work" with type "sync" becomes "work;sync".
		for (String key : map.keySet())
		{
			result[idx] = StringConcat.startBuilder(key, ";").append(map.get(key)).toString();
			idx++;
		}
		return result;
	}
}
