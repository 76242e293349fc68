/*
 * Receives a single callback reporting whether a document action succeeded.
 */
package harmon.ie.services.documents;

public interface DocumentActionListener {
    public void finished(boolean success);
}
