import java.util.Vector;

/**
 * The link to the database server, one request at a time over an HttpFetcher. The request is
 * "list,<max>,<name>" for the names of the files of a database or "get,<file>" for a file's
 * content; the reply's first line is its status (0 found, 31 no database under that name), the
 * rest one file name a line, or the file's content.
 */
public final class DatabaseClient
{

	// Set to send the request as a POST body rather than in the URL.
	public static boolean usePost = false;
	// The server, from the app property XPlayDWURL.
	public static String url;

	public byte[] downloadedData;
	private final HttpFetcher fetcher = new HttpFetcher();
	private final Vector fileNames = new Vector();
	private String body;
	private int status = -1;

	public void startDownload(int max, String name)
	{
		start((new StringBuffer("list,")).append(max).append(',').append(name).toString());
	}

	public void startInstall(String file)
	{
		start((new StringBuffer("get,")).append(file).toString());
	}

	private void start(String request)
	{
		// -1 lets poll read this request's reply once; with result cleared, a fetch that ends
		// without setting it gives status 1 rather than the last reply.
		status = -1;
		fetcher.result = null;
		fetcher.start(url, request);
	}

	public void updateDownload()
	{
		if (poll())
		{
			// Cleared so the names of an earlier list reply are not kept.
			fileNames.removeAllElements();
			// Only lines ended by '\n' are kept; text after the last one is dropped.
			for (int start = 0, end; (end = body.indexOf('\n', start)) != -1; start = end + 1)
			{
				fileNames.addElement(body.substring(start, end));
			}
		}
	}

	public void updateInstall()
	{
		if (poll())
		{
			// Converted back to bytes with the platform's default charset.
			downloadedData = body.getBytes();
		}
	}

	// Reads the reply once the fetcher is done; true when it was read. A failed request or a reply
	// with no status line gives status 1.
	private boolean poll()
	{
		// Once status is set, the reply is not read again until the next start.
		if (status != -1 || fetcher.busy)
		{
			return false;
		}
		String reply = fetcher.result;
		try
		{
			int end = reply.indexOf('\n');
			status = Integer.parseInt(reply.substring(0, end));
			body = reply.substring(end + 1);
			return true;
		}
		catch (Exception e)
		{
			status = 1;
			return false;
		}
	}

	/**
	 * -1 while the request runs, then the reply's status.
	 */
	public int getStatus()
	{
		return status;
	}

	public String getFileName(int i)
	{
		return (String) fileNames.elementAt(i);
	}

	public void finish()
	{
		fetcher.close();
	}

	public void cancel()
	{
		fetcher.reset();
	}
}
