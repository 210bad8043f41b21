/*
 * Tests for ManualProvider, which serves the handbook from the app cache, and for ManualActivity,
 * which opens it. setUp registers the provider under its authority, so every call goes through the
 * ContentResolver. The tests expect the PDF to be copied to "Pixelko_Handbook.pdf" in the cache,
 * with no ".part" file left behind. They also expect writes, deletes and other paths to be
 * refused.
 */
package hr.calvario.smartcubepet;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManualTest {
    Application app;
    ContentResolver cr;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ManualProvider.class, ManualProvider.AUTHORITY);
        cr = app.getContentResolver();
    }

    @Test public void providerServesTheHandbookReadOnly() throws Exception {
        // Reading 5 bytes must return the "%PDF-" header, which shows the served file is a PDF.
        try (ParcelFileDescriptor fd = cr.openFileDescriptor(ManualProvider.URI, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            byte[] head = new byte[5];
            assertEquals(5, in.read(head));
            assertEquals("%PDF-", new String(head, "US-ASCII"));
        }
        assertFalse(new File(app.getCacheDir(), "Pixelko_Handbook.pdf.part").exists());
        // Opening the file for writing, or asking for any other path, throws
        // FileNotFoundException.
        for (String[] bad : new String[][] { { ManualProvider.URI.toString(), "w" },
                { "content://" + ManualProvider.AUTHORITY + "/other.pdf", "r" } }) {
            try { cr.openFileDescriptor(Uri.parse(bad[0]), bad[1]); fail(bad[1]); }
            catch (FileNotFoundException expected) {}
        }
    }

    @Test public void queryTypeAndWrites() {
        // Returns a single row with the display name and a size equal to the cached file's length.
        try (Cursor c = cr.query(ManualProvider.URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Pixelko_Handbook.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(app.getCacheDir(), "Pixelko_Handbook.pdf").length(),
                    c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals(1, c.getCount());
        }
        // A column the provider does not know comes back null rather than failing.
        try (Cursor c = cr.query(ManualProvider.URI, new String[] { "_data" }, null, null, null)) {
            c.moveToFirst();
            assertTrue(c.isNull(0));
        }
        // Any other path gives a null cursor, and delete is unsupported.
        assertNull(cr.query(Uri.parse("content://" + ManualProvider.AUTHORITY + "/x"), null, null, null, null));
        assertEquals("application/pdf", cr.getType(ManualProvider.URI));
        try { cr.delete(ManualProvider.URI, null, null); fail(); }
        catch (UnsupportedOperationException expected) {}
    }

    /** Robolectric has no PdfRenderer (its constructor fails inside the host), so no page renders here. */
    @Test public void activityOpensTheCachedHandbook() {
        ActivityController<ManualActivity> c = Robolectric.buildActivity(ManualActivity.class);
        try { c.setup(); } catch (LinkageError hostHasNoPdfRenderer) {}
        // The title is set and the cached copy is not empty, even though setup failed.
        assertEquals("User manual", c.get().getTitle().toString());
        assertTrue(new File(app.getCacheDir(), "Pixelko_Handbook.pdf").length() > 0);
    }

    @Test public void activityFinishesWhenTheHandbookCantOpen() throws Exception {
        File cache = new File(app.getCacheDir(), "Pixelko_Handbook.pdf");
        app.getCacheDir().mkdirs();
        cache.mkdir();   // a folder in its place: the copy can't be renamed there
        ManualActivity a = Robolectric.buildActivity(ManualActivity.class).setup().get();
        // When the copy cannot be put in place, the activity finishes and shows a toast.
        assertTrue(a.isFinishing());
        assertEquals("Can't open the manual", ShadowToast.getTextOfLatestToast());
    }
}
