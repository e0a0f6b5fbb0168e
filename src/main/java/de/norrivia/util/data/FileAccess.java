/*
 * Static helpers read files into a String or a Vector of lines, write Strings and Vectors back,
 * copy files, and read or update INI-style "[section]" / "key=value" files. getIniValue and
 * setIniValue both parse the lines from readFileToVector, and setIniValue rewrites the whole file
 * through writeVectorToFile. A logger shared by all callers starts as null and is created lazily
 * by initClassLogger; readFileToString2 calls it before using the logger.
 */
package de.norrivia.util.data;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * hier sollen Funktionen untergebracht werden, die zum Lesen und Schreiben
 * von Dateien dienen.
  
 */

public class FileAccess {
	
	/**
	 * Used only by readFileToString2; ISO-8859-1 maps each byte to exactly one char, so no input
	 * byte sequence fails to decode.
	 */
	private static final String m_XML_ENC="ISO-8859-1";

    /**
     * writeVectorToFile appends this after every element, the last one included.
     */
    public static final String m_LINESEP = System.getProperty("line.separator");    
	/**
	 * copyFile joins the target directory and file name with this.
	 */
	public static final String m_FILESEP = System.getProperty("file.separator");

	/**
	 * Shared by all callers and filled lazily by initClassLogger.
	 */
	private static CoalaLogger classLogger = null;
        
	/**
	 * All other members are static; creating an instance only makes sure the shared logger exists.
	 */
	public FileAccess() {
		initClassLogger();
	}

	//############################################################################
	public static void makeDir(String fileName) throws Exception {
		File myFile = new File(fileName);

		// A missing directory is created with all missing parents; the result of mkdirs is not
		// checked, so a failed creation raises nothing here.
		if (new Boolean(myFile.exists()).equals(Boolean.FALSE))
			myFile.mkdirs();

		return;
	}


	//############################################################################
	public static String readFileToString(String fileName) throws Exception {
		// An empty fileName returns "" without touching the disk.
		String strFile = "";

		try {
			if (!fileName.equalsIgnoreCase("")) {

			    File myFile = new File(fileName);

				if (new Boolean(myFile.exists()).equals(Boolean.FALSE))
					throw new FileNotFoundException();

				BufferedInputStream myBis = new BufferedInputStream(new FileInputStream(myFile.getAbsolutePath()));
				// Each byte is widened to a char, so byte 0xE4 becomes U+00E4; reading stops as
				// soon as available() reports 0.
				while (myBis.available() > 0)
					strFile += (char)myBis.read();

				//alles wieder schliessen...
				myBis.close();
			}
			return strFile;
		}
		catch (Exception e) {
			throw e;
		}
	}

	public static String readFileToString2(String fileName) throws Exception {

		/*****************************************/

		String SFUNC = "readFileToString2";
		initClassLogger();
		// The clone gets the function name, so the shared classLogger is left unchanged.
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);  
		if (NorriviaCOALA.m_DEBUG_ON){
			logger.entering();
		}


		/*****************************************/    	
		
		String line = null;
		// Lines are appended without separators, so a file holding "a" and "b" on two lines yields
		// "ab".
		StringBuffer strBuf = new StringBuffer("");
		InputStream is = null;
		try {
			if (!fileName.equals("")) {

				File fileX = new File(fileName);

				// open input file as InputStream (from URL)
				if (NorriviaCOALA.m_DEBUG_ON){ 
					logger.finest("open InputStream for file:"+fileName);
				}
				is = fileX.toURL().openStream();
				
				//Encoding explizit angeben
				InputStreamReader isr = new InputStreamReader(is,m_XML_ENC);				
				
				BufferedReader reader = new
				BufferedReader(isr);

 				//Daten einlesen
				if (NorriviaCOALA.m_DEBUG_ON){ logger.finest("got InputStream...");}

				//Input auslesen, sobald der Reader bereit ist (eine leere Datei wird nie bereit)
				for(int versuchsZaehler = 0; versuchsZaehler<100000;  versuchsZaehler++){
					// An empty file is read at once because its reader never reports ready;
					// setting the counter to 100001 ends the loop after this pass.
					if(reader.ready() || fileX.length() == 0) {
						versuchsZaehler = 100001;
						for (line = reader.readLine(); line != null;  line =
  							 reader.readLine()) {
							strBuf.append(line);
						}
						reader.close();
					}
					// If the reader is still not ready on pass 99999, the read fails with an
					// exception naming the file.
					if(versuchsZaehler == 99999) {
						throw(new Exception("Einlesen von "+fileName+" nicht m\u00f6glich."));
					}	
				}
				is.close();

			}
			if (NorriviaCOALA.m_DEBUG_ON){
				logger.finest("file read:"+fileName);
			}
			if (NorriviaCOALA.m_DEBUG_ON){
				logger.exiting();
			}
			return strBuf.toString();
		}
		catch (Exception e) {
			// On failure the stream is closed, close errors are ignored, and the original
			// exception is rethrown.
			try {
				is.close();
			} catch (Exception c) {}
		throw e;
		}   // ende try Block
    }

	//############################################################################
	public static Vector readFileToVector(String fileName) throws Exception {

		String line = null;
		// One element per line, without line terminators; an empty fileName returns this empty
		// Vector.
		Vector listed = new Vector();
		InputStream is = null;

		try {
			if (!fileName.equalsIgnoreCase("")) {

				File fileX = new File(fileName);

				// open input file as InputStream (from URL)
				is = fileX.toURL().openStream();
				// Decodes with the platform default charset, unlike readFileToString2.
				BufferedReader reader = new
				BufferedReader(new InputStreamReader(is));

 				//Daten einlesen

				//Input auslesen, sobald der Reader bereit ist (eine leere Datei wird nie bereit)
				for(int versuchsZaehler = 0; versuchsZaehler<100000;  versuchsZaehler++){
					if(reader.ready() || fileX.length() == 0) {
						versuchsZaehler = 100001;
						for (line = reader.readLine(); line != null;  line =
  							 reader.readLine()) {
							listed.addElement(line);
						}
						reader.close();
					}
					if(versuchsZaehler == 99999) {
						throw(new Exception("Einlesen von "+fileName+" nicht m\u00f6glich."));
					}
				}
				is.close();
				return listed;
			}
			else {
				return listed;
			}
		}
		catch (Exception e) {
			try {
				is.close();
			} catch (Exception c) {}
			throw e;
		}
  }


	//############################################################################
	public static void writeVectorToFile(String fileName, Vector vector)
                                                        throws Exception {
		try {
			// FileWriter creates or truncates the file; each element goes through string
			// concatenation, so a null element is written as "null".
			FileWriter out = new FileWriter(fileName);

			int i;
			int count = vector.size();

			for (i = 0; i < count; i++)
				out.write(vector.get(i) + m_LINESEP);

			out.close();
			return;
		}
		catch (Exception e) {
			throw e;
		}
	}

	//############################################################################
	public static void writeStringToFile(String fileName, String string)
                                                        throws Exception {
		try {
			// Replaces the file contents; no line separator is added at the end.
			FileWriter out = new FileWriter(fileName);

			int i = 0;

			out.write(string);

			out.close();
			return;
		}
		catch (Exception e) {
			throw e;
		}
		
	}



	public static void writeStringToFile2(String fileName, String string)
                                                        throws Exception {
		try {
			File file = new File(fileName);

			//write to a file
			if( file.exists() ) {
				// An existing file is deleted and recreated before writing; the writer uses the
				// platform default charset.
				file.delete();
			}

			file.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(string);
			osw.flush();
			
			osw.close();

			return;
		}
		catch (Exception e) {
			throw e;
		}
		
	}




    public static void copyFile(String src, String destPfad, String DestName) throws IOException {
        FileInputStream is = null;
        FileOutputStream os = null;

        try {
            File file = new File(src);
            File destiFile = new File(destPfad);
            // The target directory and its missing parents are created before the copy.
            destiFile.mkdirs();
            is = new FileInputStream(file);
            os = new FileOutputStream(destPfad + m_FILESEP  + DestName);

            byte[] buf = new byte[4096];
            int read = 0;
            // Copies in 4096-byte chunks until read returns -1.
            while((read = is.read(buf)) != -1) {
                os.write(buf, 0, read);
                os.flush();
            }
            System.out.println("file " + src + " copied successfully to: " + destPfad+m_FILESEP+DestName);
        }
        catch (Exception ex) {
            // Any failure is printed and replaced by a generic IOException that does not carry the
            // original exception.
            System.out.println("copy file, exception occured: " + ex.getMessage());
            throw new IOException("unable to copy file");
        }
        finally {
            // Both streams are closed here in every case, and close errors are ignored.
            try {
                is.close();
            } catch (Exception e) {}
            try {
                os.close();
            } catch (Exception e) {}
        }
    } // Ende Methode




	/**
	 * Section and key match case-insensitively and values are trimmed; for lines "[db]" and "host
	 * = x", getIniValue("DB", "HOST", d, f) returns "x", and a missing file returns defaultValue.
	 */
	public static String getIniValue(String section,
									 String key,
									 String defaultValue,
									 String iniFile) throws Exception {

		String rc = defaultValue;

		try {
			Vector iniVector = FileAccess.readFileToVector(iniFile);

			if (iniVector.isEmpty())
				rc = defaultValue;

			int anz = iniVector.size();
			String sectV = "";
			String keyV = "";
			String valueV = "";
			String inhV = "";
			int indexIst = -1;

			for (int i = 0; i < anz; i++) {
				keyV = ""; valueV = "";
				// A trimmed line starting with "[" becomes the current section for all following
				// lines.
				inhV = iniVector.get(i).toString().trim();
				if (inhV.startsWith("["))
					sectV = iniVector.get(i).toString().trim();
				else {
					// The first line has to be a section header; a blank or key line there raises
					// an exception.
					if (i == 0)
						throw new Exception(
							"fehlerhafter Aufbau der iniDatei " + iniFile);

					// The line is split at the first '=', so "a=b=c" gives key "a" and value
					// "b=c"; a line without '=' is a key with an empty value.
					indexIst = inhV.indexOf("=");

					if (indexIst == -1) {
						keyV = inhV.trim();
						valueV = "";
					}
					else {
						keyV = inhV.substring(0, indexIst).trim();
						valueV = inhV.substring(indexIst + 1).trim();
					}

					// The loop does not stop at a match, so a later duplicate key in the same
					// section wins; an empty value falls back to defaultValue.
					if ((sectV.equalsIgnoreCase("[" + section + "]"))
						&& (keyV.equalsIgnoreCase(key))) {
						if (valueV.equals(""))
							rc = defaultValue;
						else
							rc = valueV;
					}
				} // Ende der Zeile war ein Inhalt
			} // Ende der Schleife über das gesamt Dokument
		}
		catch (FileNotFoundException e) {
			//sicher gibt es das file gar nicht, also defaultValue
			return defaultValue;
		}
		catch (Exception e) {
			throw e;
		}

		return rc;

	} // Ende Methode getIniValue


	/**
	 * Reads the file, then replaces, inserts or appends the entry in memory, and writes every line
	 * back.
	 */
	public static void setIniValue( String section,
		                             String key,
		                             String value,
		                             String iniFile )
                                               throws Exception {
		                               	
		boolean sectionGefunden = false;
		boolean keyValueExistieren = false;
		int indexOfRightSection = -1;

		try {
			Vector iniVector = FileAccess.readFileToVector(iniFile);

			// An empty file gets the section and the entry; if the file cannot be read, the
			// exception propagates and nothing is written.
			if (iniVector.isEmpty()) {
				//leeres File, erzeuge Sektion und den Eintrag
					iniVector.addElement("[" + section + "]");
					iniVector.addElement(key + "=" + value);
					keyValueExistieren = true;
			}
			else {
				int anz = iniVector.size();
				String sectV = "";
				String keyV = "";
				String valueV = "";
				String inhV = "";
				int indexIst = -1;

				for (int i = 0; i < anz; i++) {
					keyV = ""; valueV = "";
					inhV = iniVector.get(i).toString().trim();
					if (inhV.startsWith("[")) {
						sectV = iniVector.get(i).toString().trim();
						// If the section header occurs more than once, the index of the last one
						// is kept.
						if (sectV.equalsIgnoreCase("[" + section + "]")) {
							sectionGefunden = true;
							indexOfRightSection = i;
						}

					}
					else {
						if (i == 0)
							throw new Exception(
							  "fehlerhafter Aufbau der iniDatei " + iniFile);
						// Every line in a matching section whose key matches is replaced by
						// key=value, in the caller's spelling of the key.
						if (sectV.equalsIgnoreCase("[" + section + "]")) {
							indexIst = inhV.indexOf("=");
							if (indexIst == -1)
								keyV = inhV.trim();
							else
								keyV = inhV.substring(0, indexIst).trim();
							if (keyV.equalsIgnoreCase(key)) {
								//Wert mit angegebener Section und Key gefunden
								//Wert ueberspeichern
								iniVector.setElementAt(key + "=" + value, i);
								keyValueExistieren = true;
							}
						}
					} // Ende der Zeile war ein Inhalt
				} // Ende der Schleife über das gesamt Dokument
			}

			// Key noch nicht vorhanden: in bestehende Sektion einfuegen
			// oder Sektion samt Key anhaengen, danach Datei schreiben
			if (!keyValueExistieren) {
				if (sectionGefunden) {
					// The new entry goes directly after the header, so ["[a]", "x=1"] with key y
					// and value 2 becomes ["[a]", "y=2", "x=1"].
					iniVector.insertElementAt(key + "=" + value, indexOfRightSection+1);
					keyValueExistieren = true;
				}
				else {
					// A section that is not found is appended at the end together with the entry.
					iniVector.addElement("[" + section + "]");
					iniVector.addElement(key + "=" + value);
					keyValueExistieren = true;
				}
			}
			// The file is rewritten in each case, with platform line separators.
			FileAccess.writeVectorToFile(iniFile, iniVector);
		}
		catch (Exception e) {
			throw e;
		}
	} // Ende Methode


	private static void initClassLogger(){
		try {
			// The logger is looked up only while classLogger is null, so after the first
			// successful lookup every caller shares that one logger.
			if (classLogger == null) {
				CoalaLogManager logManager = CoalaLogManager.getLogManager();
				classLogger = (CoalaLogger) logManager.getClassLogger(CoalaLogger.class.getName(), FileAccess.class.getName());
			}
		} catch (RuntimeException e) {
			// Runtime failures are reported on standard output and rethrown, so classLogger
			// stays null and the next call tries again.
			System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. Check Logger.properties and coala.config");
			e.printStackTrace();
			throw e;
		}
	}


} // Ende Klasse
