/*
 * Stand-in for the native serial library that the program loads as jSerial and jxSerial:
 * the POSIX serial port work that both JNI wrappers share.
 */
#include "posix.h"

#include <errno.h>
#include <fcntl.h>
#include <glob.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

int port_open(JNIEnv *env, jstring name)
{
    struct termios tio;
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    /* O_NONBLOCK so that the open does not wait for carrier; cleared once CLOCAL is set */
    int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (fd < 0)
        return -1;
    if (tcgetattr(fd, &tio) != 0) {
        close(fd);
        return -1;
    }
    cfmakeraw(&tio);
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cc[VMIN] = 1;
    tio.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &tio) != 0) {
        close(fd);
        return -1;
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    tcflush(fd, TCIOFLUSH);
    return fd;
}

static speed_t speed_of(long baud)
{
    switch (baud) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    default: return 0;
    }
}

static int set_baud(int fd, const char *baud, const char *format)
{
    struct termios tio;
    speed_t speed = speed_of(strtol(baud, NULL, 10));
    if (speed == 0 || strlen(format) != 3 || tcgetattr(fd, &tio) != 0)
        return -1;
    cfsetispeed(&tio, speed);
    cfsetospeed(&tio, speed);
    tio.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB);
    switch (format[0]) {
    case '5': tio.c_cflag |= CS5; break;
    case '6': tio.c_cflag |= CS6; break;
    case '7': tio.c_cflag |= CS7; break;
    default: tio.c_cflag |= CS8; break;
    }
    switch (format[1]) {
    case 'E': case 'e': tio.c_cflag |= PARENB; break;
    case 'O': case 'o': tio.c_cflag |= PARENB | PARODD; break;
    default: break;
    }
    if (format[2] == '2')
        tio.c_cflag |= CSTOPB;
    return tcsetattr(fd, TCSANOW, &tio) == 0 ? 0 : -1;
}

int port_set_baud(JNIEnv *env, int fd, jstring baud, jstring format)
{
    const char *b = (*env)->GetStringUTFChars(env, baud, NULL);
    const char *f = (*env)->GetStringUTFChars(env, format, NULL);
    int r = set_baud(fd, b, f);
    (*env)->ReleaseStringUTFChars(env, baud, b);
    (*env)->ReleaseStringUTFChars(env, format, f);
    return r;
}

jint port_read(JNIEnv *env, int fd, jbyteArray data, jint len, int timeout_ms)
{
    struct pollfd p = { .fd = fd, .events = POLLIN };
    jbyte *buf;
    int n;
    if (fd < 0)
        return -1;
    if (len > (*env)->GetArrayLength(env, data))
        len = (*env)->GetArrayLength(env, data);
    n = poll(&p, 1, timeout_ms);
    if (n <= 0)
        return n == 0 || errno == EINTR ? 0 : -1;
    buf = malloc(len > 0 ? len : 1);
    n = read(fd, buf, len);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, data, 0, n, buf);
    free(buf);
    return n > 0 ? n : -1;
}

jint port_write(JNIEnv *env, int fd, jbyteArray data, jint len)
{
    jbyte *buf;
    int done = 0;
    if (len > (*env)->GetArrayLength(env, data))
        len = (*env)->GetArrayLength(env, data);
    buf = (*env)->GetByteArrayElements(env, data, NULL);
    while (done < len) {
        ssize_t n = write(fd, buf + done, len - done);
        if (n < 0 && errno != EINTR) {
            done = -1;
            break;
        }
        if (n > 0)
            done += n;
    }
    (*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
    return done;
}

int port_close(int fd)
{
    return fd < 0 ? -1 : close(fd);
}

void port_modem_set(int fd, int line, int on)
{
    ioctl(fd, on ? TIOCMBIS : TIOCMBIC, &line);
}

jboolean port_modem_get(int fd, int line)
{
    int lines = 0;
    if (ioctl(fd, TIOCMGET, &lines) != 0)
        return JNI_FALSE;
    return (lines & line) != 0;
}

jobjectArray port_list(JNIEnv *env)
{
    static const char *patterns[] = { "/dev/ttyS*", "/dev/ttyUSB*", "/dev/ttyACM*" };
    glob_t g;
    size_t i;
    int flags = 0;
    jobjectArray names;
    for (i = 0; i < sizeof(patterns) / sizeof(patterns[0]); i++) {
        glob(patterns[i], flags, NULL, &g);
        flags = GLOB_APPEND;
    }
    names = (*env)->NewObjectArray(env, g.gl_pathc, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; names != NULL && i < g.gl_pathc; i++)
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, g.gl_pathv[i]));
    globfree(&g);
    return names;
}
