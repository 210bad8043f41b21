/*
 * Shows the bundled handbook page by page in a scrolling list, without an external viewer.
 * onCreate opens the cached copy from ManualProvider.file with PdfRenderer and, if that fails,
 * closes with a toast. The adapter renders each page on demand into a bitmap as wide as the list.
 * onDestroy closes the renderer first and its descriptor second.
 */
package hr.calvario.smartcubepet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

/** Shows the handbook with the system PdfRenderer. */
public class ManualActivity extends Activity {
    private PdfRenderer pdf;
    private ParcelFileDescriptor fd;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setTitle("User manual");
        try {
            fd = ParcelFileDescriptor.open(ManualProvider.file(this),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            pdf = new PdfRenderer(fd);
        } catch (Exception e) {
            Log.w("Pixelko", "manual", e);
            Toast.makeText(this, "Can't open the manual", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ListView lv = new ListView(this);
        lv.setBackgroundColor(Color.rgb(40, 42, 50));
        lv.setDivider(null);
        lv.setAdapter(new BaseAdapter() {
            // One list row per PDF page.
            @Override public int getCount() { return pdf.getPageCount(); }
            @Override public Object getItem(int i) { return i; }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View cv, ViewGroup p) {
                // A recycled ImageView is reused, but its page is always rendered again from
                // scratch.
                ImageView iv = cv instanceof ImageView ? (ImageView) cv
                        : new ImageView(ManualActivity.this);
                // Before layout the parent width can be 0; the minimum of 1 keeps createBitmap
                // from getting a zero width.
                int w = Math.max(1, p.getWidth());
                Bitmap b;
                // PdfRenderer allows only one open page at a time, so page rendering is serialized
                // on the renderer object.
                synchronized (pdf) {  // only one renderer page at a time open
                    try (PdfRenderer.Page pg = pdf.openPage(i)) {
                        // Keeps the page's aspect ratio, with the product computed in long: width
                        // 1080 and a 612 x 792 page give 1080 * 792 / 612 = 1397 pixels of height.
                        b = Bitmap.createBitmap(w, (int) ((long) w * pg.getHeight() / pg.getWidth()),
                                Bitmap.Config.ARGB_8888);
                        // The white fill gives pages a white background rather than the dark list
                        // colour behind them.
                        b.eraseColor(Color.WHITE);
                        pg.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
                iv.setImageBitmap(b);
                iv.setAdjustViewBounds(true);
                iv.setPadding(0, 0, 0, 12);
                // Full width, height taken from the bitmap.
                iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return iv;
            }
        });
        setContentView(lv);
    }

    @Override protected void onDestroy() {
        try {
            // The renderer is closed before the file descriptor it reads from.
            if (pdf != null) pdf.close();
            if (fd != null) fd.close();
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
