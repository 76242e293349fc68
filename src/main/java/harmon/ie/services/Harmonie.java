/*
 * Static entry point through which the host application installs its service providers. Each
 * setter forwards one implementation to HarmonieServices, where the rest of the code looks it up.
 * Log access goes through the installed logger provider, and finish closes the main activity.
 */
package harmon.ie.services;

import android.app.Activity;

import harmon.ie.HarmonieMain;
import harmon.ie.services.documents.DocumentActionProvider;
import harmon.ie.services.mail.MailProvider;
import harmon.ie.services.network.NetworkProvider;
import harmon.ie.services.providers.HarmonieServices;
import harmon.ie.services.provisioning.ProvisioningProvider;

import java.io.File;

public class Harmonie {
    public static void setDocumentActionProvider(DocumentActionProvider provider) {
        HarmonieServices.setDocumentActionProvider(provider);
    }

    public static void setIOProvider(IOProvider provider) {
        HarmonieServices.setIOProvider(provider);
    }

    public static void setDBProvider(DBProvider provider) {
        HarmonieServices.setDbProvider(provider);
    }

    public static void setNetworkProvider(NetworkProvider provider) {
        HarmonieServices.setNetworkProvider(provider);
    }

    public static void setProvisioningProvider(ProvisioningProvider provider) {
        HarmonieServices.setProvisioningProvider(provider);
    }

    /**
     * Delegates to whatever logger provider HarmonieServices returns at call time.
     */
    public static File[] getLogFiles() {
        return HarmonieServices.getLoggerProvider().getLogFiles();
    }

    public static void closeLogs() {
        HarmonieServices.getLoggerProvider().closeLogs();
    }

    public static void setMailProvider(MailProvider provider) {
        HarmonieServices.setMailProvider(provider);
    }

	public static void finish() {
		// Ends the activity that HarmonieMain reports as the main context.
		Activity mc = HarmonieMain.getMainContext();
		mc.finish();		
	}
}
