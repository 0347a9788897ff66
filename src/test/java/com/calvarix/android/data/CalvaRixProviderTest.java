/*
 * Checks the content provider through the application's ContentResolver. Rows inserted into the
 * spots and users tables are read back by URI and by selection, and a path the provider does not
 * match is refused for both query and insert.
 */
package com.calvarix.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider as the app reaches it: through the ContentResolver and the manifest's authority. */
@RunWith(RobolectricTestRunner.class)
public class CalvaRixProviderTest {

    /**
     * Robolectric registers the provider from the manifest, so calls made through this resolver
     * reach it by its authority.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void spotAndUserRowsAreStoredAndReadBack() {
        Uri spots = Uri.parse("content://" + CalvaRixProvider.getAuthority() + "/spots");
        ContentValues spot = new ContentValues();
        spot.put("_id", 412);
        spot.put("name", "Harbour Point");
        spot.put("wind_speed_average", 14.5);
        Uri inserted = resolver.insert(spots, spot);
        // The returned URI ends with the row id, and the supplied _id of 412 is kept rather than
        // replaced by a generated one.
        assertEquals(412, Long.parseLong(inserted.getLastPathSegment()));

        // The single-spot path selects row 412 by id. The projection's order sets the column
        // indexes 0 and 1 read below.
        Uri one = Uri.parse("content://" + CalvaRixProvider.getAuthority() + "/spot/412");
        try (Cursor c = resolver.query(one, new String[]{"name", "wind_speed_average"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Harbour Point", c.getString(0));
            assertEquals(14.5, c.getDouble(1), 0.001);
        }

        ContentValues user = new ContentValues();
        user.put(User.Users.USERNAME, "kai");
        user.put(User.Users.MEMBER_LEVEL_NAME, "pro");
        resolver.insert(User.Users.CONTENT_URI, user);
        // The username filter uses a ? placeholder bound to its argument, and exactly one row must
        // match.
        try (Cursor c = resolver.query(User.Users.CONTENT_URI, null, User.Users.USERNAME + " = ?", new String[]{"kai"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("pro", c.getString(c.getColumnIndexOrThrow(User.Users.MEMBER_LEVEL_NAME)));
        }
    }

    @Test
    public void unknownUriIsRefused() {
        Uri unknown = Uri.parse("content://" + CalvaRixProvider.getAuthority() + "/stations");
        // The IllegalArgumentException comes out of the resolver call, for both query and insert,
        // when the path is unmatched.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, new ContentValues()));
    }
}
