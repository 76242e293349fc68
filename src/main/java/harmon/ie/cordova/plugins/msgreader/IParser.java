package harmon.ie.cordova.plugins.msgreader;

/**
 * A parsed message and its parts.
 */
public interface IParser {
	interface IJson {
		/**
		 * Releases what the item holds.
		 */
		void close();
	}

	interface Recipient extends IJson {
	}
}
