/*
 * Opens the document at a path and reports the outcome to a DocumentActionListener.
 */
package harmon.ie.services.documents;

public interface DocumentActionProvider {
    public void open(String path, DocumentActionListener listener);
}
