package unnamed;

/**
 * Receives the content FileBrowser read from a saved page file.
 */
public interface DataReceiver
{
	void onDataReceived(byte[] data);
}
