/*
 * Writes raw HTTP/1.1 responses onto an HttpOutStream: a status line, headers, a blank line, then
 * the body, after which the stream is closed, so each stream carries a single response. The static
 * sendText overloads fill in defaults one at a time and all end in the five-argument form. The
 * instance methods use the stream given to the constructor. Cookies collected with addCookie live
 * in the instance and are written only by sendRedirect.
 */
package com.privitra.http.handler;

import com.privitra.bh;
import com.privitra.http.HttpOutStream;
import com.privitra.http.HttpTool;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class HttpResponse {
	private HttpOutStream output;

	public HttpResponse(HttpOutStream output)
	{
		this.output = output;
	}

	public HttpOutStream getOuputStream()
	{
		return output;
	}
	
	
	

	private static final void writeCookie(HttpOutStream output, ArrayList<String> cookies) throws IOException
	{
		for(String c : cookies)
		{
			output.writeln("Set-Cookie: "+c);
		}
	}
	
	private final void writeCookie() throws IOException
	{	
		writeCookie(output, cookies);
	}

	
	/**
	 * Content-Length is the character count of loc, which is also sent as the body. An IOException
	 * is printed and not rethrown, leaving whatever was already written on the stream.
	 */
	public void sendRedirect(String loc)
	{
		 try {
			output.writeln("HTTP/1.1 302 Found");
			 output.writeln("Location: "+loc);
			    output.writeln("Content-Type: text/plain");
			    output.writeln("Content-Length: "+loc.length());
			    output.writeln("Content-Type: text/plain; charset=ISO-8859-1");
			    output.writeln("Connection: close");
			    writeCookie();
			    output.writeln();	// write separate line
			    output.write(loc);
			    output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	   
	}
	
	
	private ArrayList<String> cookies = new ArrayList<String>();
	public void addCookie(String name, String value, String path)
	{
		// The short form passes no domain and a maxAge of 0, so no Expires part is added.
		addCookie(name,value,null,path,0);
	}
	
	public void addCookie(String name, String value, String domain, String path, long maxAge)
	{
		String cc = createCookie(name, value, domain, path, maxAge);
		cookies.add(cc);
	}
	
	/**
	 * Builds name=value with the value passed through HttpTool.encode, then the optional Domain,
	 * Expires and Path parts. maxAge is in seconds, so 3600 puts Expires 3,600,000 ms past now; 0
	 * or less omits Expires, which makes it a session cookie.
	 */
	public static String createCookie(String name, String value, String domain, String path, long maxAge)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(name+"="+HttpTool.encode(value));
		
		if(domain!=null)
			sb.append("; Domain="+domain);
		
		if(maxAge>0)
		{
			Date d = new Date();
			d.setTime(d.getTime()+1000*maxAge);
			DateFormat df = new SimpleDateFormat("dd MMM yyyy kk:mm:ss z");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			sb.append("; Expires="+df.format(d));
		}
		
		if(path!=null)
			sb.append("; Path="+path);
		return sb.toString();
	}
	
	/**
	 * Always answers with status 500 and the throwable's message as the plain-text body.
	 */
	public static void writeError(HttpOutStream output, Throwable e)
	{
		sendText(output, e.getMessage(), 500);
	}
	
	public static void sendText(HttpOutStream output, String text)
	{
		sendText(output, text, 0);
	}

	public static void sendText(HttpOutStream output, String text, int statusCode)
	{
		sendText(output, text, statusCode, "text/plain");
	}

	public static void sendText(HttpOutStream output, String text, int statusCode, String mimeType)
	{
		sendText(output, text, statusCode, mimeType, null);
	}

	public static void sendText(HttpOutStream output, String text, int statusCode, String mimeType, String cookie)
	{
		// When bh.a_3 has no entry for statusCode, such as the 0 passed by the two-argument
		// overload, the line becomes HTTP/1.1 200 OK. Otherwise HTTP/1.1 is followed by the code
		// and the looked-up text.
		String statusLine = bh.a_3.get(statusCode);
		
		if(statusLine == null)
			 statusLine = "HTTP/1.1 200 OK";
		else
			statusLine = "HTTP/1.1 " +statusCode+" "+statusLine;
		
		 try {
			 output.writeln(statusLine);
			    output.writeln("Content-Type: "+mimeType+"; charset=ISO-8859-1");
			    output.writeln("Content-Length: "+text.length());
			    output.writeln("Connection: close");
			    // The bytes of bh.j, and of bh.a() when it is present, go after the fixed headers
			    // and before the cookie line and the blank line that ends the header block.
			    output.write(bh.j);
				
			    if(bh.a()!=null)
			    	output.write(bh.a());
			    
			    if(cookie!=null)
			    	output.writeln("Set-Cookie: "+cookie);
			    
				output.writeln();	// write separate line
			    output.write(text);
			    output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	   
	}
	
	/**
	 * Uses the same layout as sendText, but with status 401, an empty body and a Basic challenge
	 * header; bh.k is written in addition to bh.j.
	 */
	public static void sendBaiscAuthReq(HttpOutStream output)
	{
		 try {
			output.writeln("HTTP/1.1 401 "+bh.a_3.get(401));
			 output.writeln("Content-Type: text/plain");
			    output.writeln("Content-Length: 0");
			    output.writeln("Content-Type: text/plain; charset=ISO-8859-1");
			    output.writeln("Connection: close");
			    output.writeln("WWW-Authenticate: Basic realm=\"Credentials for Remote Connection\"");
			    output.write(bh.k);
			    output.write(bh.j);
			    
			    if(bh.a()!=null)
			    	output.write(bh.a());
				
				output.writeln();	// write separate line
			    output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	   
	}
	
	public void sendText(String text, int statusCode)
	{
		sendText(output, text, statusCode);
	}
	
	public void sendJson(String data, int statusCode)
	{
		sendText(output, data, statusCode, "application/json");
	}
	
	/**
	 * The text is inserted as it is, so errorJson("bad") gives {"error":"bad"}.
	 */
	public static String errorJson(String error)
	{
		return "{\"error\":\""+error+"\"}";
	}
}
