/*
 * Contract for sending a Mail and reporting the outcome to a MailListener.
 */
package harmon.ie.services.mail;

public interface MailProvider {
	public void send(Mail mail, MailListener listener);
}
