/*
 * Stand-in for the native library jxSerial behind cz.evrirex.Serial: it keeps the one open
 * port itself. The work is done by posix.c.
 */
#include "posix.h"

static int port_fd = -1;
static int read_timeout;

JNIEXPORT jobjectArray JNICALL Java_cz_evrirex_Serial_commEnumPorts(JNIEnv *env, jobject self)
{
    return port_list(env);
}

JNIEXPORT jboolean JNICALL Java_cz_evrirex_Serial_commOpen(JNIEnv *env, jobject self, jstring port)
{
    port_close(port_fd);
    port_fd = port_open(env, port);
    read_timeout = 0;
    return port_fd >= 0;
}

JNIEXPORT void JNICALL Java_cz_evrirex_Serial_commSetBaud(JNIEnv *env, jobject self,
                                                          jstring baud, jstring format)
{
    port_set_baud(env, port_fd, baud, format);
}

JNIEXPORT jint JNICALL Java_cz_evrirex_Serial_commRead(JNIEnv *env, jobject self,
                                                       jbyteArray data, jint len)
{
    return port_read(env, port_fd, data, len, read_timeout);
}

JNIEXPORT jint JNICALL Java_cz_evrirex_Serial_commWrite(JNIEnv *env, jobject self,
                                                        jbyteArray data, jint len)
{
    return port_write(env, port_fd, data, len);
}

JNIEXPORT jint JNICALL Java_cz_evrirex_Serial_commClose(JNIEnv *env, jobject self)
{
    int r = port_close(port_fd);
    port_fd = -1;
    return r;
}

JNIEXPORT void JNICALL Java_cz_evrirex_Serial_commDTR(JNIEnv *env, jobject self, jboolean on)
{
    port_modem_set(port_fd, TIOCM_DTR, on);
}

JNIEXPORT void JNICALL Java_cz_evrirex_Serial_commRTS(JNIEnv *env, jobject self, jboolean on)
{
    port_modem_set(port_fd, TIOCM_RTS, on);
}

JNIEXPORT jboolean JNICALL Java_cz_evrirex_Serial_commRI(JNIEnv *env, jobject self)
{
    return port_modem_get(port_fd, TIOCM_RNG);
}

JNIEXPORT jboolean JNICALL Java_cz_evrirex_Serial_commDCD(JNIEnv *env, jobject self)
{
    return port_modem_get(port_fd, TIOCM_CAR);
}

JNIEXPORT jint JNICALL Java_cz_evrirex_Serial_commSetTimeout(JNIEnv *env, jobject self,
                                                             jint receive, jint transmit)
{
    read_timeout = receive;
    return 0;
}
