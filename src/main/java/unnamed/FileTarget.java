package unnamed;

/**
 * Receives the entry picked in FileBrowser: the entry's name and the folder it is listed in.
 */
public interface FileTarget
{
	void onFileSelected(String name, String dir);
}
