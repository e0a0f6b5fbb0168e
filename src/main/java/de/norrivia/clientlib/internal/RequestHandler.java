/*
 * Sends a request string to one of the configured servers by HTTP POST and returns the reply body
 * as one string. executeOperation reads the procedure name from the request header, chooses the
 * order in which the servers from Env are tried, and calls communicateXML for each until one
 * answers. communicateXML may set a JVM-wide HTTP proxy with basic proxy login, posts the request
 * in ISO-8859-1 and reads the reply. Any failure, including every server failing, reaches the
 * caller as a RuntimeException.
 */
package de.norrivia.clientlib.internal;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.Env;
import de.norrivia.util.xml.Norrivia_THeader;

import iaik.utils.Base64OutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.Random;

public class RequestHandler {

	private static boolean m_DEBUG_ON = NorriviaCOALA.m_DEBUG_ON;
	public static final String m_XML_ENC = "ISO-8859-1";

  /**
   * The shorter overloads pass empty strings, which communicateXML treats as no proxy and no proxy
   * login.
   */
  public static Object executeOperation (Object params) {
      return RequestHandler.executeOperation(params, "", "", "","");
  }

  public static Object executeOperation (Object params, String strIPProxi, String strPortProxi) {
    	return RequestHandler.executeOperation(params, strIPProxi, strPortProxi, "","");
  }


  public static Object executeOperation (Object params, String strIPProxi, String strPortProxi, String username, String password) {
    // A non-String argument throws ClassCastException here, outside the try, so it is not wrapped.
    String para  = (String)params;
    String ergebnis = "Error";
    try{
	Norrivia_THeader th = new Norrivia_THeader((String)params);
    	String [] ipArray = Env.getInstance().getUrl();
    	Random rnd = new Random();
    	// With an empty server list nextInt throws, and the outer catch wraps that exception.
    	int zufall = rnd.nextInt(ipArray.length);
    	String fehler = "";

	int n = 0;
	// NorriviaLohn and NorriviaFT start at a random server, all others try the servers in order
	if(!th.getVerfahren().equalsIgnoreCase("NorriviaLohn") && !th.getVerfahren().equalsIgnoreCase("NorriviaFT")){
  		String strUrl = ipArray[0];
  		int letzte = ipArray.length - 1;
  		// Stops at the first server that answers; each failure stores the exception text and moves
  		// on, so fehler is empty only after a success.
  		while(n <= letzte){
   			strUrl = ipArray[n];
   			try{
    				ergebnis = RequestHandler.communicateXML(para, strUrl, strIPProxi, strPortProxi, username, password);
    				fehler = "";
    				break;
   			}catch(Exception ex){
    				fehler = ex.toString();
    				n++;
   			}
  		}
  	}
  	else{
  		String strUrl = ipArray[zufall];
  		if(m_DEBUG_ON)System.out.println(strUrl);
  		while(n < ipArray.length){
   			// Wraps around the list: with three servers and zufall 1 the order is 1, 2, 0, so each
   			// server is tried once.
   			strUrl = ipArray[(n+zufall)%ipArray.length];
   			try{
    				ergebnis = RequestHandler.communicateXML(para, strUrl, strIPProxi, strPortProxi, username, password);
    				fehler = "";
    				break;
   			}catch(Exception ex){
    				fehler = ex.toString();
    				n++;
   			}
  		}
  	}
  	// This RuntimeException is caught below and rethrown with the data transfer prefix and its
  	// message.
  	if(!fehler.equalsIgnoreCase("")){

		throw new RuntimeException("Servlet not reachable: "+fehler);


  	}
  	else{
  		return ergebnis;
  	}
    }
    catch(Exception ex){
        throw new RuntimeException("Fehler beim Datentransfer: "+ex.getMessage());
    }
  }


  private static java.lang.String communicateXML(String params, String strUrl ) throws  Exception{
          return RequestHandler.communicateXML(params, strUrl,"","","","");
  }


  private static java.lang.String communicateXML(String params, String strUrl, String strIPProxi, String strPortProxi, String username, String password ) throws  Exception{

      if(m_DEBUG_ON)System.out.println("ProxyIp "+strIPProxi);
      if(m_DEBUG_ON)System.out.println("ProxyPort "+strPortProxi);
      if(m_DEBUG_ON)System.out.println("Username "+username);

      boolean authentIt = false;
      String encodedAuthentInfo=null;

      // The proxy settings go into the system properties and are not cleared here, so they stay in
      // force for later connections in this JVM.
      if((!strIPProxi.equalsIgnoreCase("")) && (!strPortProxi.equalsIgnoreCase("")) )
      {
          Properties props =System.getProperties();
          props.put("http.proxyHost", strIPProxi);
          props.put("http.proxyPort", strPortProxi);
	      // The login is used only when a proxy is set and both name and password are non-empty;
	      // it becomes the Base64 form of "username:password".
	      if((!username.equalsIgnoreCase("")) && (!password.equalsIgnoreCase("")))
          {
            try
	        {

                ByteArrayOutputStream by = new ByteArrayOutputStream();
                Base64OutputStream b64 = new Base64OutputStream(by);
                b64.write(new StringBuffer(String.valueOf(username)).append(":").append(password).toString().getBytes());
                b64.flush();
                encodedAuthentInfo=new String(by.toByteArray());
                authentIt = true;
            }
            catch(Exception ecep)
            {
                throw new Exception("Ihr Passwort, Benutzername konnte nicht Base64 codiert werden: "+ecep.toString());
            }
          }
      }


      if(m_DEBUG_ON)
      {
          System.out.println("######################################################");
          System.out.println("### RequestHandler:                                ###");
          System.out.println("######################################################");
      }


  	URL url = null;
  	URLConnection urlConn = null;
  	String anfrage = "";

  	String result = "Error";

      try {

      	url=new URL(strUrl);
  		anfrage=params+"  " ;

      	Properties p =System.getProperties();
	      // The connect timeout is set through a JVM-wide property before the connection is
	      // opened, so it also applies to later connections.
	      p.put("sun.net.client.defaultConnectTimeout", NorriviaCOALA.m_MILLISECTIMEOUT);

	      System.setProperties(p);

  		urlConn = url.openConnection();
	    urlConn.setDoInput(true);
    	urlConn.setDoOutput(true);
    	urlConn.setUseCaches(false);
    	urlConn.setRequestProperty("Content-type","application/x-www-form-urlencoded");

        if(authentIt)
        {
            urlConn.setRequestProperty("Proxy-Authorization","Basic "+encodedAuthentInfo);
        }

        OutputStream os = null;
        try
        {
        	// A failure to open the output stream becomes a RuntimeException, which the catch
        	// below passes on unchanged.
        	os = urlConn.getOutputStream();
        	if(m_DEBUG_ON) System.out.println("## urlConnection ist:   >>>"+urlConn.toString()+"<<<");
        }
        catch(Exception ex)
        {
            if(m_DEBUG_ON)
            {
                System.err.println(ex.toString());
                ex.printStackTrace(System.err);
            }
            throw new RuntimeException("Servlet not reachable: "+ex.toString());
        }

   		byte[] sendByte = anfrage.getBytes("ISO-8859-1");
		os.write(sendByte);
		os.flush();
		os.close();

  		// die Antwort holen
  		BufferedReader in = null;
  		InputStream is=urlConn.getInputStream();

       	InputStreamReader isr = new InputStreamReader(is, "ISO-8859-1");

        in = new BufferedReader(isr);
        String contents=null;
        StringBuffer temp = new StringBuffer();
        int i = 0;
        // Lines are joined without separators, so a multi-line reply comes back as a single line.
        while((contents=in.readLine())!=null){
             i++;
            temp.append(contents);
        }
        result= temp.toString();
        in.close();

  		return result;
        }
        catch(Exception ex){
        // RuntimeExceptions pass through as they are and checked ones are wrapped, so
        // executeOperation treats either as a failed server.
        if(ex instanceof RuntimeException) throw (RuntimeException) ex;
        if(m_DEBUG_ON){
          System.err.println("RequestHandler: "+ex.toString());
          ex.printStackTrace( System.err );
        }
        throw new RuntimeException(ex.toString());
      }
  }
}
