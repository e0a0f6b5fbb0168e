package de.norrivia.util.intern;

import de.norrivia.client.NorriviaCOALAAlg;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.Norrivia_ReturnCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the Exceptions of the system.
 * <br>Capsules the Exceptions in an Norrivia-Exception and get details out of them.
 * <br>Logs these Details with the logger of the calling class.
 * <br> The norrivia corresponding Returncodes are set in the norriviaReturnCode attribute.
 */

public class CoalaExceptionHandler{
  /** Defines wheather if the debugInfos have to be logged or not*/
  private static final boolean DEBUG_ON = false;

  /**
   * Error number used when the caller passes no errorCode.
   */
  public static final String UNEXPECTED_ERROR_CODE = "01008001";

  public static final String UNEXPECTED_ERROR_STACK_TXT = "Unerwarteter Fehler";

  public static final String UNEXPECTED_ERROR_MESSAGE = "Unerwarteter Fehler";

  /**
   * Overwritten by both handle methods and by logError when it gets a non-null throwable. The
   * stack-line helpers read only this field, so they always describe the most recent one.
   */
  protected Throwable lastException = null;

  /**
   * returncode as norrivia structure
   */
  protected Norrivia_ReturnCode norriviaReturnCode;

  /**
   * Creates a new exception handler, initializes the norrivia return-code
   */
  public CoalaExceptionHandler() {
    // A fresh handler reports success ("0"/"OK") until one of the handle methods is called.
    norriviaReturnCode = new Norrivia_ReturnCode();
    norriviaReturnCode.setRueckgabecode(Norrivia_ReturnCode.NO_ERROR);
    norriviaReturnCode.setRueckgabetext("OK");
    norriviaReturnCode.setStacktext("OK");
    norriviaReturnCode.setStackcode(Norrivia_ReturnCode.NO_ERROR);
  }

  /**
	 * Determines recognizable attributes of the exception and sets the
	 * NorriviaReturnCode by them;
	 * After that rethrows the current exception 
	 *
	 * @param e current exception
	 * @param classInfos classname + functionname of method where exception occured
	 * @param errorCode returncode if current exception isnt recognizable
	 * @param stackText stack-text if current exception isnt recognizable
	 * @param klartextMessage message if current exception isnt recognizable
	 * @throws NorriviaException wrapped initial exception 
	 */
	public void handleAndRethrowException(Exception e, String classInfos, String errorCode, 
			String stackText, String klartextMessage) throws NorriviaException {
		// Recorded before branching, so the stack helpers also see an NorriviaException that is
		// rethrown unchanged.
		setLastException(e);
		// is throwable a norriviaException ?
		if ((e instanceof NorriviaException)) {
			// An NorriviaException is passed through as the same object, not wrapped. Its error
			// number fills both return-code fields.
			NorriviaException ee = (NorriviaException) e;
			String returnCodeNr = ee.getFehlerNr();
			String stackTxt = ee.getMessage();
			String rueckgabeTxt = "";
			// The info text is preferred for the return text; only an empty info falls back to the
			// message.
			if (ee.getInfo().equalsIgnoreCase("")) {
				rueckgabeTxt = ee.getMessage();
			}
			else {
				rueckgabeTxt = ee.getInfo();
			}
			norriviaReturnCode.setRueckgabecode(returnCodeNr);
			norriviaReturnCode.setStackcode(returnCodeNr);
			norriviaReturnCode.setStacktext(stackTxt);
			norriviaReturnCode.setRueckgabetext(rueckgabeTxt);
			throw ee;
		}

		// is no norrivia-exception, so handle it
		String returnCodeNr;
		// Null and "" both count as "not given" for errorCode, klartextMessage and stackText.
		if ((errorCode == null) || ("".equals(errorCode))) {
			returnCodeNr = UNEXPECTED_ERROR_CODE;
		}
		else
			returnCodeNr = errorCode;
		String rueckgabeTxt;
		if ((klartextMessage == null) || ("".equals(klartextMessage))) {
			rueckgabeTxt = "Unerwarteter Fehler. Sollte dieser Fehler wiederholt auftreten, wenden Sie sich bitte an Ihren Softwarehersteller.";
		}
		else
			rueckgabeTxt = klartextMessage;
		if ((stackText == null) || ("".equals(stackText)))
			stackText = classInfos + ": " + e.getMessage();
		// The return-code stack text adds classInfos in front and ", ExMessage: " plus the
		// original message at the end.
		String stackTxt = classInfos + ": " + stackText + ", ExMessage: " + e.getMessage();
		NorriviaException ex = new NorriviaException(stackText, returnCodeNr,
				rueckgabeTxt);
		// The original exception stays reachable as the cause, which logError prints.
		ex.initCause(e);
		norriviaReturnCode.setRueckgabecode(returnCodeNr);
		norriviaReturnCode.setStackcode(returnCodeNr);
		norriviaReturnCode.setStacktext(stackTxt);
		norriviaReturnCode.setRueckgabetext(rueckgabeTxt);
		throw ex;
	}

  /**
	 * Determines recognizable attributes of the exception and sets the
	 * NorriviaReturnCode by them;
	 * After that returnes the current NorriviaException 
	 *
	 * @param e current exception
	 * @param classInfos classname + functionname of method where exception
	 *        occured
	 * @param errorCode return-code if current exception isnt recognizable
	 * @param stackText stack-text if current exception isnt recognizable
	 * @param klartextMessage message if current exception isnt recognizable
	 * @return NorriviaException
	 */
	public NorriviaException handleException(Exception e, String classInfos, String errorCode, String stackText, String klartextMessage) {
		// Same mapping as handleAndRethrowException, but the result is returned instead of thrown.
		NorriviaException norriviaException = null;
		setLastException(e);
		// is throwable a norriviaException ?
		if ((e instanceof NorriviaException)) {
			NorriviaException ee = (NorriviaException) e;
			String returnCodeNr = ee.getFehlerNr();
			String stackTxt = ee.getMessage();
			String rueckgabeTxt = "";
			if (ee.getInfo().equalsIgnoreCase("")) {
				rueckgabeTxt = ee.getMessage();
			}
			else {
				rueckgabeTxt = ee.getInfo();
			}
			norriviaReturnCode.setRueckgabecode(returnCodeNr);
			norriviaReturnCode.setStackcode(returnCodeNr);
			norriviaReturnCode.setStacktext(stackTxt);
			norriviaReturnCode.setRueckgabetext(rueckgabeTxt);
			norriviaException = ee;
		} else {
			// is no norrivia-exception, so handle it
			String returnCodeNr;
			String stackTxt;
			if ((errorCode == null) || ("".equals(errorCode)))
				returnCodeNr = UNEXPECTED_ERROR_CODE;
			else
				returnCodeNr = errorCode;
			if ((klartextMessage == null) || ("".equals(klartextMessage))) {
				klartextMessage = "Unerwarteter Fehler. Sollte dieser Fehler wiederholt auftreten, wenden Sie sich bitte an Ihren Softwarehersteller.";
			}
			// The message becomes classInfos + ": " + stackText, or classInfos + ": " +
			// e.getMessage() when stackText is empty.
			if ((stackText == null) || ("".equals(stackText)))
				stackTxt = classInfos + ": " + e.getMessage();
			else
				stackTxt = classInfos + ": " + stackText;
			
			NorriviaException ex = new NorriviaException(stackTxt, returnCodeNr,
					klartextMessage);
			ex.initCause(e);
			norriviaReturnCode.setRueckgabecode(returnCodeNr);
			norriviaReturnCode.setStackcode(returnCodeNr);
			norriviaReturnCode.setStacktext(stackTxt);
			norriviaReturnCode.setRueckgabetext(klartextMessage);
			norriviaException = ex;
		}
		return norriviaException;
	}

	/**
	 * Hands back all params in a Norrivia_ReturnCode structure
	 */
	public Norrivia_ReturnCode getNorriviaReturnCode() {
		return this.norriviaReturnCode;
	}

	/**
	 * Set the attribute norriviaReturnCode on a default-values
	 */
	public void resetNorriviaReturnCode() {
		// Replaces the object instead of changing it, so a reference obtained earlier from
		// getNorriviaReturnCode keeps its old values. The default text here is "Signatur OK", not
		// the constructor's "OK".
		norriviaReturnCode = new Norrivia_ReturnCode();
		norriviaReturnCode.setRueckgabecode(Norrivia_ReturnCode.NO_ERROR);
		norriviaReturnCode.setRueckgabetext("Signatur OK");
		norriviaReturnCode.setStacktext("Signatur OK");
		norriviaReturnCode.setStackcode(Norrivia_ReturnCode.NO_ERROR);
	}

	/**
	 * Concatinate the classname and the functionname to one string
	 *
	 * @param sClass classname
	 * @param sfunc functionname
	 * @return concatenated String
	 */
	public static String constructClassInfos(String sClass, String sfunc) {
		// Example: "Foo" and "bar" give "Foo, bar: ", so the result already ends with ": ".
		StringBuffer info = new StringBuffer();
		info.append(sClass);
		info.append(", ");
		info.append(sfunc);
		info.append(": ");
		return info.toString();
	}

	/**
	 * @return Returns the lastException.
	 */
	public Throwable getLastException() {
		return lastException;
	}

	/**
	 * @param lastException The lastException to set.
	 */
	public void setLastException(Throwable lastException) {
		this.lastException = lastException;
	}

	/**
	 * Returns the topmost stack trace lines of the last exception.
	 *
	 * @param numberOfLines maximum number of lines
	 * @return the stack lines, or "no Stacktrace found"
	 */
	public String getLastStackLines(int numberOfLines) {
		String ret = "no Stacktrace found";
		if (null!=lastException){
			StringBuffer buffer = new StringBuffer();
			StackTraceElement[] elements = lastException.getStackTrace();
			if (null!=elements){
				// Clamped to the trace length; zero or negative counts produce no lines.
				if (numberOfLines>elements.length){
					numberOfLines=elements.length;
				}
				// An empty trace returns "" rather than "no Stacktrace found". A non-empty one
				// starts with a line break.
				if (elements.length>0){
					buffer.append("\r\n");
				}
				for (int i = 0; i < numberOfLines; i++) {
					StackTraceElement element = elements[i];
					if (null!=element){
						buffer.append(element.toString());
						// Lines are joined by ",\r\n" with none after the last.
						if (i<numberOfLines-1){
							buffer.append(",\r\n");
						}
					}
				} // of for
				ret = buffer.toString();
			} // elements
		} // lastException
		return ret;
	}
	
	
	
	/**
	 * Returns the topmost stack trace lines of the last exception, followed by
	 * all further lines that mention the method of the first line.
	 *
	 * @param numberOfLines maximum number of leading lines
	 * @return the stack lines, or "no Stacktrace found"
	 */
	public String getLastStackLinesWithCause(int numberOfLines) {
		String ret = "no Stacktrace found";
		if (null!=lastException){
			StringBuffer buffer = new StringBuffer();
			StackTraceElement[] elements = lastException.getStackTrace();
			// Stays "" if the first element is null, and indexOf("") then matches every later
			// line.
			String causeIdentificator = "";
			List causes = new ArrayList();
			if (null!=elements){
				// Walks the whole trace, not just numberOfLines, because matching lines further
				// down are collected too.
				for (int i = 0, n=elements.length; i < n; i++) {
					StackTraceElement element = elements[i];
					if (null!=element){
						String elementAsString = element.toString();
						if (i==0){
							causeIdentificator = getCauseIdentificatorFromStackTraceElement(elementAsString);
						} else if (elementAsString.indexOf(causeIdentificator)>=0){
							causes.add(elementAsString);
						}
						
						if (i<numberOfLines){
							buffer.append(elementAsString);
							if (i<numberOfLines-1){
								buffer.append(",\r\n");
							}
						}
					}
				} // of for
				if (causes.size()>0){
					buffer.append("\r\nProbably crucial errorLine(s):\r\n");
					for (int i = 0, n=causes.size(); i < n; i++) {
						buffer.append(causes.get(i));
						if (i<numberOfLines-1){
							buffer.append(",\r\n");
						}
					}
					buffer.append(causes.toString());
				}
				ret = buffer.toString();
			} // elements
		} // lastException
		return ret;
	}
	
	
	/**
	 * @return the method name of a stack trace line, or null if it has none
	 */
	private String getCauseIdentificatorFromStackTraceElement(String elementAsString) {
		
		// Example: "pkg.Cls.run(Cls.java:12)" gives "run": cut at the last "(", then keep what
		// follows the last ".". Without a "(" after the first character, null is returned.
		int klammerIx = elementAsString.lastIndexOf("(");
		String lastFunctionName = null;
		if (klammerIx > 0){
			lastFunctionName = elementAsString.substring(0,klammerIx);
			if (null != lastFunctionName){
				int punktIx = lastFunctionName.lastIndexOf(".");
				if (punktIx > 0){
					lastFunctionName = lastFunctionName.substring(punktIx+1,lastFunctionName.length());
				}
			} // lastFunctionName not null
		} 
		return lastFunctionName;
	}

	/**
	 * Logs the message together with the stack infos of the exception and its cause.
	 *
	 * @param logger logger to write to
	 * @param message message to log
	 * @param e exception to log
	 */
	public void logError(CoalaLogger logger, String message, Throwable e) {
		
		// A null throwable keeps the previous lastException, so the logged stack lines then belong
		// to an earlier exception or read "no Stacktrace found".
		if (null!=e){	
		        setLastException(e);
		}
		String stackInfos = getLastStackLinesWithCause(5);
		Throwable cause = (e != null) ? e.getCause() : null;
		if (cause != null){
					// A separate handler keeps this handler's lastException on e. Only one level
					// of cause is printed.
					CoalaExceptionHandler causeHandler = new CoalaExceptionHandler();
					causeHandler.setLastException(cause);
					String causeStackInfos = new StringBuffer("\r\nCausing Exception was:\r\n")
					                                .append(cause.getClass().getName())
					                                .append(": ")
					                                .append(cause.getMessage())
					                                .append(":\r\n")
					                                .append(causeHandler.getLastStackLinesWithCause(5))
					                                .toString();
					stackInfos = new StringBuffer(stackInfos)
					                        .append("\r\n")
					                        .append(causeStackInfos)
					                        .toString();
			
		}

		// An empty or null message becomes "Error: " plus the error number for an NorriviaException,
		// otherwise "Unerwarteter Fehler".
		if ("".equals(message) || message == null){
			// Is throwable a norriviaException ?
			if ((e instanceof NorriviaException)) {
				NorriviaException new_ex = (NorriviaException) e;
				String errorCode = new_ex.getFehlerNr();
				message = new StringBuffer("Error: ").append(errorCode).toString();
			} else {
				message = CoalaExceptionHandler.UNEXPECTED_ERROR_MESSAGE;
			}
		} // message == null
		logger.severe(new StringBuffer(message)
		                    .append(", StackInfos (Coala-Version ")
		        		.append(NorriviaCOALAAlg.getM_COALAVERSION())
		        		.append("):\r\n")
		        		.append(stackInfos)
		        		.toString());
	}
	
	/**
	 * Sucht im Classpath nach den Verzeichnissen, in denen das übergebene jarFile
	 * liegt und liefert ggf. eins zurück - irgendeins!
	 * 
	 * @param jarName
	 */
	public static String getClassPathForJar(String jarName){
		// Entries are separated by File.pathSeparator and only the first occurrence of jarName
		// counts. Example (Windows): "a.jar;C:\lib\coala.jar" with "coala.jar" gives "C:\lib\". No
		// class path or no match gives null.
		String classpath = System.getProperty("java.class.path");
		String coalaPath = null;
		if (classpath != null){
			int ix = classpath.indexOf(jarName);
			if (ix >= 0){
				String cut = classpath.substring(0,ix);
				ix = cut.lastIndexOf(File.pathSeparator);
				if (ix >= 0){
					coalaPath = cut.substring(ix+1,cut.length());
				} else {
					coalaPath = cut;
				}
			}
		}
		return coalaPath;
	}
}
