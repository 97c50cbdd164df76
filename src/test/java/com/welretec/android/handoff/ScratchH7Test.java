package com.welretec.android.handoff;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ScratchH7Test {
    @Test public void probe() throws Exception {
        String p = Handoff.photo(RuntimeEnvironment.getApplication(), "x.jpg", java.awt.Color.RED);
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(p, o);
        System.out.println("PROBE mime=" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg") + "/" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpeg") + " out=" + o.outMimeType + " " + o.outWidth);
        System.out.println("PROBE ext=" + android.os.Environment.getExternalStorageDirectory());
    }
}
