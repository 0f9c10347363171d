/*
 * Names the two HTTP request methods, GET and POST, as enum constants.
 */
package com.calvodex.integrations;

public class IntegrationConstants
{
	public enum HttpRequestMethods
	{
		GET, POST
	}
}
