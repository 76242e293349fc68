/*
 * Describes one outgoing message: its recipients, attachments, HTML body and subject.
 */
package harmon.ie.services.mail;

public interface Mail {
	public String[] recipients();
	public String[] attachments();
	public String htmlBody();
	public String subject();
}
