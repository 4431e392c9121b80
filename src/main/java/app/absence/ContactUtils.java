/*
 * Reads, searches, creates, updates and deletes entries in the Android Contacts provider. Reads
 * query ContactsContract.Data by mimetype for one CONTACT_ID and keep only the first row of each
 * kind. Writes are batches applied with applyBatch under ContactsContract.AUTHORITY. insertContact
 * first looks for a match through findContactIdByName. Otherwise it inserts a raw contact with its
 * name, phone, email and street rows in one batch, then maps the new raw contact id to its
 * aggregate contact id through findContactId.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

public abstract
class ContactUtils
{
	/**
	 * Deletes every raw contact whose CONTACT_ID equals contactId, as one batch. Any failure is printed
	 * and swallowed, so the caller cannot tell whether rows were removed.
	 */
	public static
	void deleteRawContact(Activity owner, int contactId)
	{
		ArrayList<ContentProviderOperation> ops
			= new ArrayList<ContentProviderOperation>();

		// delete contact
		String where = ContactsContract.RawContacts.CONTACT_ID + "=?";
		// The id is bound as a string selection argument that fills the ? in where.
		String[] params = new String[] {"" + contactId};
		ops.add(ContentProviderOperation
			.newDelete(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection(where, params)
				.build());

		try {
			ContentResolver resolver = owner.getContentResolver();
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns ContentValues with the keys fn, nm, tn, em and ad. Any field not found stays the
	 * empty string, so the result always has all five keys.
	 */
	public static
	ContentValues getContactValues(Activity act, int contactId)
	{
		ArrayList<ContentProviderOperation> ops 
			= new ArrayList<ContentProviderOperation>();
		String name = "", firstName = "", surname = "", phone = "", email = "", addr = "";
		String[] parts;

		StringBuilder nums = new StringBuilder();
		nums.append("").append(contactId);

		ContentValues cv = new ContentValues();
		
		ContentResolver resolver = act.getContentResolver();

		// first and last name
		Cursor cur = resolver.query(ContactsContract.Data.CONTENT_URI, 
			new String[]{ 
				ContactsContract.Data._ID,
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
			}, 
			ContactsContract.Data.CONTACT_ID + "=? AND " 
			  + ContactsContract.Data.MIMETYPE + "='"
			  + ContactsContract.CommonDataKinds.StructuredName
					.CONTENT_ITEM_TYPE +"'", 
			new String[]{String.valueOf(contactId)}, null);

		// Only the first StructuredName row is read and any further name rows are ignored; the
		// phone, email and street queries below work the same way.
		if (cur != null && cur.moveToNext())
		{
			name = cur.getString(cur.getColumnIndex(
				ContactsContract.CommonDataKinds.StructuredName
					.DISPLAY_NAME
				));
		}
		if (cur != null) cur.close();

		// phone number
		cur = act.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
			new String[]{
				ContactsContract.Data._ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER
			},
			ContactsContract.Data.CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "='"
			  	+ ContactsContract.CommonDataKinds.Phone
					.CONTENT_ITEM_TYPE +"'", 
			new String[]{String.valueOf(contactId)}, null);

		if (cur != null && cur.moveToNext())
		{
			phone = cur.getString(cur.getColumnIndex(
				ContactsContract.CommonDataKinds.Phone.NUMBER
				));
		}
		if (cur != null) cur.close();

		// email
		cur = act.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
			new String[]{
				ContactsContract.Data._ID,
				ContactsContract.CommonDataKinds.Email.ADDRESS
			},
			ContactsContract.Data.CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "='"
			  	+ ContactsContract.CommonDataKinds.Email
					.CONTENT_ITEM_TYPE + "'", 
			new String[]{String.valueOf(contactId)}, null);

		if (cur != null && cur.moveToNext())
		{
			email = cur.getString(cur.getColumnIndex(
				ContactsContract.CommonDataKinds.Email.ADDRESS
				));
		}
		if (cur != null) cur.close();

		// addr
		cur = act.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
			new String[]{
				ContactsContract.Data._ID,
				ContactsContract.CommonDataKinds.StructuredPostal
					.STREET
			},
			ContactsContract.Data.CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "='"
			  	+ ContactsContract.CommonDataKinds.StructuredPostal
					.CONTENT_ITEM_TYPE + "'", 
			new String[]{String.valueOf(contactId)}, null);

		if (cur != null && cur.moveToNext())
		{
			addr = cur.getString(cur.getColumnIndex(
				ContactsContract.CommonDataKinds.StructuredPostal
					.STREET
				));
		}
		if (cur != null) cur.close();

		// Splits the display name on single spaces or tabs. The first token becomes the first
		// name, and the rest, rejoined with one space, become the surname. Example: "X Y Z" gives
		// fn "X" and nm "Y Z". An empty name yields one empty token, so both stay empty.
		parts = name.split("[ \t]");
		for (int i = 0; i < parts.length; i++)
		{
			if (i == 0) firstName = parts[i];
			else
			{
				if (surname.length() > 0)
					surname += " ";
				surname += parts[i];
			}
		}
		cv.put("fn", firstName);
		cv.put("nm", surname);
		cv.put("tn", phone);
		cv.put("em", email);
		cv.put("ad", addr);
		if (cur != null) cur.close();
		
		return cv;
	}

	/**
	 * Lists every device contact whose id is not among ItemRepository's stored contact ids, as
	 * "name cxn:id" strings sorted alphabetically, with the id after "cxn:". Any exception ends
	 * the scan, and the entries collected so far are returned.
	 */
	public static
	String[] getContactNamesExcluding(Activity owner, DatabaseHelper dbHelper)
	{
		ArrayList<String> names = new ArrayList<String>();
		int[] excludedIds = ItemRepository.getContactIds(owner, dbHelper);

		try
		{
			Cursor cur = owner.getContentResolver().query(
							ContactsContract.Contacts.CONTENT_URI, null, 
							null, null, null);

			if(cur != null && cur.getCount() > 0) 
				while(cur.moveToNext())
				{
					String  name = cur.getString(cur.getColumnIndex(
						ContactsContract.Contacts.DISPLAY_NAME));
					String  contactId = cur.getString(cur.getColumnIndex(
						ContactsContract.Contacts._ID));

					boolean skip = false;
					// Linear scan of the excluded ids for each contact, so the cost grows with
					// both counts.
					for (int i = 0; i < excludedIds.length; i++)
					{
						if (Integer.parseInt(contactId) == excludedIds[i])
						{
							skip = true;
							break;
						}
					}
					if (skip) continue;
					
					names.add(name + " cxn:" + contactId);
				}
			if (cur != null) cur.close();
		} 
		catch (Exception e) {}

		String[] ret = new String[names.size()];
		for (int i = 0; i < names.size(); i++)
			ret[i] = names.get(i);

		Arrays.sort(ret);
		return ret;
	}

	/**
	 * Returns the CONTACT_ID of the Data row whose RAW_CONTACT_ID equals rawContactId, or -1 if no such row
	 * exists or the query returns null.
	 */
	private static
	int findContactId(Activity owner, int rawContactId)
	{
		int contactId = -1;
		// Walks every Data row in the provider, not a filtered query, and stops at the first row
		// whose RAW_CONTACT_ID matches and whose CONTACT_ID is present.
		Cursor cursor = owner.managedQuery(
			ContactsContract.Data.CONTENT_URI, 
			null, null, null, null);

		if (cursor == null) return -1;

		for (int i = 0; i < cursor.getCount(); i++)
		{
			if (cursor.moveToNext())
			{
				String rowContactId = cursor.getString(
					cursor.getColumnIndex(
					ContactsContract.Data.CONTACT_ID));
				int rowRawContactId = cursor.getInt(
					cursor.getColumnIndex(
					ContactsContract.Data.RAW_CONTACT_ID));
			
				if (rowContactId != null && rowRawContactId == rawContactId)
				{
					contactId = cursor.getInt(
						cursor.getColumnIndex(
						ContactsContract.Data.CONTACT_ID));
					break;
				}
			}
		}
		cursor.close();
		return contactId;
	}

	/**
	 * Returns the aggregate contact id of a matching existing contact or of the newly inserted
	 * one, or -1 when the batch fails.
	 */
	public static
	int insertContact(Activity owner, String fn, 
						String lastName, String tel, 
						String mail, String addr)
	{
		// returns contact id
		int contactId = -1;

		// If a contact with the same display name and a compatible phone exists, its id is
		// returned and nothing is written.
		int existingId = findContactIdByName(fn, lastName, tel, owner);
		if (existingId != -1) return existingId;

		ArrayList<ContentProviderOperation> ops 
			= new ArrayList<ContentProviderOperation>();
		// Index of the raw contact insert within ops, which is 0. Each data row below
		// back-references it, so the provider fills in the new raw contact id when the batch runs.
		int rawContactInsertIndex = ops.size();

		// A null account type and name create a local raw contact; aggregation is disabled so it
		// is not merged with other contacts.
		ops.add(ContentProviderOperation.newInsert(
						ContactsContract.RawContacts.CONTENT_URI)
			.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
			.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
			.withValue(ContactsContract.RawContacts.AGGREGATION_MODE
				, ContactsContract.RawContacts
					.AGGREGATION_MODE_DISABLED)
			.build());

		// name
		ops.add(ContentProviderOperation.newInsert(
					ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(
				ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
			.withValue(ContactsContract.Data.MIMETYPE, ContactsContract
				.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds
				.StructuredName.DISPLAY_NAME, fn + " " + lastName)
			.build());

		// tel
		ops.add(ContentProviderOperation.newInsert(
					ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(
				ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
			.withValue(ContactsContract.Data.MIMETYPE, ContactsContract
				.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract
				.CommonDataKinds.Phone.NUMBER, tel)
			.withValue(ContactsContract
				.CommonDataKinds.Phone.TYPE, ContactsContract
					.CommonDataKinds.Phone.TYPE_MOBILE)
			.build());

		// email
		ops.add(ContentProviderOperation.newInsert(
					ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(
				ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
			.withValue(ContactsContract.Data.MIMETYPE, ContactsContract
				.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract
				.CommonDataKinds.Email.ADDRESS, mail)
			.build());

		// addr
		ops.add(ContentProviderOperation.newInsert(
					ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(
				ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
			.withValue(ContactsContract.Data.MIMETYPE, ContactsContract
				.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract
				.CommonDataKinds.StructuredPostal.STREET, addr)
			.build());

		try
		{
		    ContentResolver resolver = owner.getContentResolver();
		    ContentProviderResult[] res = 
		    	resolver.applyBatch(ContactsContract.AUTHORITY, ops);
			// The first result belongs to the raw contact insert, and its URI ends with the new
			// raw contact id; for example, a path ending in /57 yields 57. Any exception,
			// including a non-numeric tail, leaves contactId at -1.
			Uri u = res[0].uri;
			String uriText = u.toString();
			int slashIndex = uriText.lastIndexOf("/");
			int ll = uriText.length();
			String idText = uriText.subSequence(slashIndex+1, ll).toString();
			contactId = Integer.parseInt(idText);
		}
		catch (Exception e) { }

		// Converts the raw contact id to the aggregate CONTACT_ID that the reading methods expect;
		// the result is -1 if no Data row links them.
		if (contactId > 0) contactId = findContactId(owner, contactId);
		return contactId;
	}

	/**
	 * Scans all phone rows in display-name order and returns the CONTACT_ID of the first row where
	 * both checks pass; otherwise it returns -1. The display name must equal the trimmed first and
	 * last names joined by one space, compared case-sensitively. firstName and lastName must not be null.
	 */
	public static
	int findContactIdByName(String firstName, String lastName, 
							String tel, Context owner)
	{
		String [] projection = new String [] {
    	    ContactsContract.Contacts._ID,
    	    ContactsContract.Data.CONTACT_ID,
    	    ContactsContract.Contacts.DISPLAY_NAME,
    	    ContactsContract.CommonDataKinds.Phone.NUMBER
    	};

		Cursor people = owner.getContentResolver().query(
    	    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
    	    projection, 
    	    null, 
    	    null, 
    	    ContactsContract.Contacts.DISPLAY_NAME);
		
		// Built from the trimmed parts and compared exactly; for example, " A " and "B " become "A
		// B".
		String displayName = firstName.trim() + " " + lastName.trim();
		int contactId = -1;
    	if (people != null && people.moveToFirst())
    	{
    	    do
    	    {
    	        if (people.getString(
    	        	people.getColumnIndex(
    	        	ContactsContract.Contacts.DISPLAY_NAME)) == null) 
    	        		continue;

    	        int matches = 0;

    	        boolean telMatches = false;
    	        // An empty requested number, or a row with no number, counts as a phone match, so
    	        // in those cases the name alone decides.
    	        if (tel == null || tel.isEmpty()) telMatches = true;
    	        else if (people.getString(people.getColumnIndex
    	        		(ContactsContract.CommonDataKinds.Phone.NUMBER)) == null)
    	        {
    	        	telMatches = true;
    	        }
    	        else
    	        {
    	        	// Numbers are compared by the platform's caller-ID min-match keys, which keep
    	        	// only trailing digits, so formatting and prefixes do not matter.
    	        	String s1 = PhoneNumberUtils.toCallerIDMinMatch(tel);
    	        	String s2 = PhoneNumberUtils.toCallerIDMinMatch(
    	        			people.getString(people.getColumnIndex
    	        			(ContactsContract.CommonDataKinds.Phone.NUMBER)));
    	        	if (s1.equals(s2)) telMatches = true;
    	        }
    	        if (telMatches) ++matches;

    	        if (people.getString(
    	        	people.getColumnIndex(
    	        	ContactsContract.Contacts.DISPLAY_NAME)).equals(displayName))
    	        		++matches;

    	        // Both the phone test and the exact name test must pass; the first such row in
    	        // display-name order wins.
    	        if (matches == 2)
    	        {
    	            contactId = people.getInt(
    	            	people.getColumnIndex(
    	            	ContactsContract.Data.CONTACT_ID));
    	            break;
    	        }
    	    } while (people.moveToNext());
    	}
    	if (people != null) people.close();
    	return contactId;
	}

	/**
	 * Overwrites the name, phone, email and street rows of contactId in one batch. Each update
	 * touches only rows that already exist, so a contact with no email row gains none. Phone,
	 * email and postal TYPE are set to TYPE_CUSTOM. A failed batch is printed and otherwise
	 * ignored.
	 */
	public static
	void updateContact(Activity act, int contactId,
						String fn, String lastName, String tel, 
						String mail, String addr)
	{
		String name;
		ArrayList<ContentProviderOperation> ops 
			= new ArrayList<ContentProviderOperation>();

		// first and last name
		String where = ContactsContract.Data.CONTACT_ID + "=? AND " 
			+ ContactsContract.Data.MIMETYPE + " = ?";
			String[] nameParams = new String[] {
				"" + contactId,
				ContactsContract.CommonDataKinds.StructuredName
					.CONTENT_ITEM_TYPE};
				// The display name is fn and lastName joined by one space, without trimming.
				name = fn + " " + lastName;
		
		ops.add(ContentProviderOperation
			.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, nameParams)
				.withValue(ContactsContract.CommonDataKinds
					.StructuredName.DISPLAY_NAME, name)
				.build());
	
		// phone
		where = ContactsContract.Data.CONTACT_ID + "=? AND " 
			+ ContactsContract.Data.MIMETYPE + " = ?";
			String[] telParams = new String[] {
				"" + contactId,
				ContactsContract.CommonDataKinds.Phone
					.CONTENT_ITEM_TYPE};
		
		ops.add(ContentProviderOperation
			.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, telParams)
				.withValue(ContactsContract.CommonDataKinds
					.Phone.NUMBER, tel)
				.withValue(ContactsContract.CommonDataKinds
					.Phone.TYPE, ContactsContract
						.CommonDataKinds.Phone.TYPE_CUSTOM)
				.build());

		// email
		where = ContactsContract.Data.CONTACT_ID + "=? AND " 
			+ ContactsContract.Data.MIMETYPE + " = ?";
			String[] emailParams = new String[] {
				"" + contactId,
				ContactsContract.CommonDataKinds.Email
					.CONTENT_ITEM_TYPE};
		
		ops.add(ContentProviderOperation
			.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, emailParams)
				.withValue(ContactsContract.CommonDataKinds
					.Email.ADDRESS, mail)
				.withValue(ContactsContract.CommonDataKinds
					.Email.TYPE, ContactsContract
						.CommonDataKinds.Email.TYPE_CUSTOM)
				.build());

		// address
		where = ContactsContract.Data.CONTACT_ID + "=? AND " 
			+ ContactsContract.Data.MIMETYPE + " = ?";
			String[] postalParams = new String[] {
				"" + contactId,
				ContactsContract.CommonDataKinds.StructuredPostal
					.CONTENT_ITEM_TYPE};
		
		ops.add(ContentProviderOperation
			.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, postalParams)
				.withValue(ContactsContract.CommonDataKinds
					.StructuredPostal.STREET, addr)
				.withValue(ContactsContract.CommonDataKinds
					.StructuredPostal.TYPE, ContactsContract
						.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
				.build());

			try {
				ContentResolver resolver = act.getContentResolver();
				resolver.applyBatch(ContactsContract.AUTHORITY, ops);
				}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			findContactId(act, contactId);
		}
}
