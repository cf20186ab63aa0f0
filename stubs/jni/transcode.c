/*
 * Stand-in for the app's native library "transcode" (libtranscode.so), whose real code is not
 * available. It hands the conversion to Debian's ffmpeg (/usr/bin/ffmpeg) and answers as
 * AudioConverter reads it: "<code>__,__<message>", code >= 0 on success (message: the output
 * path), a negative code on failure (message: the start of ffmpeg's error output).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <sys/wait.h>

JNIEXPORT jstring JNICALL Java_com_selnemex_forel_skumbria_converter_AudioConverter_transcode(
        JNIEnv *env, jobject self, jstring path, jint type, jstring library, jstring encoder,
        jstring destination, jint quality) {
    const char *in = (*env)->GetStringUTFChars(env, path, 0);
    const char *lib = (*env)->GetStringUTFChars(env, library, 0);
    const char *out = (*env)->GetStringUTFChars(env, destination, 0);
    char q[16], log[1024] = "", reply[1200];
    int pipefd[2], status = -1;
    long n = 0;
    snprintf(q, sizeof q, "%d", (int) quality);
    /* ffmpeg -y -i <in> -vn -c:a <library> [-q:a <quality>] <out>; quality -1 keeps the default */
    const char *argv[16] = {"/usr/bin/ffmpeg", "-nostdin", "-hide_banner", "-loglevel", "error", "-y",
                            "-i", in, "-vn", "-c:a", lib};
    int argc = 11;
    if (quality >= 0) {
        argv[argc++] = "-q:a";
        argv[argc++] = q;
    }
    argv[argc++] = out;
    argv[argc] = NULL;
    if (pipe(pipefd) == 0) {
        pid_t pid = fork();
        if (pid == 0) {
            dup2(pipefd[1], 2);
            dup2(pipefd[1], 1);
            close(pipefd[0]);
            execv(argv[0], (char *const *) argv);
            _exit(127);
        }
        close(pipefd[1]);
        char buf[512];
        ssize_t r;
        /* keeps the first part of ffmpeg's (error-level) output and drains the rest */
        while ((r = read(pipefd[0], buf, sizeof buf)) > 0) {
            if (r > (ssize_t) (sizeof log - 1 - n)) r = sizeof log - 1 - n;
            memcpy(log + n, buf, r);
            n += r;
        }
        log[n] = 0;
        close(pipefd[0]);
        if (pid > 0) waitpid(pid, &status, 0);
    }
    int code = (status != -1 && WIFEXITED(status)) ? WEXITSTATUS(status) : 255;
    if (code == 0)
        snprintf(reply, sizeof reply, "0__,__%s", out);
    else
        snprintf(reply, sizeof reply, "%d__,__ffmpeg failed: %s", -code, log);
    (*env)->ReleaseStringUTFChars(env, path, in);
    (*env)->ReleaseStringUTFChars(env, library, lib);
    (*env)->ReleaseStringUTFChars(env, destination, out);
    return (*env)->NewStringUTF(env, reply);
}
