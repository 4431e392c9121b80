/*
 * Registers PhoneContactsFake under the contacts authority and checks the ids
 * ContactUtils.insertContact returns. The provider gives each contact its raw contact id plus 100,
 * so three new contacts get 101, 102 and 103. Inserting a name and phone that already exist
 * returns the existing contact's id.
 */
package app.absence;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactUtilsTest {

    /** The new contact is found behind more data rows than a data row has columns. */
    @Test
    public void aNewContactAfterOthersGetsItsOwnId() {
        // The provider is registered before the activity is built, so every contacts call in the
        // test reaches it.
        Robolectric.setupContentProvider(PhoneContactsFake.class, ContactsContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(101, ContactUtils.insertContact(activity, "Ann", "Lee", "5550101", "ann@example.com", "Elm 1"));
        assertEquals(102, ContactUtils.insertContact(activity, "Bob", "Ray", "5550102", "bob@example.com", "Elm 2"));
        assertEquals(103, ContactUtils.insertContact(activity, "Cid", "Moe", "5550103", "cid@example.com", "Elm 3"));
        // the same name and phone again is the existing contact
        assertEquals(102, ContactUtils.insertContact(activity, "Bob", "Ray", "5550102", "", ""));
    }
}
