/*
 * Gives the web address from the web.url system property, falling back to localhost port 8080.
 */
package com.adventnet.servicedesk.helpdesk.util;

public class HdNotificationUtil
{
	public static HdNotificationUtil getInstance()
	{
		return new HdNotificationUtil();
	}

	public String getWebURL()
	{
		return System.getProperty("web.url", "http://localhost:8080");
	}
}
