/*
 * A fixed site configuration built from one URL: the URL doubles as display name, the action is
 * update, authentication is SSO, there is no OneDrive host, Office Online is off and the setting
 * is not forced.
 */
package harmon.ie.services.provisioning;

public class DefaultSiteConfiguration
        implements SiteConfiguration {

    String _url;

    public DefaultSiteConfiguration(String url) {
        _url = url;
    }

    public String url() {
        return _url;
    }

    public String displayName() {
        return _url;
    }

    public Action action() {
        return Action.update;
    }

    public AuthenticationMode authenticationMode() {
        return AuthenticationMode.sso;
    }

    public String oneDriveHost() {
        return null;
    }

    public boolean useOfficeOnline() {
        return false;
    }

    public boolean force() {
        return false;
    }
}
