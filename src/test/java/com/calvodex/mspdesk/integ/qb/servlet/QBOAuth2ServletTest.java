/*
 * Tests QBOAuth2Servlet's OAuth callback against a local QuickBooks stub process started once for
 * the class. Each callback empties conf/QuickBooksOnline.properties, stores the client credentials
 * and base URL, and mocks a request carrying code, realmId and error. It then runs doGet with the
 * servlet's writer directed into a StringWriter. Assertions read saved settings back through
 * IntegrationUtil.getProductParams and check the last line of conf/history.log.
 */
package com.calvodex.mspdesk.integ.qb.servlet;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.calvodex.integrations.IntegrationUtil;

import java.io.*;
import java.util.*;

import javax.servlet.http.*;

import org.junit.*;

public class QBOAuth2ServletTest
{
	private HttpServletResponse response = mock(HttpServletResponse.class);
	/**
	 * JUnit creates a new test instance per test method, so each test starts with empty output.
	 */
	private StringWriter out = new StringWriter();

	@BeforeClass
	public static void startStub() throws Exception
	{
		// Runs the stub as a single-file source program with client id and secret arguments, from
		// the parent directory so its stubs/ paths resolve.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/QuickBooks.java", "id", "secret").directory(new File("..")).start();
		// Blocks until the stub prints its first byte, which it does only after its server has
		// started.
		stub.getInputStream().read();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
	}

	private void callback(String secret, String error) throws Exception
	{
		new File("conf").mkdir();
		// Truncates the settings file so values saved by an earlier test cannot leak into this
		// one.
		new FileWriter("conf/QuickBooksOnline.properties").close();
		IntegrationUtil.updateProductParams("QuickBooksOnline", new HashMap<>(Map.of("consumer_key", "id", "consumer_secret", secret, "base_url", "quickbooks.api.intuit.com")));
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter("code")).thenReturn("abc");
		when(request.getParameter("realmId")).thenReturn("42");
		when(request.getParameter("error")).thenReturn(error);
		when(response.getWriter()).thenReturn(new PrintWriter(out));
		new QBOAuth2Servlet().doGet(request, response);
	}

	private String saved(String name) throws Exception
	{
		return IntegrationUtil.getProductParams("QuickBooksOnline", new ArrayList<>(List.of(name))).get(name);
	}

	@Test
	public void connectSavesTokensAndCompany() throws Exception
	{
		callback("secret", null);
		assertTrue(out.toString().contains("window.close();"));
		assertTrue(saved("Authorization").startsWith("Bearer "));
		assertEquals("headers", saved("Authorization.type"));
		assertEquals("42", saved("realm_id"));
		assertEquals("Acme", saved("CompanyName"));
		assertTrue(new String(new FileInputStream("conf/history.log").readAllBytes()).endsWith("\tQuickBooksOnline\tadd\ttrue\n"));
	}

	@Test
	public void refusedTokenIsShownAndNothingSaved() throws Exception
	{
		callback("wrong", null);
		// With the wrong secret, the token server's 401 body is expected to reach the writer
		// unchanged.
		assertEquals("{\"error\":\"invalid_client\"}", out.toString());
		assertNull(saved("Authorization"));
	}

	@Test
	public void declinedAuthorizationRedirectsToErrorPage() throws Exception
	{
		callback("secret", "access_denied");
		verify(response).sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg=Message+from+QuickBooks+Authorization+Server+%3A+access_denied");
	}

	@Test
	public void expiredTokenIsRefreshed() throws Exception
	{
		callback("secret", null);
		String refresh_token = saved("refresh_token");
		// Expiry 0 lies in the past, so the stale token is expected to be refreshed before the
		// company lookup, which rotates the saved refresh_token.
		assertTrue(QBOAuth2Servlet.getCompanyInfo(saved("base_url"), "Bearer stale", "42", "0", "id", "secret", refresh_token).contains("\"Acme\""));
		assertNotEquals(refresh_token, saved("refresh_token"));
	}
}
