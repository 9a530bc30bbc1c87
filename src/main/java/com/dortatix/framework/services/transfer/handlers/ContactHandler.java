/*
 * Moves contacts between devices as JSON batches. On the sending side, AddContactsFields fills
 * each batch item's details object in one of two ways: from a static cache that
 * startContactsCacheThread builds with one pass over each contact table, or by querying the
 * contacts provider per contact through addContactFields. Both paths write the same keys, with
 * list fields kept as arrays paired by index with a matching type array. On the receiving side,
 * writeContentItem reads the parsed batch and turns each details object into provider operations
 * with addSingleContact. It hands those operations in chunks to a single-thread executor that
 * applies them. The static fields contactsCache, contactsCacheThread and cacheThreadRunning are
 * shared between the cache thread and AddContactsFields, so the cache is used only if
 * startContactsCacheThread was called first.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;
import com.dortatix.framework.services.transfer.filetype.ContactItem;

import app.logging.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.zeromq.ZMQ;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact data travels inside the batch JSON, not as files or socket chunks, so the file and
 * socket overrides below return fixed values; the real work is in the static read-side helpers and
 * in writeContentItem.
 */
public class ContactHandler extends JSONArrayHandler
{
	/**
	 * One worker thread, so queued applyBatch tasks run one at a time in the order
	 * writeContentItem submits them; getExtractorStatus reports this executor's queue length.
	 */
	public final static ExecutorService writeContactThreadExecuter = Executors.newFixedThreadPool(1);
	/**
	 * Details objects keyed by contact id as a string, filled through getDetails by the cache
	 * thread and read by AddContactsFields. The map keeps the same JSONObject instances it hands
	 * out, so a change made to a returned object is also seen in the cache.
	 */
	public static HashMap<String ,JSONObject> contactsCache = new HashMap<>();
	public static boolean isSourceDevice = true;
	/**
	 * Set to true just before the cache thread starts and back to false as the last step of its
	 * run, so AddContactsFields can tell a finished scan from one still in progress.
	 */
	public static boolean cacheThreadRunning = false;
	/**
	 * Assigned once by startContactsCacheThread and not cleared by any code in this class, so a
	 * second call to that method does not start another scan.
	 */
	public static Thread contactsCacheThread = null;

	/**
	 * The parent receives null, and the header argument is not stored.
	 */
	public ContactHandler(JSONObject header)
	{
		super(null);
	}

	/**
	 * Keeps the raw batch text. writeContentItem calls the parent's writeContentItem before it
	 * reads this.batch.
	 */
	public ContactHandler(String batchJsonStr)
	{
		super(null);
		this.batchStr = batchJsonStr;
	}

	/**
	 * Fills the details object of every batch item before sending, choosing one source for the
	 * whole call. The cache is used when the cache thread exists and has either finished (flag
	 * false) or can be joined. Per-contact queries are used when no thread was started, when the
	 * flag still says running but the thread is no longer alive, or when the join is interrupted.
	 */
	public static void AddContactsFields(Context context, JSONArray batch) {
		boolean isSuccess = true;
		if (contactsCacheThread != null )
		{
			try {
				if (cacheThreadRunning)
				{
					if (contactsCacheThread.isAlive()) {
						// Blocks the caller until the full scan ends, so no item reads a cache
						// that is still being filled.
						contactsCacheThread.join();
					} else {
						// The flag is still true but the thread is gone, so run may have stopped
						// before clearing the flag and the cache could be partial. Per-contact
						// queries are used instead.
						isSuccess = false;
					}
				}
		   } catch (InterruptedException e) {
            // An interrupted wait leaves the scan state unknown, so this call also falls back to
            // per-contact queries.
            isSuccess = false;
		   }
		}
		else
		{
			isSuccess = false;
		}

		// A null batch skips the loop. Each item must hold details with an id. An item missing
		// either key throws JSONException, which is logged, and only that item is left as it was.
		for (int i=0; (batch != null && i< batch.length()); i++) {
            try {
                JSONObject item = batch.getJSONObject(i);
                JSONObject details = item.getJSONObject("details");
                String id = details.getString("id");
                if (isSuccess)
                {
                	// Replaces the sent details with the cached object for this id. A contact that
                	// had no row in any scanned table gets a new object holding only its id, and
                	// that object is also added to the cache.
                	details = getDetails(id);
                	item.put("details", details);
				}
				else
                {
                	// Fallback path: the item's own details object is filled in place by eleven
                	// provider queries for this one contact.
                	addContactFields(context, id, details);
				}
            }
            catch (JSONException e) {
                LogUtil.logError("[ContactHandler] (AddContactsFields) JSONException: " + e);
            }
        }
    }

    /**
     * Queries the contacts provider for one contact id and writes the results into details under
     * the same keys the cache thread uses, so addSingleContact can read either form. List fields
     * are written as paired arrays, such as number with numberType, where entry i of the type
     * array describes entry i of the value array. Each section opens and closes its own cursor,
     * and put overwrites any key details already had.
     */
    public static void addContactFields(Context context, String contactId, JSONObject details) {
            JSONArray numbersJson = null;
            JSONArray numberTypeArrJson = new JSONArray();
            numbersJson = new JSONArray();
            // Reused for the phone, nickname, name and postal queries. Each cursor is closed
            // before the next query is assigned to the variable.
            Cursor pCur = null;

            try
            {
                pCur = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                // Example: two phone rows with values A and B give number ["A","B"], and
                // numberType holds the two strings ContactItem.TypeToString returns for their
                // types, in the same order.
                while (pCur != null && pCur.moveToNext())
                {
                    String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    numbersJson.put(number);
                    numberTypeArrJson.put(ContactItem.TypeToString(type));

                }
                // Both keys are set only when the whole phone query succeeds. After an exception
                // neither is set, and the receiving side sees no numbers for this contact.
                details.put("numberType", numberTypeArrJson);
                details.put("number", numbersJson);
            }
            catch (Exception ex)
            {
                LogUtil.logError("[ContactHandler] (addContactFields) failed to get hasPhoneNumber " + ex);
            }
            finally
            {
                if (pCur != null)
                    pCur.close();
            }

			// Only the nickname is read here. It is held until the name section, because that
			// section builds nameEx as a new object.
			pCur = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Nickname.NAME},
					ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + "= ?",
					new String[]{contactId,  ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},
					null);

			// Stays empty when the contact has no nickname row. With several nickname rows, the
			// last one read wins.
			String nickName = "";
			while (pCur != null && pCur.moveToNext()) {
				nickName = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
			}

			if (pCur != null)
                pCur.close();
            // Same Data table, filtered to this contact's structured-name rows.
            pCur = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                                                new String[] { ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                                               ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                                                               ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                                               ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                                               ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                                                               ContactsContract.CommonDataKinds.StructuredName.PREFIX },
                                                                ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                                                ContactsContract.Data.MIMETYPE + " = ?",
                                                            new String[]{ contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
			// If the contact has no structured-name row, neither name nor nameEx is set, and the
			// nickname read above is not stored anywhere.
			if (pCur != null) {
				if (pCur.moveToFirst()) {
					do {
						// Reading Name
						String display_name = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME) == -1 ? "" : pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
						// A -1 index means the column is missing from the projection, and then an
						// empty string is used. All six columns are projected, so normally the
						// cursor value is read, and that value may itself be null.
						String suffix = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX) == -1 ? "" : pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
						String firstName = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME) == -1 ? "" : pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
						String middle = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME) == -1 ? "" : pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
						String lastName = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME) == -1 ? "" : pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
						String title = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX) == -1 ? "" : pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));

						// A new nameEx for each row, so with several name rows for one contact the
						// last row replaces all earlier name parts, nickname included.
						JSONObject nameEx = new JSONObject();
						try {
							details.put("name", display_name);
							nameEx.put("suffix", suffix);
							nameEx.put("first", firstName);
							nameEx.put("middle", middle);
							nameEx.put("last", lastName);
							nameEx.put("nickName", nickName);
							nameEx.put("title", title);
							details.put("nameEx", nameEx);
                        } catch (JSONException e) {
							LogUtil.logError("[ContactHandler] (nameEx) Exception: " + e);
                        }
                    } while (pCur.moveToNext());
                }
                pCur.close();
            }

			// Address rows come from the postal URI with every column. data4, data7, data8, data9,
			// data10 and data2 are the generic columns behind StructuredPostal STREET, CITY,
			// REGION, POSTCODE, COUNTRY and TYPE, the constants addSingleContact writes back to.
			Uri uriAddress = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
                pCur = null;
                try {
                    // Declared inside the try, so after a JSONException the partial arrays are
                    // dropped and address and addressType stay unset.
                    JSONArray addressArrJson = new JSONArray();
                    JSONArray addressTypeArrJson = new JSONArray();
                    pCur = context.getContentResolver().query(uriAddress, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    if (pCur != null) {
                        while (pCur.moveToNext()) {
                            String street = pCur.getString(pCur.getColumnIndex("data4"));
                            String state = pCur.getString(pCur.getColumnIndex("data8"));
                            String city = pCur.getString(pCur.getColumnIndex("data7"));
                            String country = pCur.getString(pCur.getColumnIndex("data10"));
                            String postalCode = pCur.getString(pCur.getColumnIndex("data9"));
                            int type = pCur.getInt(pCur.getColumnIndex("data2"));

                            JSONObject addressJson = new JSONObject();
                            addressJson.put("street", street);
                            addressJson.put("city", city);
                            addressJson.put("state", state);
                            addressJson.put("postcode", postalCode);
                            addressJson.put("country", country);
                            addressArrJson.put(addressJson);
                            // Address types go through the same TypeToString helper as phone
                            // types, and addSingleContact decodes them with StringToType.
                            addressTypeArrJson.put(ContactItem.TypeToString(type));
                        }
                    }
                    details.put("address", addressArrJson);
                    details.put("addressType", addressTypeArrJson);
                }
                catch (JSONException ex)
                {
                    LogUtil.logError("[ContactHandler] (postalCursor) Exception: " + ex);
                }
                finally
                {
                    if (pCur != null)
                        pCur.close();
                }
			
			// The arrays exist before the query, so a contact with no email still gets empty email
			// and emailType arrays, unless the query throws.
			Cursor emailCur = null;
			JSONArray emailArrJson = new JSONArray();
			JSONArray emailTypeArrJson = new JSONArray();
			try {
				emailCur = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE},
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
					new String[]{contactId}, null);
				// Email.DATA holds the address itself. Types go out through emailTypeToString and
				// come back on write through emailStringToType.
				while (emailCur != null  && emailCur.moveToNext()) { 
					String email = emailCur.getString(emailCur.getColumnIndex( ContactsContract.CommonDataKinds.Email.DATA));
					int type = emailCur.getInt(emailCur.getColumnIndex( ContactsContract.CommonDataKinds.Email.TYPE));
					emailArrJson.put(email);
					emailTypeArrJson.put(ContactItem.emailTypeToString(type));
			    }
				details.put("email", emailArrJson);
				details.put("emailType", emailTypeArrJson);
			} catch (Exception ex) { 
				LogUtil.logError("[ContactHandler] (getEmails) failed to get  " + ex);
			}finally {
				if (emailCur != null)
					emailCur.close();
			}
		
			// Every note row becomes one array entry, and addSingleContact inserts one note row
			// per entry.
			Cursor noteCursor = null;
			JSONArray noteArrJson = new JSONArray();
			try {
				noteCursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Note.DATA1},
					ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
					new String[]{contactId,ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},
					null);
				while (noteCursor != null  && noteCursor.moveToNext()) { 
					String notes = noteCursor.getString(noteCursor.getColumnIndex( ContactsContract.CommonDataKinds.Note.DATA1));
					noteArrJson.put(notes);
			    }
				details.put("note", noteArrJson);
			} catch (Exception ex) { 
				LogUtil.logError("[ContactHandler] (notes) failed to get  " + ex);
			}finally {
				if (noteCursor != null)
					noteCursor.close();
			}
									
			// Website rows become a plain string array with no type array, so their type is not
			// carried across.
			Cursor webSiteCursor = null;
			JSONArray websiteArrJson = new JSONArray();
			try {
				webSiteCursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Website.DATA1},
					ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
					new String[]{contactId,ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},
					null);
				while (webSiteCursor != null  && webSiteCursor.moveToNext()) { 
					String websitesStr = webSiteCursor.getString(webSiteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA1));
					websiteArrJson.put(websitesStr);
			    }
				details.put("website", websiteArrJson);
			} catch (Exception ex) { 
				LogUtil.logError("[ContactHandler] (websites) failed to get  " + ex);
			}finally {
				if (webSiteCursor != null)
					webSiteCursor.close();
			}
		
			// Special Case Phonetic first/last name
			Cursor pnameCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{
					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME },
					ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
					new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
			// The phonetic parts live on the same structured-name rows as the name section but are
			// read here with a second query. With no row the key is absent, and with several rows
			// the last one sets phoneticNameEx.
			if (pnameCur != null)	{	
				if (pnameCur.moveToFirst()) {
					do { 
						String phoneticFamilyName = pnameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME) == -1 ? "" : pnameCur.getString(pnameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
						String phoneticGivenName = pnameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME) == -1 ? "" : pnameCur.getString(pnameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
						String phoneticMiddleName = pnameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME) == -1 ? "" : pnameCur.getString(pnameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
			
						JSONObject phoneticNameJson = new JSONObject();
						// The inner catch logs a failed put into details, and the outer catch logs
						// a failed build of phoneticNameJson. Either way the loop goes on to the
						// next row.
						try {
							phoneticNameJson.put("phoneticFamily", phoneticFamilyName);
							phoneticNameJson.put("phoneticGiven", phoneticGivenName);
							phoneticNameJson.put("phoneticMiddle", phoneticMiddleName);
							try {
								details.put("phoneticNameEx", phoneticNameJson);
							}
							catch (JSONException e) {
								LogUtil.logError("[ContactHandler] (phoneticNameJson) Exception: " + e);
							}
						}
						catch (JSONException e) {
							LogUtil.logError("[ContactHandler] (phoneticNameJson) Exception2: " + e);
						}
					} while (pnameCur.moveToNext());
				}
				pnameCur.close();
            }		
				
			// Organization TITLE, COMPANY and DEPARTMENT become jobEx under jobTitle, company and
			// department. The last organization row wins, and the key is absent when there is
			// none.
			Cursor orgCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{
					ContactsContract.CommonDataKinds.Organization.TITLE,
					ContactsContract.CommonDataKinds.Organization.COMPANY,
					ContactsContract.CommonDataKinds.Organization.DEPARTMENT},
					ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
					new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
			
			if (orgCur != null)	{
				if(orgCur.moveToFirst()) {
					do {
						// Reading Title
						String title = orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE) == -1 ? "" : orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
						String depatment = orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT) == -1 ? "" : orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
						String company = orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY) == -1 ? "" : orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			
						// A new jobEx per row replaces the previous one rather than merging with
						// it.
						JSONObject jobJson = new JSONObject();
						try {
							jobJson.put("jobTitle",title );
							jobJson.put("department", depatment);
							jobJson.put("company", company);
							try {
								details.put("jobEx", jobJson);
							}
							catch (JSONException e) {
								LogUtil.logError("[ContactHandler] (jobEx) Exception: " + e);
							}
						}
						catch (JSONException e) {
							LogUtil.logError("[ContactHandler] (organizationCursor) Exception2: " + e);
						}
					} while(orgCur.moveToNext());
				}
				orgCur.close();
			}		
				
			// START_DATE is kept as the provider's string and never parsed. Event types go through
			// dateTypeToString and are decoded on write by dateStringToType.
			Cursor cEventCur = null;
			try {
				JSONArray eventDateArrJson = new JSONArray();
				JSONArray eventTypeArrJson = new JSONArray();
				cEventCur = context.getContentResolver().query(
	                        ContactsContract.Data.CONTENT_URI,
						new String[]{
	                            ContactsContract.CommonDataKinds.Event.START_DATE,
	                            ContactsContract.CommonDataKinds.Event.TYPE},
	                        ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
	                        new String[]{contactId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE}, null);
				while (cEventCur != null  && cEventCur.moveToNext()) {
					String date = cEventCur.getString(cEventCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
					int type = cEventCur.getInt(cEventCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
					eventDateArrJson.put(date);
					eventTypeArrJson.put(ContactItem.dateTypeToString(type));
		     	}
				// eventType and eventDate are paired by index like the other typed lists. The
				// order the two keys are written in does not matter.
				details.put("eventType", eventTypeArrJson);
				details.put("eventDate", eventDateArrJson);
			} catch (Exception ex) { 
				LogUtil.logError("[ContactHandler] (eventEvent) failed to get Events " + ex);
			}
			finally {
				if (cEventCur != null)
					cEventCur.close();
			}

	        // Relation names and their types, as paired arrays decoded on write by
	        // relationStringToType.
	        Cursor relationCursor = null;
	        try {
	            JSONArray relationArrJson = new JSONArray();
                JSONArray relationTypeArrJson = new JSONArray();
	            relationCursor = context.getContentResolver().query(
	                    ContactsContract.Data.CONTENT_URI,
						new String[]{
	                            ContactsContract.CommonDataKinds.Relation.NAME,
	                            ContactsContract.CommonDataKinds.Relation.TYPE},
	                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
	                    new String[]{contactId, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE}, null);
	            while (relationCursor != null && relationCursor.moveToNext()) {
	                String relationName = relationCursor.getString(relationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
					int type = relationCursor.getInt(relationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
					relationArrJson.put(relationName);
					relationTypeArrJson.put(ContactItem.relationTypeToString(type));
				}
	            details.put("relation", relationArrJson);
	            details.put("relationType", relationTypeArrJson);
	        } catch (Exception ex) {
	            LogUtil.logError("[ContactHandler] (relation) failed to get relation " + ex);
	        }
	        finally {
	            if (relationCursor != null)
	                relationCursor.close();
	        }
                  
}
	/**
	 * Reports that contact items may be grouped into batches. The result depends on no state.
	 */
	public static boolean canTransferBatches()
	{
		return true;
	}
	
	/**
	 * Returns the array stored under name. When the key is absent or holds a non-array value, it
	 * stores a new empty array and returns that, so callers can append without checking. Example:
	 * on {"id":"7"}, getCreateJSONArray(details,"email").put("a") leaves {"id":"7","email":["a"]}.
	 * The swallowed JSONException can only come from put, which rejects a null name.
	 */
	public static JSONArray getCreateJSONArray(JSONObject json, String name) {
		JSONArray j = json.optJSONArray(name);
		if (j == null) {
			j = new JSONArray();
			try {
				json.put(name, j);
			} catch (JSONException e) {
			}
		}
	    return j;
	}

	/**
	 * The same get-or-create pattern for objects. It lets the nickname pass and the name pass of
	 * the cache thread write into one shared nameEx.
	 */
	public static JSONObject getCreateJSONObject(JSONObject json, String name) {
		JSONObject j = json.optJSONObject(name);
		if (j == null) {
			j = new JSONObject();
			try {
				json.put(name, j);
			} catch (JSONException e) {
			}
		}
	    return j;
	}

    /**
     * Returns the cached details for id, creating {"id": id} and storing it on first use. Every
     * later call with the same id returns that stored object, so each pass of the cache thread
     * adds to the same object for a contact.
     */
    public static JSONObject getDetails(String id)
	{
	    JSONObject details = contactsCache.get(id);
	    if (details == null)
		{
		    details = new JSONObject();
            try { details.put("id", id); } catch (JSONException e) {}
		    contactsCache.put(id, details);
		}
	    // Reads back from the map instead of returning the local variable, which gives the same
	    // stored object in both branches.
	    return contactsCache.get(id);
	}
	
	/**
	 * Reports how many applyBatch tasks are still waiting in the writer queue, not counting one
	 * already running. The cast holds because Executors.newFixedThreadPool returns a
	 * ThreadPoolExecutor.
	 */
	public static JSONObject getExtractorStatus() {
		JSONObject statusJson = new JSONObject();
	    ThreadPoolExecutor executor = ((ThreadPoolExecutor)writeContactThreadExecuter);
    	try { statusJson.put("contactsExtractorQueueSize", executor.getQueue().size()); } catch (JSONException e) {}
	    return statusJson;
	}
	
	/**
	 * Builds the contacts cache on a background thread with one whole-table query per data kind,
	 * instead of eleven queries per contact. Each row is routed to its contact with
	 * getDetails(CONTACT_ID), so list fields grow by one entry per row, while single-value fields
	 * such as name or jobEx are overwritten by later rows. Only the first call starts a thread.
	 * Later calls do nothing, even after the scan has ended.
	 */
	public static void startContactsCacheThread(final Context context) {
		if (contactsCacheThread == null ) {
			contactsCacheThread = new Thread(new Runnable() {
				public void run() {
					LogUtil.logDebugAlt("[ContactHandler] ContactsCacheThread Start");
					try {
	            		// No selection, so every phone row on the device is read. A contact's
	            		// numbers land in its arrays in the order the provider returns the rows.
	            		Cursor pCur = context.getContentResolver().query(
	                        	ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	                        	new String[]{
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
										ContactsContract.CommonDataKinds.Phone.NUMBER,
										ContactsContract.CommonDataKinds.Phone.TYPE}, null, null, null);
	            		if (pCur != null) {
		            		while (pCur.moveToNext()) {
		            			String id = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
		            			String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		            			int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		            			JSONObject details = getDetails(id);
		            			// number and numberType are appended together for each row, so
		            			// index i of both arrays always refers to the same phone row.
		            			getCreateJSONArray(details,"number").put(number);
		            			getCreateJSONArray(details,"numberType").put(ContactItem.TypeToString(type));
		            		}
		            		pCur.close();
						}
					}			                  
					catch (Exception e) {
						LogUtil.logError("[ContactHandler] (startContactsCacheThread) failed to get hasPhoneNumber "+e);
					}

		            // The nickname pass must run before the structured-name pass. That pass
		            // reaches nameEx through getCreateJSONObject, which keeps the nickName stored
		            // here.
		            Cursor nCur = context.getContentResolver().query(
                        	ContactsContract.Data.CONTENT_URI,
                        	new String[]{
									ContactsContract.Data.CONTACT_ID,
									ContactsContract.CommonDataKinds.Nickname.NAME},
									ContactsContract.Data.MIMETYPE + "= ?",
									new String[]{ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},
									null);
					if (nCur != null) {
						while (nCur.moveToNext()) {
		            			try {
					                String id = nCur.getString(nCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					                String nickName = nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
					                JSONObject details = getDetails(id);
					                // Creates nameEx here when the contact has no object yet, so
					                // the later name pass adds to it instead of replacing it.
					                JSONObject nameEx = getCreateJSONObject(details, "nameEx");
					                nameEx.put("nickName", nickName);
			                	}			                  
					            catch (Exception e) {
					            	LogUtil.logError("[ContactHandler] (startContactsCacheThread) failed to get nickName "+e);
					            }
			            	}
		                nCur.close();
	                }
		                
	                // Structured-name rows for all contacts. Each row sets name and the name parts
	                // inside nameEx.
	                nCur = context.getContentResolver().query(
                        	ContactsContract.Data.CONTENT_URI, 
                        	new String[]{ 
	                        		ContactsContract.Data.CONTACT_ID,
	                        		ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
	                        		ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
	                        		ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
	                        		ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
	                        		ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
	                        		ContactsContract.CommonDataKinds.StructuredName.PREFIX },
	                        		ContactsContract.Data.MIMETYPE + " = ?" , 
	                        		new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
	        		if (nCur != null) {
		                if (nCur.moveToFirst()) {
		                	do { 
			                	// Reading Name
			                	String id = nCur.getString(nCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
			                	String display_name = nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
			                	String suffix = nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
			                	String firstName = nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
			                	String middle = nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
			                	String lastName = nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			                	String title = nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
								try {
									JSONObject details = getDetails(id);
									details.put("name", display_name);
									// getCreateJSONObject is used rather than a new object, so the
									// nickName from the earlier pass survives. Unlike
									// addContactFields, this path writes no nickName key when a
									// contact has none.
									JSONObject nameEx = getCreateJSONObject(details, "nameEx");
				                	nameEx.put("suffix", suffix);
				                	nameEx.put("first", firstName);
				                	nameEx.put("middle", middle);
				                	nameEx.put("last", lastName);
				                	nameEx.put("title", title);
				            	} catch (JSONException e) {
				            		LogUtil.logError("[ContactHandler] (nameEx) Exception2: "+e);
				            	}
		                	} while (nCur.moveToNext());
		                }
		                nCur.close();
	                }
	                
					// Addresses for all contacts. Rows carry their contact in the Data CONTACT_ID
					// column and use the same generic data columns as addContactFields.
					Cursor pstalCur = null;
					try {
						Uri uriAddress = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
						pstalCur = context.getContentResolver().query(uriAddress, null, null, null, null);
						// A JSONException stops the scan of the remaining address rows but keeps
						// the addresses already cached. The finally block closes the cursor either
						// way.
						try {
							if(pstalCur != null) {
						   	 	while(pstalCur.moveToNext()) {
							    	String id = pstalCur.getString(pstalCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
							    	String street = pstalCur.getString(pstalCur.getColumnIndex("data4"));
							    	String state = pstalCur.getString(pstalCur.getColumnIndex("data8"));
							    	String city = pstalCur.getString(pstalCur.getColumnIndex("data7"));
							    	String country = pstalCur.getString(pstalCur.getColumnIndex("data10"));
							    	String postalCode = pstalCur.getString(pstalCur.getColumnIndex("data9"));
					                int type = pstalCur.getInt(pstalCur.getColumnIndex("data2"));
					                JSONObject addressJson = new JSONObject();
					                addressJson.put("street", street);
					                addressJson.put("city", city);
					                addressJson.put("state", state);
					                addressJson.put("postcode", postalCode);
					                addressJson.put("country", country);
									JSONObject details = getDetails(id);
									getCreateJSONArray(details, "address").put(addressJson);
									getCreateJSONArray(details, "addressType").put(ContactItem.TypeToString(type));
								}
						    } 
						}
						catch (JSONException ex) {
							LogUtil.logError("[ContactHandler] (postalCursor) Exception: " + ex);
						}
					}
					finally	{
						if (pstalCur != null)
							pstalCur.close();
				    }
					 	
					// Emails for all contacts. The address and its type are appended together, so
					// the email arrays stay paired by index.
					Cursor emailCur = null;
			        try {
						emailCur = context.getContentResolver().query(
					 	 	ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
			             	new String[]{
									ContactsContract.CommonDataKinds.Email.CONTACT_ID, 
									ContactsContract.CommonDataKinds.Email.DATA, 
									ContactsContract.CommonDataKinds.Email.TYPE}, null, null, null);
				     	if (emailCur != null) {
					 	   	while (emailCur.moveToNext()) { 
					    		String id = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
					    		String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					            int type = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
								JSONObject details = getDetails(id);
								getCreateJSONArray(details, "email").put(email); 
								getCreateJSONArray(details, "emailType").put(ContactItem.emailTypeToString(type)); 
							}
				            emailCur.close();
				     	}
		            }
		            catch (Exception ex) { 
		            	LogUtil.logError("[ContactHandler] (getEmails) failed to get  " + ex);
		            }
				       
			        // nCur is reused for each of the remaining queries. On the normal path, each
			        // block closes its cursor before the next query is assigned to the variable.
			        try {
				    	nCur = context.getContentResolver().query(
			             	ContactsContract.Data.CONTENT_URI, 
			             	new String[]{
									ContactsContract.Data.CONTACT_ID, 
									ContactsContract.CommonDataKinds.Note.DATA1},
									ContactsContract.Data.MIMETYPE + " = ?" , 
									new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, null);
				    	if (nCur != null) {
					 	   	while (nCur.moveToNext()) { 
					    		String id = nCur.getString(nCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				    			String notes = nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.DATA1));
				    			JSONObject details = getDetails(id);
				    			getCreateJSONArray(details, "note").put(notes); 
					     	}
				         	nCur.close();
				        }
		            }
		            catch (Exception ex) { 
		            	LogUtil.logError("[ContactHandler] (notes) failed to get  " + ex);
		            }
		            
			        try {
				    	nCur = context.getContentResolver().query(
			             	ContactsContract.Data.CONTENT_URI, 
			             	new String[]{
									ContactsContract.Data.CONTACT_ID, 
									ContactsContract.CommonDataKinds.Website.DATA1 },
									ContactsContract.Data.MIMETYPE + " = ?" , 
									new String[]{ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}, null);
				    	if (nCur != null) {
					 	   	while (nCur.moveToNext()) { 
					    		String id = nCur.getString(nCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				    			String websitesStr = nCur.getString(nCur.getColumnIndex(
				    					ContactsContract.CommonDataKinds.Website.DATA1));
				    			JSONObject details = getDetails(id);
				    			getCreateJSONArray(details, "website").put(websitesStr); 
					     	}
				         	nCur.close();
				        }
		            }
		            catch (Exception ex) { 
		            	LogUtil.logError("[ContactHandler] (websites) failed to get  " + ex);
		            }
			    	 
			    	// Phonetic name parts for all contacts. Each row builds a new phoneticNameEx
			    	// that replaces any earlier one for the same contact.
			    	nCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
			    			new String[]{
									ContactsContract.Data.CONTACT_ID,
			    					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
			    					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
			    					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME },
			    					ContactsContract.Data.MIMETYPE + " = ?",
			    					new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
			    	if (nCur != null) {
			    		if (nCur.moveToFirst()) {
			    			do { 
			    				String id = nCur.getString( nCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
			    				String phoneticFamilyName = nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
						        String phoneticGivenName = nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
						        String phoneticMiddleName = nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
						        JSONObject phoneticNameJson = new JSONObject();
						        try {
							        phoneticNameJson.put("phoneticFamily", phoneticFamilyName);
							        phoneticNameJson.put("phoneticGiven", phoneticGivenName);
							        phoneticNameJson.put("phoneticMiddle", phoneticMiddleName);
								    JSONObject details = getDetails(id);
								    details.put("phoneticNameEx", phoneticNameJson);
						        }
						        catch (JSONException e) {
		                    		LogUtil.logError("[ContactHandler] (phoneticNameJson) Exception2: "+e);
		                    	}
				    			
			    			} while (nCur.moveToNext());
			    		}
			    		nCur.close();
			    	}				  
					    
			    	// Organization rows for all contacts. Each row sets jobEx again, so the last
			    	// row read for a contact wins.
			    	nCur = context.getContentResolver().query(
			    			ContactsContract.Data.CONTENT_URI,
			    			new String[]{
									ContactsContract.Data.CONTACT_ID,
			    					ContactsContract.CommonDataKinds.Organization.TITLE,
			    					ContactsContract.CommonDataKinds.Organization.COMPANY,
			    					ContactsContract.CommonDataKinds.Organization.DEPARTMENT},
			    					ContactsContract.Data.MIMETYPE + " = ?",
			    					new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
			    	if (nCur != null) {
			    		if(nCur.moveToFirst()) {
			    			do { 
			    				String id = nCur.getString(nCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
						        String tempTitle = nCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
						        String tempCompany = nCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
								String tempDepartment = nCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT) == -1 ? "" : nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
				                JSONObject jobJson = new JSONObject();
				                try {
				                    jobJson.put("jobTitle", tempTitle);
				                    jobJson.put("department", tempDepartment);
				                    jobJson.put("company", tempCompany);
				                	JSONObject details = getDetails(id);
				                	try {
					                    details.put("jobEx",jobJson);
				                	}
					                catch (JSONException e) {
					                    LogUtil.logError("[ContactHandler] (jobEx) Exception: " + e);
					                }
								}
				                catch (JSONException e) {
				                    LogUtil.logError("[ContactHandler] (organizationCursor) Exception2: "+e);
				                }							                  
			    			} while (nCur.moveToNext());
			    	    }
			    		nCur.close();
			    	}
			    	// Event dates for all contacts. Type and date are appended in the same step to
			    	// keep eventType and eventDate paired.
			    	try	{
						nCur = context.getContentResolver().query(
					            ContactsContract.Data.CONTENT_URI, 
					            new String[] { 
											ContactsContract.Data.CONTACT_ID,
					            			ContactsContract.CommonDataKinds.Event.START_DATE, 
					                        ContactsContract.CommonDataKinds.Event.TYPE }, ContactsContract.Data.MIMETYPE
					                        + " = ?", new String[] {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE }, null);
					    if (nCur != null) {
						 	   	while (nCur.moveToNext()) {
						 	   		String id = nCur.getString(nCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					    			String eventname = nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
					    			int type = nCur.getInt(nCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
					    			JSONObject details = getDetails(id);
									getCreateJSONArray(details, "eventType").put(ContactItem.dateTypeToString(type));
									getCreateJSONArray(details, "eventDate").put(eventname);
						     	}
							nCur.close();
			            }
				    }
				    catch (Exception ex) 
				    { 
				        LogUtil.logError("[ContactHandler] (eventEvent) failed to get Events "+ ex);
			        }

				    // Relations for all contacts, appended to relation and relationType in pairs.
				    try {
										 
					     nCur = context.getContentResolver().query(
			                        ContactsContract.Data.CONTENT_URI,
			                        new String[]{
			                        			ContactsContract.Data.CONTACT_ID,
			                        			ContactsContract.CommonDataKinds.Relation.NAME,
			                                    ContactsContract.CommonDataKinds.Relation.TYPE},
			                                    ContactsContract.Data.MIMETYPE + " = ?",
			                                    new String[]{ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE}, null);
			                if (nCur != null) {
					            while (nCur.moveToNext()) {
					                String id = nCur.getString(nCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					                String name = nCur.getString(nCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
					                int type = nCur.getInt(nCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
					                JSONObject details = getDetails(id);
					                getCreateJSONArray(details, "relation").put(name);
					                getCreateJSONArray(details, "relationType").put(ContactItem.relationTypeToString(type));
					            }
					            nCur.close();
			                }
				    }										 
				    catch (Exception ex) 
				    {
					     LogUtil.logError("[ContactHandler] (relation) failed to get relation " + ex);
				    }
				    LogUtil.logError("[ContactHandler] cache thread has finished ");
				    // Cleared only after every pass, so once AddContactsFields sees false it reads
				    // a cache that every section has filled.
				    cacheThreadRunning = false;
				}
			});
			// Set before start, so a call to AddContactsFields right after this method sees the
			// scan as running and joins it instead of reading a half-filled cache.
			cacheThreadRunning = true;
			contactsCacheThread.start();
		}
	}

	/**
	 * Turns one details object into ContentProviderOperations appended to cpoArray: a raw-contact
	 * insert followed by data-row inserts that point back to it. The raw contact, structured name,
	 * nickname and organization are always added, so each contact adds at least four operations,
	 * plus one for each phone, email, website, note, address, event and relation. Example: two
	 * numbers and one email give 4 + 2 + 1 = 7 operations.
	 */
	public void addSingleContact(ArrayList<ContentProviderOperation> cpoArray, JSONObject entry)
	{
		String displayName = entry.optString("name");
		JSONObject nameEx = entry.optJSONObject("nameEx");
		JSONObject phoneticNameEx = entry.optJSONObject("phoneticNameEx");
		JSONObject jobEx = entry.optJSONObject("jobEx");
		String familyName = null;
		String middleName = null;
		String givenName = null;
		String prefixName = null;
		String suffixName = null;
		String nickName = null;
		String phoneticGivenName = null;
		String phoneticFamilyName = null;
		String phoneticMiddleName = null;
		String jobTitle = null;
		String company = null;
		String department = null;
				
		// Keys missing inside nameEx become empty strings. When nameEx itself is absent, every
		// name part stays null. The builder below puts the value of "first" in GIVEN_NAME and the
		// value of "last" in FAMILY_NAME.
		if (nameEx != null) {
			familyName = nameEx.optString("first", "");
			middleName = nameEx.optString("middle", "");
			givenName = nameEx.optString("last", "");
			prefixName = nameEx.optString("title", "");
			suffixName = nameEx.optString("suffix", "");
			nickName = nameEx.optString("nickName", "");
		}
		if (phoneticNameEx != null) {
			phoneticGivenName = phoneticNameEx.optString("phoneticGiven", "");
			phoneticFamilyName = phoneticNameEx.optString("phoneticFamily", "");
			phoneticMiddleName = phoneticNameEx.optString("phoneticMiddle", "");
		}
		if (jobEx != null) {
			jobTitle = jobEx.optString("jobTitle", "");
			company = jobEx.optString("company", "");
			department = jobEx.optString("department", "");
		}
				
		ArrayList<String> contactPhone = TransferHandlerUtils.convertJSONArrayToArrayList(entry.optJSONArray("number"));
		ArrayList<String> contactPhoneType = TransferHandlerUtils.convertJSONArrayToArrayList(entry.optJSONArray("numberType"));
		// The index the raw-contact insert will take in cpoArray. Every data row passes it to
		// withValueBackReference, so RAW_CONTACT_ID is filled from that insert's result when the
		// list is applied. Example: with 12 operations from earlier contacts already in the list,
		// backRefID is 12. It stays correct only while this contact's operations are applied in
		// the same list as its insert.
		int backRefID= cpoArray.size();
		// A null account type and name create a raw contact that belongs to no account.
		cpoArray.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)                   
                    .build());
		cpoArray.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefID)
                    .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,displayName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, familyName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, givenName)                                                               
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefixName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffixName)                                                               
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticGivenName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticFamilyName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName)                      		                                                    
                    .build());
		// index walks the parallel numberType list. Once that list runs out, "Other" is used, so
		// with three numbers and two types the third number gets whatever StringToType makes of
		// "Other".
		int index = 0;
		for (String detailNumber: contactPhone) {
            String numberType = "Other";
            if (index < contactPhoneType.size()) {
                numberType = contactPhoneType.get(index);
            }
            int number_type = ContactItem.StringToType(numberType);
            index ++;
                        
            cpoArray.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefID)
	            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, detailNumber)
	            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, number_type) 
	            .build());
        } 

        // Inserted for every contact, with a null name when the source had no nameEx.
        cpoArray.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	        .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefID)
	        .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
	        .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickName)
	        .build());
                
	    ArrayList<String> emailArry = TransferHandlerUtils.convertJSONArrayToArrayList(entry.optJSONArray("email"));
        ArrayList<String> emailTypeArry = TransferHandlerUtils.convertJSONArrayToArrayList(entry.optJSONArray("emailType"));
        index = 0;
                                
        for (String detailsEmail : emailArry) {
            // Same pairing rule as for phone numbers: a missing type falls back to "Other",
            // decoded here by emailStringToType.
            int type = ContactItem.emailStringToType((index < emailTypeArry.size()  ? emailTypeArry.get(index) : "Other"));
            index ++;
                        
            cpoArray.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefID)
	            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
	            .withValue(ContactsContract.CommonDataKinds.Email.DATA, detailsEmail)
	            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
	            .build());
        }
                
        ArrayList<String> websiteArry = TransferHandlerUtils.convertJSONArrayToArrayList(entry.optJSONArray("website"));
                           
        // One website row per array entry, written with no type because none was sent.
        for (String detailsWebsite : websiteArry) {
            cpoArray.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefID)
	            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
	            .withValue(ContactsContract.CommonDataKinds.Website.DATA1, detailsWebsite)
	            .build());
        }
                 
        ArrayList<String> noteArry = TransferHandlerUtils.convertJSONArrayToArrayList(entry.optJSONArray("note"));
                            
        for (String detailsNote : noteArry) {
            cpoArray.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefID)
	            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
	            .withValue(ContactsContract.CommonDataKinds.Note.DATA1, detailsNote)
	            .build());
        }
                
        // Each address is an object. A field missing from it becomes an empty string through
        // optString.
        ArrayList<JSONObject> addressArry = TransferHandlerUtils.convertJSONArrayToJObjectArrayList(entry.optJSONArray("address"));
        ArrayList<String> addressTypeArry = TransferHandlerUtils.convertJSONArrayToArrayList(entry.optJSONArray("addressType"));
        index = 0;
        
        for (JSONObject detailsObject : addressArry) {
            String streetStr = detailsObject.optString("street");
            String cityStr = detailsObject.optString("city");
            String stateStr = detailsObject.optString("state");
            String postalCodeStr = detailsObject.optString("postcode");
            String countryStr = detailsObject.optString("country");
            // Decoded with the same StringToType helper used for phones, matching TypeToString on
            // the reading side.
            int type = ContactItem.StringToType((index < addressTypeArry.size()  ? addressTypeArry.get(index) : "Other"));
            index ++;
            
            cpoArray.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefID)
	            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)                      
	            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postalCodeStr)
	            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, countryStr)
	            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, cityStr)
	            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, stateStr)
	            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)                      
	            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, streetStr)
	            .build());
        }
        
        // Inserted even without jobEx, in which case title, company and department are all null.
        cpoArray.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	        .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefID)
	        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
	        .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle)
	        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
	        .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department)
	        .build());
        
        // eventDate and eventType are paired by index, and START_DATE is written back as the same
        // string that was read.
        ArrayList<String> dateArry = TransferHandlerUtils.convertJSONArrayToArrayList(entry.optJSONArray("eventDate"));
        ArrayList<String> dateTypeArry = TransferHandlerUtils.convertJSONArrayToArrayList(entry.optJSONArray("eventType"));
        index = 0;
                         
        for (String detailsDate: dateArry) {
            int type = ContactItem.dateStringToType((index < dateTypeArry.size()  ? dateTypeArry.get(index) : "Other"));
            index ++;
                             
            cpoArray.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefID)
	            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
	            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, detailsDate)
	            .withValue(ContactsContract.CommonDataKinds.Event.TYPE, type)
	            .build());
        }
        
        ArrayList<String> relationArry = TransferHandlerUtils.convertJSONArrayToArrayList(entry.optJSONArray("relation"));
        ArrayList<String> relationTypeArry = TransferHandlerUtils.convertJSONArrayToArrayList(entry.optJSONArray("relationType"));
        index = 0;
                                 
        // Relation names are paired with relationType by index, with "Other" for any name beyond
        // the end of the type list.
        for (String detailsRelation: relationArry) {
            int type = ContactItem.relationStringToType((index < relationTypeArry.size()  ? relationTypeArry.get(index) : "Other"));
            index ++;
                              
            cpoArray.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefID)
	            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
	            .withValue(ContactsContract.CommonDataKinds.Relation.NAME, detailsRelation)
	            .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, type)
	            .build());
            }
        }
		
	/**
	 * Identifies this handler as the one for contact transfers.
	 */
	@Override
	public Transfer.SupportedTypes getHandlerContentType()
	{
		return Transfer.SupportedTypes.Contacts;
	}

	/**
	 * Always throws. Contacts live in the batch JSON, so no single item object is produced.
	 */
	@Override
	public JSONObject getItemJsonObject() throws Exception
	{
		throw new Exception(ContactHandler.class.getSimpleName() + " should not use getItemJsonObject method");
	}
	
	/**
	 * Always throws, because no file backs contact items.
	 */
	@Override
	public String getFilePath() throws Exception
	{
		throw new Exception(ContactHandler.class.getSimpleName() + " should not use getFilePath method");
	}
	
	/**
	 * The whole batch counts as one chunk.
	 */
	@Override
	public int getNumberOfChunks()
	{
		return 1;
	}
	
	/**
	 * Returns false without opening anything, since contacts are not written to files.
	 */
	@Override
	public boolean prepareFileOutputStream(String fileName)
	{
		return false;
	}

	/**
	 * Contact data goes inside the batch JSON, so nothing is streamed to the socket.
	 */
	@Override
	public boolean shouldWriteToSocket()
	{
		return false;
	}

	/**
	 * Likewise, nothing is read from the socket for this type.
	 */
	@Override
	public boolean shouldReadFromSocket()
	{
		return false;
	}

	/**
	 * There is no file to read, so no stream is returned.
	 */
	@Override
	public FileInputStream getReadStream(String folderPath)
	{
		return null;
	}

	/**
	 * Writes every contact in the parsed batch. It records the batch UUIDs in files, checks write
	 * permission, then builds operations per contact and queues them in chunks on the single
	 * writer thread. It returns Ok once every chunk is queued. Failures inside applyBatch are only
	 * logged and do not change the returned status.
	 */
	@Override
	public TransferableContentItemStatus writeContentItem(Context context,
			ArrayList<String> files) {
		// Batch text that does not parse is an error, not an empty batch.
		if (super.writeContentItem(context) != TransferableContentItemStatus.Ok) {
			return TransferableContentItemStatus.GeneralError;
		}
		// The UUIDs are collected before the permission check, so files is filled even when
		// MissingPermission is returned.
		JSONArrayHandler.getUUIDsFromArray(this.batch, files);

		if (!hasWritePermission(context)) {
			LogUtil.logWarnAlt("[ContactHandler] (writeContentItem) cannot write Contact due to lack of permission");
			return TransferableContentItemStatus.MissingPermission;
		}
		
		ArrayList<ContentProviderOperation> cpoArray = new ArrayList<>();
		int i = 0;
		// The do-while runs its body once even for an empty batch. getJSONObject(0) then throws,
		// the error is logged, and nothing is queued because cpoArray stays empty.
		do
		{
			try {
				// An item without details is logged and skipped, and the loop goes on with the
				// next one.
				addSingleContact(cpoArray, this.batch.getJSONObject(i).getJSONObject("details"));
			} catch (Exception e) {
				LogUtil.logError("[ContactHandler] (writeContentItem) failed to write Contact: "+ e);
			}
            // Flushes when more than 350 operations have built up, or after the last contact if
            // the list is not empty. The check runs only between contacts, so one contact's
            // operations never split across two lists and its back reference stays valid. Example:
            // at seven operations per contact the list reaches 357 after 51 contacts and is sent,
            // and the remainder goes out with the final contact.
            if ( (cpoArray.size() > 350) || (cpoArray.size() > 0) && (i >= (this.batch.length()-1)) )
			{
				// The task gets a copy because cpoArray is cleared and refilled here while the
				// task may still be waiting in the queue.
				final ArrayList<ContentProviderOperation> finalCPOArray = new ArrayList<>(cpoArray);
				// After clearing, the next contact's backRefID starts again at 0, which matches
				// its position in the new list.
				cpoArray.clear();

				writeContactThreadExecuter.submit(new Runnable(){
					public void run() {
						try {
							// All operations of one chunk go to the provider in a single
							// applyBatch call. An exception is logged and that chunk is dropped
							// with no retry.
							context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, finalCPOArray);
						} catch (Exception e) {
							LogUtil.logError("[ContactHandler] (writeContentItem) applyBatch failed to write Contact: "+ e);
						}
						finalCPOArray.clear();
					}
				});
			}
		} while(++i < this.batch.length());

		return TransferableContentItemStatus.Ok;
	}		

	/**
	 * Returns null rather than a status, because contacts do not arrive as socket chunks.
	 */
	@Override
	public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] data)
	{
		return null;
	}

	/**
	 * Returns null because contacts are never streamed to a socket.
	 */
	@Override
	public TransferableContentItemStatus writeStreamToSocket(FileInputStream fitb, long stream,
												int chunkSize, String fileName, ZMQ.Socket socket, TransferHandler.EventCallback teventHandler) {
		return null;
	}
	
	/**
	 * Returns null because no output stream was opened for contacts.
	 */
	@Override
	public TransferableContentItemStatus closeOutputStream(Context context, long id, String fileName) {
		return null;
	}
	
	/**
	 * checkSelfPermission exists only from API 23 (M). On earlier releases the permission is
	 * granted at install, so this returns true.
	 */
	@Override
	public boolean hasWritePermission(Context context)
	{
		boolean hasPermission = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Only WRITE_CONTACTS is checked. Read permission for the sending side is not checked
			// in this method.
			hasPermission = (context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
		}
		
        return hasPermission;
	}
}
