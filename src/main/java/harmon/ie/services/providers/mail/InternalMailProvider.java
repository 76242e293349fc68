/*
 * Builds the same mail intent as its parent but pins it to this app's own package, so only this
 * app's activities can handle the draft. Attachments become `file` URIs from `IOUtils.getFile`
 * rather than content-provider URIs.
 */
package harmon.ie.services.providers.mail;

import android.content.Intent;
import android.net.Uri;

import harmon.ie.HarmonieMain;
import harmon.ie.core.IOUtils;
import harmon.ie.services.logger.Logger;
import harmon.ie.services.mail.Mail;
import harmon.ie.services.providers.HarmonieServices;

import java.util.ArrayList;

public class InternalMailProvider extends HarmonieMailProvider {

    private static final Logger LOG = HarmonieServices.getLogger("native");

    @Override
    protected ArrayList<Uri> getAttachments(String[] paths) {
        ArrayList<Uri> uris = new ArrayList<>();

        for (int index = 0; index < paths.length; index++) {
            // Unlike the parent, this loop has no try/catch, so one failing path aborts
            // `createIntent` entirely.
            uris.add(Uri.fromFile(IOUtils.getFile(paths[index])));
        }

        return uris;
    }

    @Override
    protected Intent createIntent(Mail mail) {

        Intent intent = super.createIntent(mail);
        // Restricts the chooser to activities inside this package.
        intent.setPackage(HarmonieMain.getMainContext().getPackageName());

        LOG.info("Create email for opening by {0} package",
                new Object[]{HarmonieMain.getMainContext().getPackageName()});

        return intent;
    }

}
