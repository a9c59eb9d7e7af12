package cc.catalysts.cp.plugin.http;

/**
 * Notification mechanism for fired events during upload or download progress modifications.
 */
public interface IProgressListener {

	/**
	 * Callback method which is called if any quantity of bytes had been transferred
	 * @param num The number of transferred bytes
	 */
	void transferred(long num);
}
