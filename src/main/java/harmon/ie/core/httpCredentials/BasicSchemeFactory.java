/*
 * Supplies Basic authentication schemes that accept the combined NT/Basic credentials object. When
 * given DualBasicAndNTCredentials, a scheme authenticates with its Basic form built from the full
 * user name, and other credentials pass through unchanged. This lets one registered credentials
 * object serve both Basic and NTLM challenges.
 */
package harmon.ie.core.httpCredentials;

import com.harmon.ie.internal.http.Header;
import com.harmon.ie.internal.http.HttpRequest;
import com.harmon.ie.internal.http.auth.AuthScheme;
import com.harmon.ie.internal.http.auth.AuthSchemeFactory;
import com.harmon.ie.internal.http.auth.AuthenticationException;
import com.harmon.ie.internal.http.auth.Credentials;
import com.harmon.ie.internal.http.impl.auth.BasicScheme;
import com.harmon.ie.internal.http.params.HttpParams;

/**
 * 
 * Basic Authentication Scheme Factory  
 *
 */
public class BasicSchemeFactory  implements  AuthSchemeFactory
{
	/**
	 * The default constructor
	 */
   	public BasicSchemeFactory()
   	{
   		
   	}
	@Override
	public AuthScheme newInstance(final HttpParams params) 
	{
		// The params are not used. Each call returns a new anonymous BasicScheme subclass.
		return new BasicScheme() 
		{
			@Override
			public Header authenticate(
					Credentials credentials, 
					HttpRequest request) throws AuthenticationException {
				Credentials basicCredentials = credentials instanceof DualBasicAndNTCredentials ?
						((DualBasicAndNTCredentials) credentials).getBasicCredentials() :
							credentials;
						return super.authenticate(basicCredentials, request);
			}
		};
	}
}
