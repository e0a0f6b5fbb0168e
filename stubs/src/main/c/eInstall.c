/*
 * Stand-in for the Windows native library eInstall.dll, loaded by
 * de.norrivia.client.util.JNI_Installer (System.load of <user.home>/cso/eInstall.dll, copied there
 * by Installer.csoInstaller from the class-path resource cso/eInstall.dll). It implements the one
 * native method that class declares, GET_SYSTEMPATH, the folder Installer.dllsInstaller copies its
 * libraries into. Instead of a system folder it returns the folder named by the environment
 * variable NORRIVIA_SYSTEMPATH, or the temporary folder (TMPDIR, else /tmp) when that is unset, so
 * no run writes into system folders.
 */
#include <jni.h>
#include <stdlib.h>

/* native String GET_SYSTEMPATH(); -- an instance method of JNI_Installer */
JNIEXPORT jstring JNICALL
Java_de_norrivia_client_util_JNI_1Installer_GET_1SYSTEMPATH(JNIEnv *env, jobject self)
{
    const char *path = getenv("NORRIVIA_SYSTEMPATH");
    if (path == NULL || path[0] == '\0') {
        path = getenv("TMPDIR");
    }
    if (path == NULL || path[0] == '\0') {
        path = "/tmp";
    }
    (void) self;
    return (*env)->NewStringUTF(env, path);
}
