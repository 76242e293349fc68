/*
 * Reads a message file through a native library and copies its text fields, sender, recipient
 * lists and attachments into the BaseParser fields at construction. The native calls return long
 * handles. Each handle array is converted to Java recipient or attachment objects and then passed
 * to delete, and the message handle is released with destroyMsg. close later passes the stored
 * strings to delete and closes every recipient and attachment.
 */
package harmon.ie.msgparser;

import harmon.ie.cordova.plugins.msgreader.BaseParser;
import harmon.ie.cordova.plugins.msgreader.IParser;

public class MsgParser extends BaseParser {
	static {
		// The library is loaded once, when the class initializes, before any native method below
		// can be called.
		System.loadLibrary("Msg-Parser");
	}
    public MsgParser(String path) {
		long msg = createMsg(path);
    	_isValid = isValid(msg);
    	// When the file is invalid, construction stops here, after the message handle is released.
    	// Every other field keeps the value BaseParser gives it.
    	if (!_isValid) {
    		destroyMsg(msg);
    		return;
    	}
        _body = body(msg);
        _subject = subject(msg);
        _date = date(msg);
        _bodyType = bodyType(msg);
        // from returns a single recipient handle. to, cc, bcc and attachments return handle
        // arrays, and each array is released right after it is converted.
        _from = getRecipient(from(msg));
        long[] lto = to(msg);
        _toArray = getRecipients(lto);
        delete(lto);
        long[] lcc = cc(msg);
        _ccArray = getRecipients(lcc);
        delete(lcc);
        long[] lbcc = bcc(msg);
        _bccArray = getRecipients(lbcc);
        delete(lbcc);
        long[] latt = attachments(msg);
        _attachments = getAttachments(latt);
        delete(latt);

        // destroyMsg comes last, after every value derived from msg has been read.
        destroyMsg(msg);
    }

    /**
     * Releases what the constructor gathered: the strings go to the native delete, and each
     * recipient and attachment is closed in turn.
     */
    public void close() {
        delete(_body);
        delete(_subject);
        delete(_date);
        _from.close();
        cleanItems(_toArray);
        cleanItems(_ccArray);
        cleanItems(_bccArray);
        cleanItems(_attachments);
    }

    private IParser.IJson[] getAttachments(long[] items) {
        IParser.IJson[] atts = new IParser.IJson[items.length];
        for(int i = 0; i < items.length; i++) {
            atts[i] = getAttachment(items[i]);
        }
        return atts;
    }

    /**
     * A recipient whose close hands its name and email back to the enclosing parser's native
     * delete.
     */
    class MsgRecipient extends BaseRecipient{
        public MsgRecipient(String name, String email) {
            super(name, email);
        }
        public void close() {
            MsgParser.this.delete(_name);
            MsgParser.this.delete(_email);
        }
    }

    private IParser.IJson getAttachment(long att) {
        String attFilename = attFileName(att);
        String attMimetype = attMimeType(att);
        int attFileSize = attFileSize(att);
        byte[] attData = attFileData(att);
        // The size comes from a separate attFileSize call, not from the length of the data array.
        return new BaseAttachment(attFilename, attMimetype, attFileSize, attData);
    }

    private void cleanItems(IParser.IJson[] arr) {
        for(int i = 0; i < arr.length; i++) {
            arr[i].close();
        }
    }

    /**
     * The output array matches the handle array in length and order, so an empty handle array
     * yields an empty result.
     */
    private IParser.IJson[] getRecipients(long[] items) {
        IParser.IJson[] recs = new IParser.IJson[items.length];
        for(int i = 0; i < items.length; i++) {
            recs[i] = getRecipient(items[i]);
        }
        return recs;
    }

    private IParser.Recipient getRecipient(long rec) {
        String name = recipientName(rec);
        String email = recipientEmail(rec);
        return new MsgRecipient(name, email);
    }

    // bridge to the native library
    public native String recipientName(long recipient);
    public native String recipientEmail(long recipient);
    public native String attFileName(long attachment);
    public native String attMimeType(long attachment);
    public native int attFileSize(long attachment);
    public native byte[] attFileData(long attachment);
    public native long[] attachments(long attachmentsList);
    public native void delete(Object obj);
    public native long[] to(long msg);
    public native long[] cc(long msg);
    public native long[] bcc(long msg);
    public native String subject(long msg);
    public native String body(long msg);
    public native long from(long msg);
    public native String date(long msg);
    public native int bodyType(long msg);
    public native long createMsg(String path);
    public native boolean isValid(long msg);
    public native void destroyMsg(long msg);
}
