/*
 * Describes one provisioned site: its URL and label, whether to update or delete it, how to
 * authenticate, a OneDrive host that may be null, Office Online use and a force flag.
 */
package harmon.ie.services.provisioning;

public interface SiteConfiguration {

    enum Action {
        update,
        delete
    }

    enum AuthenticationMode {
        auto,
        sso
    }

    Action action();

    String url();

    String displayName();

    AuthenticationMode authenticationMode();

    String oneDriveHost();

    boolean useOfficeOnline();

    boolean force();
}
