/*
 * Stand-in for the native serial library that the program loads as jSerial and jxSerial:
 * the POSIX serial port work that both JNI wrappers share.
 */
#ifndef POSIX_SERIAL_H
#define POSIX_SERIAL_H

#include <jni.h>
#include <sys/ioctl.h>

/* Opens the named device in raw mode; returns its descriptor, or -1. */
int port_open(JNIEnv *env, jstring name);
/* Sets the speed ("115200", "57600", ...) and the format ("8N1", "8n1", "7E2", ...). */
int port_set_baud(JNIEnv *env, int fd, jstring baud, jstring format);
/* Waits up to timeout_ms for data; returns the bytes read, 0 on timeout, -1 on error. */
jint port_read(JNIEnv *env, int fd, jbyteArray data, jint len, int timeout_ms);
/* Writes all len bytes; returns len, or -1 on error. */
jint port_write(JNIEnv *env, int fd, jbyteArray data, jint len);
int port_close(int fd);
/* Sets or clears a modem line (TIOCM_DTR, TIOCM_RTS). */
void port_modem_set(int fd, int line, int on);
/* Reads a modem line (TIOCM_CAR, TIOCM_RNG); false where the device has none. */
jboolean port_modem_get(int fd, int line);
/* The serial devices present (/dev/ttyS*, /dev/ttyUSB*, /dev/ttyACM*), as full paths. */
jobjectArray port_list(JNIEnv *env);

#endif
