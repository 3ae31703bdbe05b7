/*
 * Replacement for the app's native library "patch" (libpatch.so), which PatchUtils loads with
 * System.loadLibrary("patch") to build a new APK from the installed one and a downloaded bsdiff
 * patch. The patching itself is handed to Debian's bspatch (package bsdiff). Built by the build
 * for the machine it runs on (build/native.sh).
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

/* PatchUtils.applyPatch(oldPath, patch, newPath): 1 when the new file was written, else 0. */
JNIEXPORT jint JNICALL Java_com_valletix_jalrorix_utils_PatchUtils_applyPatch(
        JNIEnv *env, jclass cls, jstring oldPath, jstring patch, jstring newPath) {
    const char *old_file = (*env)->GetStringUTFChars(env, oldPath, NULL);
    const char *patch_file = (*env)->GetStringUTFChars(env, patch, NULL);
    const char *new_file = (*env)->GetStringUTFChars(env, newPath, NULL);
    char *argv[] = {"bspatch", (char *) old_file, (char *) new_file, (char *) patch_file, NULL};
    pid_t pid;
    int status = -1;
    int result = 0;
    if (posix_spawnp(&pid, "bspatch", NULL, NULL, argv, environ) == 0
            && waitpid(pid, &status, 0) == pid && WIFEXITED(status) && WEXITSTATUS(status) == 0) {
        result = 1;
    }
    (*env)->ReleaseStringUTFChars(env, oldPath, old_file);
    (*env)->ReleaseStringUTFChars(env, patch, patch_file);
    (*env)->ReleaseStringUTFChars(env, newPath, new_file);
    return result;
}
