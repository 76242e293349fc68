/*
 * Supplies the site configurations that provisioning applies.
 */
package harmon.ie.services.provisioning;

public interface ProvisioningProvider {

    SiteConfiguration[] sitesConfiguration();
}
