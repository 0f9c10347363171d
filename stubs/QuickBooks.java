// Stand-in for Intuit's OAuth token server and the QuickBooks Online API.
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.util.*;

import javax.net.ssl.*;

public class QuickBooks
{
	public static void main(String[] args) throws Exception
	{
		String basic = "Basic " + Base64.getEncoder().encodeToString((args[0] + ":" + args[1]).getBytes());
		Properties companies = new Properties();
		companies.load(new FileReader("stubs/companies"));
		HashSet<String> tokens = new HashSet<>();
		System.setProperty("javax.net.ssl.keyStore", "stubs/intuit.p12");
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/oauth2/v1/tokens/bearer", x -> {
			Properties form = new Properties();
			form.load(new StringReader(new String(x.getRequestBody().readAllBytes()).replace('&', '\n')));
			if(!basic.equals(x.getRequestHeaders().getFirst("Authorization")))
			{
				send(x, 401, "{\"error\":\"invalid_client\"}");
			}
			else if(form.get("grant_type").equals("authorization_code") || form.get("grant_type").equals("refresh_token") && tokens.contains(form.get("refresh_token")))
			{
				String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
				tokens.add("Bearer " + access);
				tokens.add(refresh);
				send(x, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"expires_in\":3600,\"x_refresh_token_expires_in\":8726400}");
			}
			else
			{
				send(x, 400, "{\"error\":\"invalid_grant\"}");
			}
		});
		server.createContext("/v3/company/", x -> {
			String name = companies.getProperty(x.getRequestURI().getPath().split("/")[3]);
			// Any issued token opens any company here and never expires, whereas real QuickBooks
			// Online access tokens lapse after the hour that expires_in reports.
			boolean issued = tokens.contains(x.getRequestHeaders().getFirst("Authorization"));
			if(!issued || name == null)
			{
				send(x, issued ? 404 : 401, "{\"error\":\"refused\"}");
			}
			else
			{
				send(x, 200, "{\"CompanyInfo\":{\"CompanyName\":\"" + name + "\"}}");
			}
		});
		server.start();
		System.out.println("ready");
	}

	static void send(HttpExchange x, int status, String body) throws IOException
	{
		x.sendResponseHeaders(status, body.getBytes().length);
		x.getResponseBody().write(body.getBytes());
		x.close();
	}
}
