package harmon.ie.core.httpCredentials;

import com.harmon.ie.internal.http.auth.AuthSchemeFactory;
import com.harmon.ie.internal.http.auth.AuthScope;
import com.harmon.ie.internal.http.auth.NTUserPrincipal;
import com.harmon.ie.internal.http.impl.client.DefaultHttpClient;

/**
 * HTTP Credentials class
 *
 */
public class HttpCredentials 
{
	private static AuthSchemeFactory basicSchemeFactory;
	private static AuthSchemeFactory ntlmSchemeFactory;
	
	/**
	 * Parse user principal
	 * @param userName
	 * @return NTUserPrincipal
	 */
	public static NTUserPrincipal parsePrincipal(String userName)
	{
		String[] splittedName = userName.split("\\\\");
		if (splittedName.length > 1)
		{
			return new NTUserPrincipal(splittedName[0], splittedName[1]);
		}
		else
		{
			return new NTUserPrincipal("", userName);
		}
	}
	
	/**
	 * Sets credentials in HttpClient 
	 * @param httpClient
	 * @param userName
	 * @param password
	 */
	public static void setCredentials(DefaultHttpClient httpClient, String userName, String password)
	{
		setCredentials(httpClient, userName, password, AuthScope.ANY);
	}
	
	/**
	 * Sets credentials in HttpClient for passing domain
	 * @param httpClient
	 * @param userName
	 * @param password
	 * @param authScope
	 */
	public static void setCredentials(DefaultHttpClient httpClient, String userName, String password, AuthScope authScope)
	{
		httpClient.getAuthSchemes().register("NTLM", getNTLMSchemeFactory());
		// Basic is unregistered before registering so the custom factory replaces the one already
		// present, and calling this again on the same client does the same.
		httpClient.getAuthSchemes().unregister("Basic");
		httpClient.getAuthSchemes().register("Basic", getBasicSchemeFactory());
		
		// With no user name the provider is left as it was, though the schemes are still
		// registered.
		if(userName != null && !userName.isEmpty())
		{
			NTUserPrincipal userPrincipal = parsePrincipal(userName);

			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(authScope),
					new DualBasicAndNTCredentials(
							userName,
							userPrincipal.getUsername(),
							password,
							userPrincipal.getDomain())); 
		}
	}
	
	
	/**
	 * Gets NTLM scheme Factory.
	 * @return AuthSchemeFactory
	 */
	private static AuthSchemeFactory getNTLMSchemeFactory()
	{
		// One shared factory is created on first use and reused for every client.
		if(ntlmSchemeFactory  == null)
			ntlmSchemeFactory = new NTLMSchemeFactory();
		
		return ntlmSchemeFactory;
	}
	
	/**
	 * Gets Basic scheme Factory.
	 * @return AuthSchemeFactory
	 */
	private static AuthSchemeFactory getBasicSchemeFactory()
	{
		if(basicSchemeFactory  == null)
			basicSchemeFactory = new BasicSchemeFactory();
		
		return basicSchemeFactory;
	}
}
