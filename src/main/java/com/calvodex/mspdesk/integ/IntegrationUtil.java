/*
 * Appends one tab-separated line per operation to conf/history.log, holding the current date,
 * product, operation and success flag.
 */
package com.calvodex.mspdesk.integ;

import java.io.*;
import java.util.*;

public class IntegrationUtil
{
	public static IntegrationUtil getInstance()
	{
		return new IntegrationUtil();
	}

	public void addHistory(String operation, boolean success, String product) throws IOException
	{
		try(FileWriter out = new FileWriter("conf/history.log", true))
		{
			out.write(new Date() + "\t" + product + "\t" + operation + "\t" + success + "\n");
		}
	}
}
