/*
 * Handles the browser redirect that comes back from the QuickBooks Online OAuth 2 authorization
 * step. The returned code is exchanged for tokens at the Intuit token endpoint, and the new bearer
 * token is used to read the company's info. Tokens, absolute expiry times, realm id and company
 * name are then stored as "QuickBooksOnline" product parameters. An error parameter leads to an
 * error page, a non-200 token reply is echoed back unchanged, and success closes the window with a
 * script.
 */
package com.calvodex.mspdesk.integ.qb.servlet;

import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.calvodex.integrations.IntegrationConstants;
import com.calvodex.integrations.IntegrationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class QBOAuth2Servlet extends HttpServlet
{	
	 private static Logger logger = Logger.getLogger(QBOAuth2Servlet.class.getName());
	  
	public QBOAuth2Servlet(){}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// The provider's redirect may arrive as a GET, so both methods share one code path.
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		logger.info("Processing code from QBOnline");
		String error = request.getParameter("error");
		if(error!=null)
		{
			// The provider's error text is URL-encoded into the query string, and the token
			// exchange is never attempted.
			response.sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg="+URLEncoder.encode("Message from QuickBooks Authorization Server : "+ error));
			return;
		}
		try
		{
			logger.info("Exchanging code for access_token");
			// This must match the redirect_uri sent when authorization began, or the token
			// endpoint rejects the code.
			String redirect_uri        = HdNotificationUtil.getInstance().getWebURL()+ "/servlet/QBOAuth2Servlet";  
			String url                 = "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer";
			String code                = request.getParameter("code");
			String realmId             = request.getParameter("realmId");
			String grant_type          = "authorization_code";
			
			
			ArrayList<String> paramList = new ArrayList<String>();
			paramList.add("consumer_key");
			paramList.add("consumer_secret");
			paramList.add("base_url");
			// The client credentials and the API host come from stored product parameters, not
			// from the request.
			HashMap<String,String> params = IntegrationUtil.getProductParams("QuickBooksOnline", paramList);
			String client_id     = params.get("consumer_key");
			String client_secret = params.get("consumer_secret");
			String base_url      = params.get("base_url");
			
			// This builds an HTTP Basic header from client_id:client_secret, with any whitespace
			// removed from the encoded value.
			String auth= "Basic "+  Base64.getEncoder().encodeToString((client_id+":"+client_secret).getBytes()).replaceAll("\\s+", "");  
			HashMap paramMap = new HashMap();
			paramMap.put("redirect_uri", redirect_uri);			
			paramMap.put("grant_type", grant_type);
			paramMap.put("code", code);	
			
		    HashMap<String, String> respMap = IntegrationUtil.makeAPICall(url, IntegrationConstants.HttpRequestMethods.POST.toString(), paramMap, null, auth, null);
		    String resp = respMap.get("Response");
		    int statusCode=Integer.parseInt(respMap.get("StatusCode"));
		    
		    // On a failed exchange, the token endpoint's body goes straight to the browser and
		    // nothing is saved.
		    if (statusCode != 200)
		    {
		    	PrintWriter out = response.getWriter();
		    	out.print(resp);
		    	out.flush();
		    	out.close();
		    	return;
		    }    
		    JSONObject keys = new JSONObject(resp);

		    String access_token                = keys.getString("access_token");
		    String refresh_token               = keys.getString("refresh_token");
		    String x_refresh_token_expires_in  = String.valueOf(keys.getLong("x_refresh_token_expires_in"));
		    String expires_in                  = String.valueOf(keys.getInt("expires_in"));
		    
		    String authorization               = "Bearer " + access_token;
		    // The relative lifetime in seconds becomes an absolute epoch time in milliseconds; for
		    // example, expires_in 3600 at now 1,000,000 gives 4,600,000.
		    String expires_at                  = String.valueOf(System.currentTimeMillis()+Long.valueOf(expires_in)*1000);

		    // This passes the expiry and refresh data so the company lookup can refresh the token
		    // first if needed.
		    String companyinfo			       = getCompanyInfo(base_url,authorization,realmId,expires_at,client_id,client_secret,refresh_token);
		    String companyName		           = new JSONObject(companyinfo).getJSONObject("CompanyInfo").getString("CompanyName");  
		    		    
			logger.info("Saving auth keys and companyinfo");
			params = new HashMap<String, String>();
			params.put("Authorization", authorization);
			params.put("refresh_token", refresh_token);
			// This uses the same seconds-to-absolute-milliseconds conversion as expires_at.
			params.put("x_refresh_token_expires_at", String.valueOf(System.currentTimeMillis()+Long.valueOf(x_refresh_token_expires_in)*1000));
			params.put("expires_at", expires_at);
			params.put("realm_id", realmId);
			params.put("CompanyName", companyName);
			
			IntegrationUtil.updateProductParams("QuickBooksOnline", params);
			// The stored Authorization value is tagged with the type "headers".
			IntegrationUtil.updateProductParamType("QuickBooksOnline", "Authorization", "headers");
			com.calvodex.mspdesk.integ.IntegrationUtil.getInstance().addHistory("add", true, "QuickBooksOnline");
			
			response.setContentType("text/html");
		    PrintWriter out=response.getWriter();
			out.print("<script type=\"text/javascript\">"+
			   "window.close();" +
			   "</script>");			
			out.close();

		    return;
		}
		catch (Exception e)
		{
		  // Any failure, including parse errors on the token or company JSON, surfaces as a
		  // ServletException.
		  e.printStackTrace();
		  throw new ServletException(e);
		}
	}
	
	/**
	 * Returns the raw companyinfo body whatever its HTTP status. It returns null on an
	 * IOException, and any other exception is rethrown unchecked.
	 */
	public static String getCompanyInfo(String base_url,String authorization,String realm_id,String expires_at,String client_id,String client_secret,String refresh_token)
	{
		logger.info("Retreiving companyinfo");
		String companyinfo= null;
		try
		{
			String refreshed = IntegrationUtil.refreshToken(expires_at, client_id, client_secret, refresh_token);	          
			// A non-null result from refreshToken replaces the given Authorization value;
			// otherwise the passed token is used.
			authorization = refreshed == null ? authorization : refreshed; 
	      
	      // The realm id serves both as the company path segment and as the companyinfo resource
	      // id.
	      String url               = "https://"+base_url+"/v3/company/"+realm_id+"/companyinfo/"+realm_id;

	      HashMap<String,String> respMap = IntegrationUtil.makeAPICall(url, IntegrationConstants.HttpRequestMethods.GET.toString(), null, null, authorization,"application/json");
	      companyinfo = respMap.get("Response");
	      // The status is only logged, so callers must cope with an error body.
	      int status = Integer.parseInt(respMap.get("StatusCode"));
	      logger.log(Level.INFO, "Status code {0}", status);

	    }
		catch (IOException e)
		{
			e.printStackTrace();
		}
	    catch (Exception e)
	    {
	      throw new RuntimeException(e);
	    }
		return companyinfo;
	}
}
