package de.norrivia.client.util;

import de.norrivia.client.NorriviaCOALA;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SystemEntityResolver implements EntityResolver {

	public SystemEntityResolver() {return;}

	/**
	 * Resolve an external entity. The file name is taken from the last
	 * path segment of the system id and loaded from the class path.
	 */
	public InputSource resolveEntity (String name, String uri)
		throws IOException, SAXException
	{
		try {
			String fileName = uri.substring( uri.lastIndexOf('/')+1);
			if(NorriviaCOALA.m_DEBUG_ON)System.out.println("entity to load: "+fileName);
			ClassLoader cl = getClass().getClassLoader();

			URL url = cl.getResource(fileName);
			if(url == null){
				System.err.println("name "+name);
				System.err.println("uri "+uri);
				System.err.println("Resource "+fileName+" nicht gefunden!");
			}

			return new InputSource (url.openStream());
		}
		catch (Exception e) {
			if(NorriviaCOALA.m_DEBUG_ON)System.out.println("SystemEntityResolver: "+e);
			if(NorriviaCOALA.m_DEBUG_ON)e.printStackTrace();
			return null;
		}
	}
} //SystemEntityResolver
