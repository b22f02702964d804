/*
 * Stand-in for the native library jSerial behind cz.lorlelix.Serial: each call takes the
 * file descriptor that commOpen returned. The work is done by posix.c.
 */
#include "posix.h"

#define MAX_FD 1024

/* read timeout in ms of each open descriptor, as setTimeout gave it */
static int read_timeout[MAX_FD];

JNIEXPORT jobjectArray JNICALL Java_cz_lorlelix_Serial_commEnumPorts(JNIEnv *env, jobject self)
{
    return port_list(env);
}

JNIEXPORT jint JNICALL Java_cz_lorlelix_Serial_commOpen(JNIEnv *env, jobject self, jstring port)
{
    int fd = port_open(env, port);
    if (fd >= MAX_FD) {
        port_close(fd);
        fd = -1;
    }
    if (fd >= 0)
        read_timeout[fd] = 0;
    return fd;
}

JNIEXPORT void JNICALL Java_cz_lorlelix_Serial_commSetBaud(JNIEnv *env, jobject self, jint fd,
                                                           jstring baud, jstring mode)
{
    port_set_baud(env, fd, baud, mode);
}

JNIEXPORT jint JNICALL Java_cz_lorlelix_Serial_commRead(JNIEnv *env, jobject self, jint fd,
                                                        jbyteArray data, jint len)
{
    return fd >= 0 && fd < MAX_FD ? port_read(env, fd, data, len, read_timeout[fd]) : -1;
}

JNIEXPORT jint JNICALL Java_cz_lorlelix_Serial_commWrite(JNIEnv *env, jobject self, jint fd,
                                                         jbyteArray data, jint len)
{
    return port_write(env, fd, data, len);
}

JNIEXPORT jint JNICALL Java_cz_lorlelix_Serial_commClose(JNIEnv *env, jobject self, jint fd)
{
    return port_close(fd);
}

JNIEXPORT void JNICALL Java_cz_lorlelix_Serial_commDTR(JNIEnv *env, jobject self, jint fd, jboolean on)
{
    port_modem_set(fd, TIOCM_DTR, on);
}

JNIEXPORT void JNICALL Java_cz_lorlelix_Serial_commRTS(JNIEnv *env, jobject self, jint fd, jboolean on)
{
    port_modem_set(fd, TIOCM_RTS, on);
}

JNIEXPORT jboolean JNICALL Java_cz_lorlelix_Serial_commRI(JNIEnv *env, jobject self, jint fd)
{
    return port_modem_get(fd, TIOCM_RNG);
}

JNIEXPORT jboolean JNICALL Java_cz_lorlelix_Serial_commDCD(JNIEnv *env, jobject self, jint fd)
{
    return port_modem_get(fd, TIOCM_CAR);
}

JNIEXPORT jint JNICALL Java_cz_lorlelix_Serial_commSetTimeout(JNIEnv *env, jobject self, jint fd,
                                                              jint receive, jint transmit)
{
    if (fd < 0 || fd >= MAX_FD)
        return -1;
    read_timeout[fd] = receive;
    return 0;
}
