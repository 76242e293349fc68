/*
 * Holds one process-wide provider for each service behind static getters and setters. IO,
 * database, network, logger and mail providers get a default implementation on the first get when
 * none has been set. Most of these defaults log their creation through the logger provider, which
 * is itself created lazily. Document action and provisioning providers have no default and stay
 * null until they are set. A setter replaces the provider for all later callers, and setting null
 * on a lazily defaulted service makes the next get build the default again.
 */
package harmon.ie.services.providers;

import harmon.ie.HarmonieMain;
import harmon.ie.services.DBProvider;
import harmon.ie.services.IOProvider;
import harmon.ie.services.documents.DocumentActionProvider;
import harmon.ie.services.logger.Logger;
import harmon.ie.services.logger.LoggerProvider;
import harmon.ie.services.mail.MailProvider;
import harmon.ie.services.network.NetworkProvider;
import harmon.ie.services.providers.logger.HarmonieLoggerProvider;
import harmon.ie.services.providers.mail.HarmonieMailProvider;
import harmon.ie.services.providers.mail.InternalMailProvider;
import harmon.ie.services.provisioning.ProvisioningProvider;

public class HarmonieServices {
	private static IOProvider _ioProvider;
	private static DBProvider _dbProvider;
	private static NetworkProvider _networkProvider;
	private static ProvisioningProvider _provisioningProvider;
	private static LoggerProvider _loggerProvider;
	private static DocumentActionProvider _documentActionProvider;
	private static MailProvider _mailProvider;


	public static DocumentActionProvider getDocumentActionProvider() {
		// Returns null until setDocumentActionProvider has been called.
		return _documentActionProvider;
	}

	public static void setDocumentActionProvider(
			DocumentActionProvider documentActionProvider) {
		_documentActionProvider = documentActionProvider;
	}

	public static IOProvider getIOProvider() {
		if(_ioProvider == null) {
			_ioProvider = new HarmonieIOProvider();
		}
		
		return _ioProvider;
	}
	
	public static void setIOProvider(IOProvider _ioProvider) {
		HarmonieServices._ioProvider = _ioProvider;
	}
	
	public static DBProvider getDbProvider() {
		if(_dbProvider == null) {
			_dbProvider = new HarmonieDBProvider();
			// Logging here also creates the default logger provider if none has been set.
			getLogger("native").info("Set default db provider.");
		}
		
		return _dbProvider;
	}
	
	public static void setDbProvider(DBProvider dbProvider) {
		_dbProvider = dbProvider;
		
		// Passing null throws NullPointerException here, after the field has already been set to
		// null.
		getLogger("native").info("Set DBProvider {0}", new Object[]{dbProvider.getClass().getName()});
	}
	
	/**
	 * @param networkProvider the _networkProvider to set
	 */
	public static void setNetworkProvider(NetworkProvider networkProvider) {
		_networkProvider = networkProvider;
	}

	/**
	 * @return the _networkProvider
	 */
	public static NetworkProvider getNetworkProvider() {
	    if(_networkProvider == null) {
	    	_networkProvider = new HarmonieNetworkProvider();
			getLogger("native").info("Set default network provider");
	    }

		return _networkProvider;
	}

	public static ProvisioningProvider getProvisioningProvider() {
		return _provisioningProvider;
	}

	public static void setProvisioningProvider(
			ProvisioningProvider _provisioningProvider) {
		HarmonieServices._provisioningProvider = _provisioningProvider;
	}

	public static LoggerProvider getLoggerProvider() {
		if(_loggerProvider == null) {
			_loggerProvider = new HarmonieLoggerProvider();
			_loggerProvider.getLogger("native").info("Set default logger provider");
		}
		
		return _loggerProvider;
	}

	public static void setLoggerProvider(
			LoggerProvider _loggerProvider) {
		HarmonieServices._loggerProvider = _loggerProvider;
	}
	
	public static Logger getLogger(String scope) {
		// Goes through getLoggerProvider, so a default logger provider exists after the first
		// call.
		return getLoggerProvider().getLogger(scope);
	}
    
    public static MailProvider getMailProvider() {
    	if (_mailProvider == null) {
			// Uses InternalMailProvider in framework mode and HarmonieMailProvider otherwise.
			_mailProvider = HarmonieMain.isFramework() ? new InternalMailProvider() : new HarmonieMailProvider();
			getLogger("native").info("Set default mail provider {0}", new Object[]{_mailProvider.getClass().getName()});
		}
		
		return _mailProvider;
	}
    
    public static void setMailProvider(MailProvider _mailProvider) {
		HarmonieServices._mailProvider = _mailProvider;
	}
}
