/*
 * Reads a license as name: value lines and accepts it only with a valid signature. The constructor
 * collects the pairs in file order, closes the stream and calls validate. validate checks the
 * Base64 Key field as an SHA1withRSA signature over the other values, using the embedded
 * X.509-encoded public key. A failed check throws SecurityException, so every constructed instance
 * has passed verification. getExpirationDate parses the Expiration date field.
 */
package harmon.ie.core;

import android.util.Base64;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LicenseFile {
	private List<Pair<String,String>> _fields;
	private static final String PublicKey = "MIGeMA0GCSqGSIb3DQEBAQUAA4GMADCBiAKBgL6mDbeW23XfUt73uysnyS3TPu7dEIkSgBXOaaNg8Ubad9s6BjzBstT3YwBjAV+EWnadH46Pb4WdHsdc++alyNEov1gwNvhWnGsEGYCmuPjY+dFAkD1J/Fh8BLIt3m1rwGevf6fLAM4xZMw7bakIR3vEULs6LsrDRa3gJvypeegxAgMBAAE=";
	/**
	 * Month/day/four-digit year with a 12-hour clock, seconds and an AM/PM marker, in the US
	 * locale.
	 */
	private static final SimpleDateFormat DateFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", Locale.US);
	
	public LicenseFile(InputStream is) throws Exception {
		_fields = new ArrayList<Pair<String,String>>(); 
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		String line;
		while((line = r.readLine()) != null) {
			// Limit 2 splits at the first colon-space only, so values may contain further ': '.
			// Lines without that separator are dropped.
			String[] parts = line.split(": ", 2);
			if(parts.length == 2) {
				_fields.add(new Pair<String, String>(parts[0], parts[1]));
			}
		}
		r.close();
		is.close();
		validate();
	}
	
	public Date getExpirationDate() throws Exception {
		String s = getField("Expiration date");
		return DateFormat.parse(s);
	}
	
	private String getField(String name) {
		for(Pair<String, String> p : _fields) {
			if(p.first.equals(name)) {
				// With duplicate names, the first occurrence wins.
				return p.second;
			}
		}
		return null;
	}

	/**
	 * The signed data is every non-Key value joined by single spaces in file order, encoded as
	 * UTF-16LE. Fields Name: A, Key: X, Expiration date: D give A D, which is six bytes. Names are
	 * excluded, but order counts, so reordering lines breaks the signature.
	 */
	private byte[] getRawData() throws Exception {
		StringBuffer sb = new StringBuffer();
		for(Pair<String, String> p : _fields) {
			if(p.first.equals("Key")) {
				continue;
			}
			if(sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(p.second);
		}
		return sb.toString().getBytes("UTF-16LE");
	}

	private void validate() throws Exception {
		byte[] k = Base64.decode(PublicKey, Base64.NO_WRAP);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec x509 = new X509EncodedKeySpec(k);
		PublicKey publicKey = keyFactory.generatePublic(x509);
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(publicKey);
		sig.update(getRawData());
		if(!sig.verify(Base64.decode(getField("Key"), Base64.NO_WRAP))) {
			throw new SecurityException("Invalid license file");
		}
	}
}
