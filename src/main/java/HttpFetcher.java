/*
 * Performs one HTTP GET or POST on a worker thread and leaves the response body as a String in
 * result. The caller calls start, polls busy until it turns false, and then reads failed and
 * result. close or reset sets cancelled, which run checks between steps before returning without a
 * result. The busy, failed and cancelled flags are shared between the calling thread and the
 * worker.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher
	implements Runnable
{

	public HttpFetcher()
	{
		worker = null;
		connection = null;
		inputStream = null;
		outputStream = null;
		busy = false;
		cancelled = false;
		failed = false;
	}

	public final void close()
	{
		// Each close sits in its own try, so a null or failing stream does not stop the later
		// ones.
		cancelled = true;
		if(connection != null)
		{
			try
			{
				// Uses the same lock that run holds while opening the input stream.
				synchronized(connection)
				{
					inputStream.close();
				}
			}
			catch(Exception e)
			{
			}
			try
			{
				synchronized(connection)
				{
					connection.close();
				}
			}
			catch(Exception e)
			{
			}
			if(DatabaseClient.usePost)
			{
				try
				{
					synchronized(outputStream)
					{
						outputStream.close();
					}
				}
				catch(Exception e)
				{
				}
				finally
				{
					outputStream = null;
				}
			}
		}
		inputStream = null;
		connection = null;
		busy = false;
	}

	/**
	 * Also clears the last result, unlike close().
	 */
	public final void reset()
	{
		close();
		result = null;
	}

	public final void start(String urlIn, String dataIn)
	{
		// Wait for a running request to end.
		while(busy) 
		{
			try
			{
				synchronized(this)
				{
					wait(50L);
				}
			}
			catch(Exception e)
			{
			}
		}
		// close() sets cancelled, so it is cleared after the call and before the new worker
		// starts.
		close();
		if(worker != null)
		{
			try
			{
				// Joining the previous worker keeps only one run executing at a time.
				worker.join();
			}
			catch(Exception e)
			{
			}
		}
		busy = true;
		cancelled = false;
		if(DatabaseClient.usePost)
		{
			url = urlIn;
			data = (new StringBuffer()).append(dataIn).append("&v=4").toString();
		} else
		{
			// For GET the payload travels in the query: urlIn U with dataIn x becomes U?b=x&v=4.
			url = (new StringBuffer()).append(urlIn).append("?b=").append(dataIn).append("&v=4").toString();
		}
		failed = false;
		worker = new Thread(this);
		worker.start();
	}

	public final void run()
	{
		// A null url or missing POST data ends the request as failed without opening a connection.
		if(url == null)
		{
			close();
			failed = true;
			busy = false;
			cancelled = false;
			return;
		}
		if(DatabaseClient.usePost && data == null)
		{
			close();
			failed = true;
			busy = false;
			cancelled = false;
			return;
		}
		try
		{
			// A cancelled run returns with failed false and result left as it was.
			failed = false;
			if(cancelled)
			{
				busy = false;
				return;
			}
			connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
			if(cancelled)
			{
				busy = false;
				return;
			}
			if(DatabaseClient.usePost)
			{
				connection.setRequestMethod("POST");
			} else
			{
				connection.setRequestMethod("GET");
			}
			connection.setRequestProperty("Connection", "close");
			if(userAgent != null)
			{
				connection.setRequestProperty("User-Agent", userAgent);
			}
			if(DatabaseClient.usePost)
			{
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The body is b= followed by data, which already ends in &v=4.
				String s = (new StringBuffer()).append("b=").append(data).toString();
				connection.setRequestProperty("Content-Length", String.valueOf(s.length()));
				
				outputStream = connection.openOutputStream();
				outputStream.write(s.getBytes(), 0, s.length());
				outputStream.flush();
			}
			if(cancelled)
			{
				busy = false;
				return;
			}
			// Any status other than 200 counts as failure.
			if(connection.getResponseCode() != 200)
			{
				close();
				failed = true;
				busy = false;
				cancelled = false;
				return;
			}
			if(cancelled)
			{
				busy = false;
				return;
			}
			synchronized(connection)
			{
				inputStream = connection.openInputStream();
			}
			Thread.yield();
			if(cancelled)
			{
				busy = false;
				return;
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte buffer[] = new byte[16];
			
			int i = 0;
			do
			{
				if (i == -1)
				{
					break;
				}
				if(cancelled)
				{
					busy = false;
					return;
				}
				// Zeroing makes the bytes that a short read leaves untouched look like trailing
				// zeros, so they are not written.
				for(int k = 0; k < buffer.length; k++)
					buffer[k] = 0;

				int read = inputStream.read(buffer, 0, 16);
				if(cancelled)
				{
					busy = false;
					return;
				}
				if(read == -1)
				{
					break;
				}
				// Trailing zero bytes of the chunk are dropped.
				int l;
				// A read of 5 bytes leaves indices 5 to 15 at zero, so l stops at 4 and i is 5; an
				// all-zero chunk writes nothing.
				for(l = buffer.length - 1; l >= 0 && buffer[l] == 0; l--)
				{
				}
				i = l + 1;
				stream.write(buffer, 0, i);
			} while(true);
			if(cancelled)
			{
				busy = false;
			} else
			{
				result = stream.toString();
			}
		}
		catch(Exception e)
		{
			failed = true;
			busy = false;
		}
		finally
		{
			// Always closes the connection and clears busy, which lets a waiting start proceed.
			close();
			busy = false;
		}
	}

	public String result;
	public boolean busy;
	private boolean cancelled;
	public boolean failed;
	/**
	 * Sent as the User-Agent header only when non-null.
	 */
	public static String userAgent = null;
	private Thread worker;
	private String url;
	private String data;
	private HttpConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
}
