/*
 * Loads eInstall.dll from the cso folder under user.home when the class is first initialised and
 * exposes its native GET_SYSTEMPATH, which Installer uses as the DLL target directory.
 */
package de.norrivia.client.util;

public class JNI_Installer {


  private static final String m_FILESEP = System.getProperty("file.separator");
  private static final String m_USERPATH = System.getProperty("user.home");
  private static String m_DLLPATH = m_USERPATH + m_FILESEP + "cso";

  static {
    String currentValue = System.getProperty("java.library.path", "");
    // The cso folder is placed ahead of the current library path, joined with ";".
    String newValue = new String(m_DLLPATH + ";" + currentValue);
    System.setProperty("java.library.path", newValue );
    System.out.println(m_DLLPATH + m_FILESEP + "eInstall.dll");
    System.load(m_DLLPATH + m_FILESEP + "eInstall.dll");
  }

  native String GET_SYSTEMPATH();

  public static void main( String[] args )
  {
    JNI_Installer jni = new JNI_Installer();
    System.out.println(jni.GET_SYSTEMPATH());

  }

}
