/*
 * Stand-in for the game's database server: serves the database files of one folder over HTTP on
 * localhost. Usage: java stubs/DatabaseServer.java <port> <folder>
 *
 * A request is GET ?b=<request>&v=4 or a POST of the body b=<request>&v=4, where the request is
 * "list,<max>,<name>" (the files named <name>_<version>, newest version first, <max> at most) or
 * "get,<file>" (that file's content). The reply is the status on the first line (0 found, 31
 * nothing matches), then one file name a line, or the content.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DatabaseServer
{

	public static void main(String[] args) throws IOException
	{
		final File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> reply(exchange, folder));
		server.start();
	}

	private static void reply(HttpExchange exchange, File folder) throws IOException
	{
		String query = "POST".equals(exchange.getRequestMethod())
			? new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine()
			: exchange.getRequestURI().getRawQuery();
		if (query == null || !query.startsWith("b=") || !query.endsWith("&v=4"))
		{
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		String[] request = query.substring(2, query.length() - 4).split(",");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (request[0].equals("get"))
		{
			File file = new File(folder, request[1]);
			if (file.isFile())
			{
				body.write("0\n".getBytes());
				body.write(Files.readAllBytes(file.toPath()));
			}
		}
		else
		{
			String prefix = request[2] + "_";
			List<String> names = new ArrayList<String>();
			for (String name : folder.list())
			{
				if (name.startsWith(prefix))
				{
					names.add(name);
				}
			}
			names.sort((a, b) -> Long.compare(version(b), version(a)));
			if (!names.isEmpty())
			{
				body.write("0\n".getBytes());
				for (String name : names.subList(0, Math.min(names.size(), Integer.parseInt(request[1]))))
				{
					body.write((name + "\n").getBytes());
				}
			}
		}
		if (body.size() == 0)
		{
			body.write("31\n".getBytes());
		}
		exchange.sendResponseHeaders(200, body.size());
		OutputStream out = exchange.getResponseBody();
		body.writeTo(out);
		out.close();
	}

	// The number after the last '_' of a file name; 0 when there is none.
	private static long version(String name)
	{
		try
		{
			return Long.parseLong(name.substring(name.lastIndexOf('_') + 1));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
