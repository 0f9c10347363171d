/*
 * Reads and rewrites per-product settings stored in conf/, in a file named after the product with
 * a .properties suffix, sends form-encoded HTTP requests and renews a QuickBooks Online access
 * token. Each update loads the whole file, merges the given keys over it and stores every key
 * back. refreshToken sends its token request through makeAPICall and saves the new tokens through
 * updateProductParams.
 */
package com.calvodex.integrations;

import java.io.*;
import java.net.*;
import java.util.*;

import org.json.JSONObject;

public class IntegrationUtil
{
	private static Properties load(String product) throws IOException
	{
		Properties props = new Properties();
		try(FileReader in = new FileReader("conf/" + product + ".properties"))
		{
			props.load(in);
		}
		return props;
	}

	public static HashMap<String,String> getProductParams(String product, ArrayList<String> names) throws IOException
	{
		// Copies every key from the file, then keeps only the requested names; a name absent from
		// the file is simply missing, so get returns null for it.
		HashMap<String,String> params = new HashMap(load(product));
		params.keySet().retainAll(names);
		return params;
	}

	public static void updateProductParams(String product, HashMap<String,String> params) throws IOException
	{
		Properties props = load(product);
		// Given keys replace existing values; other keys keep theirs.
		props.putAll(params);
		try(FileWriter out = new FileWriter("conf/" + product + ".properties"))
		{
			props.store(out, null);
		}
	}

	public static void updateProductParamType(String product, String param, String type) throws IOException
	{
		updateProductParams(product, new HashMap<>(Map.of(param + ".type", type)));
	}

	public static HashMap<String,String> makeAPICall(String url, String method, HashMap<String,String> params, HashMap<String,String> headers, String authorization, String contentType) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		con.setRequestProperty("Authorization", authorization);
		if(contentType != null)
		{
			con.setRequestProperty("Accept", contentType);
		}
		if(params != null)
		{
			String body = "";
			for(String name : params.keySet())
			{
				// Every pair gets a leading ampersand that substring(1) drops, so a=1 and b=2
				// become a=1&b=2 in hash-map order; only values are URL-encoded.
				body += "&" + name + "=" + URLEncoder.encode(params.get(name), "UTF-8");
			}
			con.setDoOutput(true);
			con.getOutputStream().write(body.substring(1).getBytes());
		}
		int status = con.getResponseCode();
		// Status 400 or above is read from the error stream, so the caller gets the body and
		// status instead of an exception.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		return new HashMap<>(Map.of("Response", new String(in.readAllBytes(), "UTF-8"), "StatusCode", String.valueOf(status)));
	}

	public static String refreshToken(String expires_at, String client_id, String client_secret, String refresh_token) throws IOException
	{
		// expires_at is epoch milliseconds; while it is still in the future, null means the stored
		// token stays in use.
		if(Long.parseLong(expires_at) > System.currentTimeMillis())
		{
			return null;
		}
		String auth = "Basic " + Base64.getEncoder().encodeToString((client_id + ":" + client_secret).getBytes());
		JSONObject keys = new JSONObject(makeAPICall("https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer", "POST", new HashMap<>(Map.of("grant_type", "refresh_token", "refresh_token", refresh_token)), null, auth, null).get("Response"));
		String authorization = "Bearer " + keys.getString("access_token");
		// Expiry is now plus expires_in seconds times 1000, so 3600 gives now plus 3,600,000 ms.
		updateProductParams("QuickBooksOnline", new HashMap<>(Map.of("Authorization", authorization, "refresh_token", keys.getString("refresh_token"), "expires_at", String.valueOf(System.currentTimeMillis() + keys.getLong("expires_in") * 1000))));
		return authorization;
	}
}
