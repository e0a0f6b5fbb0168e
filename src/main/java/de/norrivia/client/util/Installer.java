/*
 * Copies native libraries and Java policy jars from the classpath onto the local machine, tracking
 * installed versions as strings in a config file read and written through FileAccess. Each updater
 * reads its key in section "Version" and runs the matching installer when the stored string
 * differs, case-insensitively, from the constant here. It writes the constant back only after the
 * installer returns, so a failed install keeps the old value and is retried on the next run. The
 * two-argument constructor runs the cso, DLL and crypto steps in that order, and every failure is
 * rethrown as NorriviaException with a step-specific code.
 */
package de.norrivia.client.util;

import de.norrivia.client.NorriviaCOALA;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

public class Installer {

  /**
   * This public instance flag, true by default, gates the extra console output in this class; it
   * is separate from NorriviaCOALA.m_DEBUG_ON.
   */
  public boolean m_DEBUG_ON = true;
  /**
   * These constants are compared with the config values, so changing one forces its step to
   * reinstall on the next run.
   */
  private static final String m_CSOVERSION = "V3.0.4-20031107";
  private static final String m_DLLSVERSION = "V3.0.4-20031120";
  private static final String m_CRYPTOVERSION = "V3.0.4-20031107";


  private static final String m_FILESEP   = System.getProperty("file.separator");
  private static final String m_USERPATH  = NorriviaCOALA.getM_HOMEDIR();
  /**
   * The path ends with a separator, so file names are appended directly in csoInstaller.
   */
  private static String m_CSOPATH         = m_USERPATH + m_FILESEP + "cso" + m_FILESEP;

  private Vector m_csoFiles;
  private Vector m_dllFiles;

  /**
   * These three parallel arrays are indexed together by cryptoInstaller and must keep the same
   * length and order. The sizes are expected byte lengths, and the dates are the oldest acceptable
   * modification day.
   */
  String[] FILE_NAMES = { "local_policy.jar", "US_export_policy.jar" };
  long[]   FILE_SIZES = { 2621, 2630 };
  GregorianCalendar[] FILE_DATES = {new GregorianCalendar(2002, Calendar.JULY, 27),new GregorianCalendar(2002, Calendar.JULY, 27)};

  /**
   * Only fills the file lists; the caller must invoke the updaters, as main does.
   */
  public Installer() {
    m_csoFiles = new Vector<>();
    m_csoFiles.addElement("eInstall.dll");


    m_dllFiles = new Vector<>();
    m_dllFiles.addElement("CryptoSealPKCS11.dll");
    m_dllFiles.addElement("PKCS11PinDialog.dll");
    m_dllFiles.addElement("GsxPkcs11Wrapper.dll");

  }

  /**
   * Installs whatever is out of date right away; any step that fails stops the later steps.
   */
  public Installer(String coalaFile) throws NorriviaException {

    m_csoFiles = new Vector<>();
    m_csoFiles.addElement("eInstall.dll");


    m_dllFiles = new Vector<>();
    m_dllFiles.addElement("CryptoSealPKCS11.dll");
    m_dllFiles.addElement("PKCS11PinDialog.dll");
    m_dllFiles.addElement("GsxPkcs11Wrapper.dll");

    csoUpdater(coalaFile);
    dllsUpdater(coalaFile);
    cryptoUpdater(coalaFile);

  }


  public void csoUpdater(String configFile) throws NorriviaException {
    try {
      String csoVersion = de.norrivia.util.data.FileAccess.getIniValue("Version","CSOFAKTUM","",configFile);
      if(!csoVersion.equalsIgnoreCase(m_CSOVERSION)){
        csoInstaller();
        de.norrivia.util.data.FileAccess.setIniValue("Version","CSOFAKTUM",m_CSOVERSION,configFile);
        System.out.println("cso installed");
      }
    }catch (Exception e) {

      throw new NorriviaException("csoUpdater: " + e.toString(), "03001001");

    }
  }

  public void dllsUpdater(String configFile) throws NorriviaException {
    try {
      String dllsVersion = de.norrivia.util.data.FileAccess.getIniValue("Version","DLLFAKTUM","",configFile);
      if(!dllsVersion.equalsIgnoreCase(m_DLLSVERSION)){
        dllsInstaller();
        de.norrivia.util.data.FileAccess.setIniValue("Version","DLLFAKTUM",m_DLLSVERSION,configFile);
        System.out.println("dlls installed");
      }
    }catch (Exception e) {

      throw new NorriviaException("dllsUpdater: " + e.toString(), "03002001");
    }
  }

  public void cryptoUpdater(String configFile)  throws NorriviaException {
    try {
      String cryptoVersion = de.norrivia.util.data.FileAccess.getIniValue("Version","CRYPTO","",configFile);
      // A matching version only prints debug output; the files on disk are not checked in this
      // case.
      if(cryptoVersion.equalsIgnoreCase(m_CRYPTOVERSION)){
        if (m_DEBUG_ON){

          System.out.println("aktuelle Policy-Files");
          System.out.println("JAVA_HOME " + System.getProperty("java.home"));

        }

      }else {

        Vector cryptoInst = cryptoInstaller();
        de.norrivia.util.data.FileAccess.setIniValue("Version","CRYPTO",m_CRYPTOVERSION,configFile);

        if(m_DEBUG_ON){
            System.out.println("crypto Policy-Files installed:" + cryptoInst);
        }
      }
    }catch (Exception e) {

        throw new NorriviaException("cryptoUpdater: " + e.toString(), "03005001");

    }
  }

//Installiere die cso-Dateien in das Benutzerverzeichnis
  public void csoInstaller() throws NorriviaException {
    try {

      String currName = "cso/";
      // Creates the target directory before any file is written into it.
      de.norrivia.util.data.FileAccess.makeDir(m_CSOPATH);

      Enumeration e = m_csoFiles.elements();
      while(e.hasMoreElements()){

        String Datei = (String) e.nextElement();
        // A missing resource gives null here. The read below then throws, and this surfaces as
        // NorriviaException "03003001".
        InputStream in = getClass().getClassLoader().getResourceAsStream(currName + Datei);
        byte[] buf= new byte[10000];
        String path = m_CSOPATH + Datei;
        File destiFile = new File(path);
        if (destiFile.exists()){
          // The result of delete is not checked; opening a FileOutputStream on the path truncates
          // any file that remains.
          destiFile.delete();
          if (m_DEBUG_ON){
            System.out.println("del: " + destiFile.toString());
          }
        }
        // The try-with-resources block closes the classpath stream as well as the output file,
        // including when a read fails.
        try (in; FileOutputStream fos = new FileOutputStream(path)) {
          int anzl = 0;
          while((anzl = in.read(buf))!=-1) {
            fos.write(buf, 0, anzl);
            fos.flush();

          }
        }
      }

    }catch (Exception e) {
      throw new NorriviaException("csoInstaller: " + e.toString(), "03003001");
    }
  }

//Installiere die DLLs in das vom System gelieferte Verzeichnis
  public void dllsInstaller() throws NorriviaException {
    try {

      JNI_Installer jniI = new JNI_Installer();
      // This first use of JNI_Installer triggers its static initialiser, which loads eInstall.dll
      // from the user's cso folder, so csoInstaller must have placed it there beforehand.
      String dllsPath = jniI.GET_SYSTEMPATH();
      if (m_DEBUG_ON)  System.out.println(dllsPath);
      String currName = "dlls/";

      Enumeration e = m_dllFiles.elements();
      while(e.hasMoreElements()){
        String Datei = (String) e.nextElement();
        System.out.println(Datei);
        // As in csoInstaller, a missing resource gives null here, which makes the read throw and
        // surfaces as code "03004001".
        InputStream in = this.getClass().getClassLoader().getResourceAsStream(currName + Datei);

        byte[] buf= new byte[1000];

        String strDestiFile = dllsPath + m_FILESEP + Datei;
        File destiFile = new File(strDestiFile);

        if (destiFile.exists()){
          destiFile.delete();
        }

        System.out.println(strDestiFile);
        try (in; FileOutputStream fos = new FileOutputStream(strDestiFile)) {
          int anzl = 0;
          while((anzl = in.read(buf))!=-1) {
            fos.write(buf, 0, anzl);
            fos.flush();
          }
        }
      }
    }catch (Exception e) {
      throw new NorriviaException("dllsInstaller: " + e.toString(), "03004001");
    }
  }

  /**
   * Returns the paths of the files actually written. A policy file is rewritten when it is missing
   * or unreadable, when its length differs from FILE_SIZES, or when its modification day is
   * earlier than FILE_DATES. For example, an existing local_policy.jar of 2700 bytes is replaced,
   * while one of 2621 bytes modified on or after the listed day is left alone.
   */
  public Vector cryptoInstaller() throws NorriviaException {

    try {

         if (m_DEBUG_ON){
            System.out.println("cryptoInstaller");
         }
        String currName = "policy/";

        Vector installedfilenames = new Vector();

        ClassLoader classloader = getClass().getClassLoader();

        String java_home = System.getProperty("java.home");

        if (java_home == null)
        {
          throw new SecurityException("Unable to detect JAVA_HOME");
        }

        if (m_DEBUG_ON) System.out.println("JAVA HOME:"+java_home);

        //-- Install directory
        String destinationfolder = java_home+File.separator+"lib"+File.separator+"security";

        if (m_DEBUG_ON) System.out.println("Destinationfolder: "+destinationfolder);

        for (int i=0;i < FILE_NAMES.length;i++){
            boolean needinstall = false;
            boolean exists = false;

            File file = new File(destinationfolder,FILE_NAMES[i]);
            if (file.exists() && file.canRead())
            {
              if (file.length() != FILE_SIZES[i])
              {

                needinstall = true;
                exists = true;
              }

              // Time of day is zeroed so that a file modified at any hour of the listed day
              // compares equal and not earlier; the FILE_DATES entries are at midnight.
              GregorianCalendar olddate = new GregorianCalendar();

              olddate.setTime(new java.util.Date(file.lastModified()));

              //Zeit nicht beachten
              olddate.set(Calendar.HOUR_OF_DAY,0);
              olddate.set(Calendar.MINUTE,0);
              olddate.set(Calendar.SECOND,0);
              olddate.set(Calendar.MILLISECOND,0);

              if (FILE_DATES[i].after(olddate)){

                needinstall = true;
                exists = true;
              }

            } else {
              needinstall = true;
            }

            if (needinstall)
            {
              System.out.println("Install: "+FILE_NAMES[i]);

              InputStream is = classloader.getResourceAsStream(currName+FILE_NAMES[i]);
              // A missing resource is skipped without error and is not added to the returned list.
              if (is != null)
              {
                // The whole resource is buffered in memory before the destination file is opened.
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                int j;

                try (is) {
                  while((j=is.read()) != -1) baos.write(j);
                }

                file.createNewFile();

                try (FileOutputStream fos =  new FileOutputStream(file)) {
                  fos.write(baos.toByteArray());
                  fos.flush();
                }

                // Stamping the file with its FILE_DATES day makes the date check pass on later
                // runs.
                file.setLastModified(FILE_DATES[i].getTime().getTime());

                if (m_DEBUG_ON){
                  System.out.println("Installed!");
                }

                installedfilenames.addElement(new String(file.getPath()));


              }
            }
        }

        return installedfilenames;
      } catch(Exception e) {
         throw new NorriviaException("cryptoInstaller: " + e.toString(), "03006001");
      }

  }

  /**
   * Runs the cso step, which puts eInstall.dll in place for JNI_Installer, then the DLL step.
   */
  public static void main(String  args[]){

    try{
        Installer installer = new Installer();
        installer.csoUpdater("coala.config");
        installer.dllsUpdater("coala.config");
      }catch(Exception ee){
          // Any failure is only printed, and the crypto step is not run from main.
          System.out.println(ee.toString());
    }

  }

}
