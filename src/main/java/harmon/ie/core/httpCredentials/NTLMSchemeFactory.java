/*
 * Builds NTLM authentication schemes whose message encoding is delegated to JCIFS. Each
 * newInstance wraps a fresh JCIFSEngine in an NTLMScheme. The scheme first asks the engine for a
 * Base64 Type 1 negotiation from fixed flags. It then passes back the server's Base64 Type 2
 * challenge, from which the engine builds the Type 3 response using the credentials.
 */
package harmon.ie.core.httpCredentials;

import com.harmon.ie.internal.http.auth.AuthScheme;
import com.harmon.ie.internal.http.auth.AuthSchemeFactory;
import com.harmon.ie.internal.http.impl.auth.NTLMEngine;
import com.harmon.ie.internal.http.impl.auth.NTLMEngineException;
import com.harmon.ie.internal.http.impl.auth.NTLMScheme;
import com.harmon.ie.internal.http.params.HttpParams;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * factory for NTLM schemes backed by the JCIFS engine
 *
 */
public class NTLMSchemeFactory implements AuthSchemeFactory
{
	   
   @Override
   public AuthScheme newInstance(final HttpParams params) 
   {
      // The params are ignored, and each scheme gets its own engine instance.
      return new NTLMScheme(new JCIFSEngine());
   }

   public final class JCIFSEngine implements NTLMEngine 
   {
	   // Negotiate 56/128, NTLM2 session security, always sign, request target
	   private static final int TYPE_1_FLAGS = 0xA0088004;
            
        @Override
        public String generateType1Msg(String target, String workstation) 
        	throws NTLMEngineException 
	    {
	  		// Target and workstation are passed to JCIFS unchanged.
	  		final Type1Message msg = new Type1Message(
	  	            TYPE_1_FLAGS, target, workstation);
	           return Base64.encode(msg.toByteArray());
	    }

       @Override
       public String generateType3Msg(
	    		String username,
	    		String password, 
        	    String domain,
        	    String workstation, 
        	    String challenge) 
          		throws NTLMEngineException {
               // Parse the type2 message sent from the server
               final Type2Message type2 ;
               try {
                   // A challenge that can't be parsed becomes an NTLMEngineException carrying the
                   // IOException as its cause.
                   type2 = new Type2Message(Base64.decode(challenge));
               }
               catch (final IOException exception) 
               {
                   throw new NTLMEngineException("Invalid NTLM type 2 message", exception);
               }
              // Clear the target type flags (domain / server) from the type2 flags
              final int flags = type2.getFlags() 
                         & ~0x30000;
              // Create type 3 message back to server
              final Type3Message type3 = new Type3Message(
                         type2, password, domain, username, workstation, flags);
              // The Type 3 message carries the flags adjusted from the server's Type 2 flags, not
              // the Type 1 flags.
              return Base64.encode(type3.toByteArray());
       }
   }
}
