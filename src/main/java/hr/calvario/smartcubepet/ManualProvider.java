/*
 * Serves one PDF asset through one fixed content URI so that other apps can open it read-only.
 * file is the shared entry point: it keeps a copy in the cache directory up to date. openFile and
 * ManualActivity both read that copy. query reports its display name and size for viewers, and the
 * write operations are rejected.
 */
package hr.calvario.smartcubepet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Serves the handbook from the assets to PDF viewers (read-only). */
public class ManualProvider extends ContentProvider {
    static final String AUTHORITY = "hr.calvario.smartcubepet.manual";
    static final String ASSET = "Pixelko_Handbook.pdf";
    /**
     * The only URI that openFile and query accept; MainActivity puts it into its VIEW intent.
     */
    static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + ASSET);

    /** Copies the asset to the cache; the copy is renewed when the APK is newer. */
    static synchronized File file(Context c) throws IOException {
        File out = new File(c.getCacheDir(), ASSET);
        File apk = new File(c.getApplicationInfo().sourceDir);
        // A non-empty copy is reused while it is at least as new as the installed APK file, so an
        // app update makes the copy be rebuilt.
        if (out.exists() && out.length() > 0 && out.lastModified() >= apk.lastModified())
            return out;
        // Data goes to a .part file first and is renamed into place only when complete.
        File tmp = new File(c.getCacheDir(), ASSET + ".part");  // so no reader sees a half-written file
        try (InputStream in = c.getAssets().open(ASSET);
             OutputStream os = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            // Copies in 64 KiB chunks until read reports end of stream.
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
        }
        // A failed rename is reported as an IOException, which openFile turns into
        // FileNotFoundException.
        if (!tmp.renameTo(out)) throw new IOException("can't write " + out);
        return out;
    }

    /**
     * Nothing to set up here; the cached copy is made lazily on first use.
     */
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/pdf"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact handbook URI with mode "r" is served; any other URI or a writable mode is
        // refused.
        if (!URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        try {
            return ParcelFileDescriptor.open(file(getContext()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String ord) {
        if (!URI.equals(uri)) return null;
        // A null projection gets the two standard openable columns, name and size.
        if (proj == null) proj = new String[] { android.provider.OpenableColumns.DISPLAY_NAME,
                android.provider.OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(proj);
        Object[] row = new Object[proj.length];
        // Columns other than name and size stay null in the single row.
        for (int i = 0; i < proj.length; i++) {
            if (android.provider.OpenableColumns.DISPLAY_NAME.equals(proj[i])) row[i] = ASSET;
            else if (android.provider.OpenableColumns.SIZE.equals(proj[i])) {
                // Asking for the size may make the cached copy; if that fails the size is reported
                // as null.
                try { row[i] = file(getContext()).length(); } catch (IOException e) { row[i] = null; }
            }
        }
        c.addRow(row);
        return c;
    }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
