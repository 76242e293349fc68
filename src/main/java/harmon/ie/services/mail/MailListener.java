/*
 * Callback that receives the result of a mail send as a success flag.
 */
package harmon.ie.services.mail;

public interface MailListener {
	public void sendFinished(boolean success);
}
