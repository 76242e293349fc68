/*
 * Sends mail through an external app: `createIntent` turns a `Mail` into a send-multiple intent,
 * and `openDraft` launches it through a chooser for a result. `send` stores the listener in a
 * `ContextManager`, and the integer it returns becomes the request code. `onActivityResult` then
 * uses that code to find the listener and tell it the outcome. `getAttachments` and `createIntent`
 * are protected hooks that a subclass can override to change how attachments and the intent are
 * built.
 */
package harmon.ie.services.providers.mail;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import harmon.ie.HarmonieContentProvider;
import harmon.ie.HarmonieMain;
import harmon.ie.core.ContextManager;
import harmon.ie.services.logger.Logger;
import harmon.ie.services.mail.Mail;
import harmon.ie.services.mail.MailListener;
import harmon.ie.services.mail.MailProvider;
import harmon.ie.services.providers.HarmonieServices;

import java.util.ArrayList;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class HarmonieMailProvider extends CordovaPlugin
        implements MailProvider {

    private static Logger LOG = HarmonieServices.getLogger("native");

    /**
     * Holds pending listeners keyed by request code; an entry stays until `onActivityResult` pops
     * it.
     */
    private ContextManager contexts = new ContextManager();

    @Override
    public void send(Mail email, MailListener listener) {
        openDraft(createIntent(email), contexts.push(listener));
    }

    private void openDraft(final Intent draft, final int requestId) {
        final CordovaInterface cordova = HarmonieMain.getCordovaInterface();
        // Launches the chooser from the Cordova thread pool, so `send` returns before the activity
        // starts.
        cordova.getThreadPool()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        cordova.startActivityForResult(HarmonieMailProvider.this,
                                Intent.createChooser(draft, "Send mail"),
                                requestId);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        MailListener listener = (MailListener) contexts.pop(requestCode);
        // A listener found by its code is reported as sent whatever `resultCode` says, so a
        // cancelled draft also counts as success.
        if (listener != null)
            listener.sendFinished(true);
        else {
            // No listener for this request code: complete the oldest pending one as failed
            listener = (MailListener) contexts.popFirst();
            if (listener != null)
                listener.sendFinished(false);
        }
    }

    protected ArrayList<Uri> getAttachments(String[] paths) {
        ArrayList<Uri> uris = new ArrayList<>();

        // A path that fails to resolve is logged and skipped, so the mail still opens with the
        // remaining attachments; an empty array gives an empty list.
        for (int index = 0; index < paths.length; index++) {
            try {
                uris.add(HarmonieContentProvider.getContentUri(paths[index]));
            } catch (Exception ex) {
                LOG.error("Failed to add an attachment: " + paths[index], ex);
            }
        }

        return uris;
    }

    protected Intent createIntent(Mail mail) {

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = getAttachments(mail.attachments());

        // Lets the receiving app read the attachment content URIs placed in `EXTRA_STREAM`.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml (mail.htmlBody()).toString());

        // Recipients are added only when present, so the draft can open with no addressee.
        if (mail.recipients() != null)
            intent.putExtra(Intent.EXTRA_EMAIL, mail.recipients());
        intent.putExtra(Intent.EXTRA_SUBJECT, mail.subject());
        intent.setType("text/html");

        return intent;
    }

}
