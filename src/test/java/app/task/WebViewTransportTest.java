package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.display.Display;
import com.dortatix.framework.services.display.IPC;
import com.dortatix.testing.ProgramHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** AndroidWebViewBridge, called as the page's JS calls it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTransportTest {

    @After
    public void tearDown() {
        ProgramHost.reset();
    }

    private static ProgramHost start() {
        return ProgramHost.launch(new Intent(Intent.ACTION_MAIN)).showApp();
    }

    @Test
    public void serviceCallRepliesThroughPageCallbackOnce() throws Exception {
        ProgramHost host = start();

        JSONObject reply = host.call("host", 2, "{}", null);

        assertEquals("done", reply.getString("role"));
        assertTrue(reply.getJSONObject("data").has("language"));
        assertNull(host.bridge().fetchResponse(host.lastResponseId));
    }

    @Test
    public void unknownServiceRepliesNotSupported() throws Exception {
        ProgramHost host = start();

        JSONObject reply = host.call("nosuch", 1, "{}", null);

        assertEquals("error", reply.getString("role"));
        assertEquals("notSupported", reply.getString("data"));
    }

    @Test
    public void notifyCallStopsARunningCall() throws Exception {
        ProgramHost host = start();
        String context = host.startCall("display", IPC.request.LISTEN_TO_APP_ACTIVITY, "{}");
        Display display = (Display) ServiceManager.getService("display");
        ProgramHost.waitUntil(() -> !display.mPromiseContextMap.isEmpty());

        host.app.pause();
        JSONObject event = host.nextReply(context, ProgramHost.TIMEOUT_MS);
        assertEquals("event", event.getString("role"));
        assertEquals("appMinimized", event.getString("name"));

        host.js(() -> host.bridge().notifyCall(context, "{\"name\":\"stop\"}"));
        assertEquals("done", host.nextReply(context, ProgramHost.TIMEOUT_MS).getString("role"));
        host.app.resume();
        assertNull(host.nextReply(context, 500));
    }

    /** The WebView renderer's part, which Robolectric lacks: a print adapter writing a one-page PDF. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setPageCount(1).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
                    try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                        out.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
                    } catch (Exception e) {
                        callback.onWriteFailed(e.toString());
                        return;
                    }
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
            };
        }
    }

    @Test
    @Config(shadows = PrintingWebView.class)
    public void windowPrintSavesPdfAndOffersToOpenIt() throws Exception {
        ProgramHost host = start();
        long uid = 1700000000000L;

        host.js(() -> host.bridge().downloadPDFFromHTML(uid, "{\"title\":\"Report saved\",\"open\":\"Open\"}"));
        ProgramHost.waitUntil(() -> host.bridge().isDownloadPDFFromHTMLResolved(uid) != 0);

        assertEquals(1, host.bridge().isDownloadPDFFromHTMLResolved(uid));
        File pdf = new File(host.app.get().getFilesDir(), "pdf/page-" + uid + ".pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Report saved", shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProgramHost.idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.dortatix.fileprovider/pdf/page-" + uid + ".pdf", view.getDataString());
    }
}
