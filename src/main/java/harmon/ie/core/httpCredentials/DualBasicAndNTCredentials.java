package harmon.ie.core.httpCredentials;

import com.harmon.ie.internal.http.auth.NTCredentials;
import com.harmon.ie.internal.http.auth.UsernamePasswordCredentials;

/**
 * credentials for NT and Basic authentications
 *
 */
class DualBasicAndNTCredentials extends NTCredentials
{
	private String _fullUserName;
	/**
	 * Constructor for NTLM authentication
	 * @param fullUserName
	 * @param userName
	 * @param password
	 * @param domain
	 */
	public DualBasicAndNTCredentials(
			String fullUserName,
			String userName,
			String password,
			String domain) 
	{
		super(userName, password, null, domain);
		_fullUserName = fullUserName;
	}
	
	/**
	 * @return UsernamePasswordCredentials
	 */
	public UsernamePasswordCredentials getBasicCredentials() 
	{
		return new UsernamePasswordCredentials(_fullUserName + ":" + getPassword());
	}
}
