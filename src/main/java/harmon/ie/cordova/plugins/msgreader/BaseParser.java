/*
 * Keeps a parsed message in protected fields that a subclass fills. Its inner recipient and
 * attachment classes store their values exactly as given. Being inner classes, each one holds a
 * reference to the parser that created it.
 */
package harmon.ie.cordova.plugins.msgreader;

/**
 * The fields of a parsed message, set by the parser that extends it.
 */
public abstract class BaseParser implements IParser {
	protected boolean _isValid;
	protected String _body;
	protected String _subject;
	protected String _date;
	protected int _bodyType;
	protected IParser.Recipient _from;
	protected IParser.IJson[] _toArray;
	protected IParser.IJson[] _ccArray;
	protected IParser.IJson[] _bccArray;
	protected IParser.IJson[] _attachments;

	public class BaseRecipient implements IParser.Recipient {
		protected String _name;
		protected String _email;

		public BaseRecipient(String name, String email) {
			_name = name;
			_email = email;
		}

		@Override
		public void close() {
		}
	}

	public class BaseAttachment implements IParser.IJson {
		protected String _fileName;
		protected String _mimeType;
		protected int _size;
		protected byte[] _data;

		public BaseAttachment(String fileName, String mimeType, int size, byte[] data) {
			_fileName = fileName;
			_mimeType = mimeType;
			_size = size;
			_data = data;
		}

		@Override
		public void close() {
			// Drops the bytes while the attachment object itself stays reachable; _size still
			// holds the length given at construction.
			_data = null;
		}
	}
}
