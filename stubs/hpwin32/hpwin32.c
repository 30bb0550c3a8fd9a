/*
 * Stand-in for the Windows native library hpwin32.dll / hpwin64.dll (JNI) on Linux.
 * Built by
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux hpwin32.c -o libhpwin64.so
 * (and the same to libhpwin32.so). It implements every native method of
 *   common.communication.win32.WinPipe  named pipes, as Unix domain sockets in <root>/pipes
 *   common.win32.Registry               the registry, as a folder tree in <root>/registry
 *   common.win32.Environment            environment variables, from the process environment
 *   common.win32.TerminalServer         session id, terminal-server flag, client name
 *   common.win32.Win32File              shortcuts, written as small text files
 *   common.win32.Window                 top-level windows, as files in <root>/windows
 *   clienttools.CompactTokenCreator     the hardware id
 * (not the Citrix natives of common.communication.win32.Citrix).
 *
 * Settings (environment variables):
 *   HPWIN32_ROOT             folder shared by all processes; default ${TMPDIR:-/tmp}/hpwin32-<uid>.
 *                            Its subfolders pipes/, registry/ and windows/ are created on demand.
 *   HPWIN32_SESSION_ID       the session id; default /proc/self/sessionid when it is set
 *                            (not 4294967295), else the real user id
 *   HPWIN32_TERMINAL_SERVER  "1" makes isTerminalServer true
 *   HPWIN32_HARDWARE_ID      the hardware id, when set; default /sys/class/dmi/id/product_serial
 *                            when readable and not empty, else /etc/machine-id
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <linux/sockios.h>
#include <sys/file.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>

extern char **environ;

/* JNI entry points: PIPE(jint, read) is Java_com_hp_tis_ewo_common_communication_win32_WinPipe_read */
#define PIPE(type, name) JNIEXPORT type JNICALL Java_com_hp_tis_ewo_common_communication_win32_WinPipe_##name
#define W32(type, cls, name) JNIEXPORT type JNICALL Java_com_hp_tis_ewo_common_win32_##cls##_##name

/* ------------------------------------------------------------------ common helpers */

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}
static void sleep_ms(int ms) {
    struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
    while (nanosleep(&t, &t) < 0 && errno == EINTR) {}
}

/* mkdir -p; 0, or -1 with errno */
static int mkdirs(const char *path) {
    char p[PATH_MAX], c;
    if (snprintf(p, sizeof p, "%s", path) >= (int)sizeof p) { errno = ENAMETOOLONG; return -1; }
    for (char *s = p + 1;; s++) {
        if (*s != '/' && *s != 0) continue;
        c = *s, *s = 0;
        if (mkdir(p, 0700) < 0 && errno != EEXIST) return -1;
        if (!(*s = c)) return 0;
    }
}

static char root_dir[PATH_MAX];
static pthread_once_t root_once = PTHREAD_ONCE_INIT;
static void root_init(void) {
    const char *r = getenv("HPWIN32_ROOT"), *t = getenv("TMPDIR");
    if (r && *r) snprintf(root_dir, sizeof root_dir, "%s", r);
    else snprintf(root_dir, sizeof root_dir, "%s/hpwin32-%u", t && *t ? t : "/tmp", (unsigned)getuid());
}

/* "<root>/<sub>" into buf, the folder created if missing; 0, or -1 with errno */
static int folder(char *buf, size_t n, const char *sub) {
    pthread_once(&root_once, root_init);
    if (snprintf(buf, n, "%s/%s", root_dir, sub) >= (int)n) { errno = ENAMETOOLONG; return -1; }
    return mkdirs(buf);
}

/* Windows error code for an errno */
static int win_error(int e) {
    if (e == EACCES || e == EPERM || e == EROFS) return 5;   /* ERROR_ACCESS_DENIED */
    if (e == ENOENT || e == ENOTDIR) return 3;               /* ERROR_PATH_NOT_FOUND */
    return e == EINVAL ? 87 : 31;                            /* ERROR_INVALID_PARAMETER, _GEN_FAILURE */
}

/* Java string -> malloc'd UTF-8 (NULL for null); a lone surrogate becomes U+FFFD */
static char *cstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    char *out = malloc(3 * (size_t)n + 1), *o = out;
    if (!u || !out) { if (u) (*env)->ReleaseStringChars(env, s, u); free(out); return NULL; }
    for (jsize i = 0; i < n; i++) {
        unsigned c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        else if (c >= 0xD800 && c < 0xE000) c = 0xFFFD;
        if (c < 0x80) *o++ = c;
        else if (c < 0x800) { *o++ = 0xC0 | c >> 6; *o++ = 0x80 | (c & 63); }
        else if (c < 0x10000) { *o++ = 0xE0 | c >> 12; *o++ = 0x80 | (c >> 6 & 63); *o++ = 0x80 | (c & 63); }
        else { *o++ = 0xF0 | c >> 18; *o++ = 0x80 | (c >> 12 & 63);
               *o++ = 0x80 | (c >> 6 & 63); *o++ = 0x80 | (c & 63); }
    }
    *o = 0;
    (*env)->ReleaseStringChars(env, s, u);
    return out;
}

/* UTF-8 -> Java string (NULL for NULL); a malformed byte becomes U+FFFD */
static jstring jstr(JNIEnv *env, const char *s) {
    const unsigned char *p = (const unsigned char *)s;
    jchar *u = s ? malloc((strlen(s) + 1) * sizeof(jchar)) : NULL;
    jsize k = 0;
    if (!u) return NULL;
    while (*p) {
        unsigned c = *p, i = 1, len = c < 0x80 ? 1 : c >= 0xC2 && c < 0xE0 ? 2 : c >= 0xE0 && c < 0xF0 ? 3
                                    : c >= 0xF0 && c < 0xF5 ? 4 : 0;
        if (len > 1) c &= 0x7F >> len;
        for (; i < len && (p[i] & 0xC0) == 0x80; i++) c = c << 6 | (p[i] & 63);
        if (len == 0 || i < len) { u[k++] = 0xFFFD; p += i; continue; }
        p += len;
        if (c >= 0x10000) { c -= 0x10000; u[k++] = 0xD800 | c >> 10; u[k++] = 0xDC00 | (c & 0x3FF); }
        else u[k++] = c;
    }
    jstring r = (*env)->NewString(env, u, k);
    free(u);
    return r;
}

/* a name as a file name: lower case; '/', '%', control characters and a leading '.' as %XX;
 * writes at most 3 * strlen(s) + 1 bytes at o and returns the end */
static char *file_name(char *o, const char *s) {
    for (const char *start = s; *s; s++) {
        unsigned char c = *s;
        if (c == '/' || c == '%' || c < 0x20 || (s == start && c == '.')) o += sprintf(o, "%%%02X", c);
        else *o++ = tolower(c);
    }
    *o = 0;
    return o;
}

/* first line of a small file, trimmed; malloc'd, NULL when unreadable or empty */
static char *read_trimmed(const char *path) {
    char b[256], *s = b, *e;
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    ssize_t n = fd < 0 ? -1 : read(fd, b, sizeof b - 1);
    if (fd >= 0) close(fd);
    if (n <= 0) return NULL;
    b[n] = 0;
    b[strcspn(b, "\r\n")] = 0;
    for (e = b + strlen(b); e > s && isspace((unsigned char)e[-1]);) *--e = 0;
    while (isspace((unsigned char)*s)) s++;
    return *s ? strdup(s) : NULL;
}

/* ------------------------------------------------------------------ named pipes
 * "\\.\pipe\<name>" (the name taken without regard to case) is the listening Unix socket
 * <root>/pipes/<name>.sock together with <name>.lock. Bytes of the lock file carry
 * open-file-description locks (fcntl F_OFD_*), which the kernel drops when a process ends, so a
 * socket file left behind by a dead process is never believed:
 *   byte 0  shared:    the process has an instance of the pipe (in any state)
 *   byte 1  shared:    the process has an instance waiting for a client (created, not connected)
 *   byte 2  exclusive: the process owns the socket file and accepts on it
 * waitForPipe looks at these locks only, so it never takes a connection from the server. The lock
 * file also holds the server's default time-out as text (for waitForPipe with timeout 0).
 * As on Windows, disconnect ends the connection but leaves the instance until closeHandle.
 * Handles are positive ints, never reused; -1 is INVALID_HANDLE_VALUE. */

enum { LK_EXISTS, LK_LISTEN, LK_OWNER };

typedef struct pname {          /* a pipe name that this process has server instances of */
    struct pname *next;
    char *key;                  /* the name as a file name */
    int lockfd, lfd;            /* lock file; listening socket while owner, else -1 */
    int instances, listening;   /* this process's instances, and those waiting for a client */
} pname;
typedef struct {
    char kind, listening;       /* 0 closed, 'S' server instance, 'C' client; waiting for a client */
    int fd;                     /* the connection, or -1 */
    pname *pn;
} phandle;

static pthread_mutex_t pmu = PTHREAD_MUTEX_INITIALIZER;
static pname *pnames;
static phandle *handles;               /* indexed by handle; 0 is never used */
static int nhandles = 1, caphandles;

static char *pipe_key(JNIEnv *env, jstring jname) {
    char *name = cstr(env, jname), *k = NULL;
    const char *s = name;
    if (name && strncasecmp(s, "\\\\.\\pipe\\", 9) == 0) s += 9;
    if (name && *s && (k = malloc(3 * strlen(s) + 1))) file_name(k, s);
    free(name);
    return k;
}

static int pipe_path(char *buf, size_t n, const char *key, const char *ext) {
    char dir[PATH_MAX];
    if (folder(dir, sizeof dir, "pipes") < 0) return -1;
    return snprintf(buf, n, "%s/%s.%s", dir, key, ext) < (int)n ? 0 : -1;
}

static int pipes_dirfd = -1;
static void pipes_dirfd_init(void) {
    char d[PATH_MAX];
    if (folder(d, sizeof d, "pipes") == 0) pipes_dirfd = open(d, O_PATH | O_DIRECTORY | O_CLOEXEC);
}

/* socket address of a pipe; 0 when it cannot be formed */
static socklen_t pipe_addr(struct sockaddr_un *a, const char *key) {
    static pthread_once_t once = PTHREAD_ONCE_INIT;
    char p[PATH_MAX];
    memset(a, 0, sizeof *a);
    a->sun_family = AF_UNIX;
    if (pipe_path(p, sizeof p, key, "sock") < 0) return 0;
    if (strlen(p) >= sizeof a->sun_path) {     /* too long for sun_path: go through a folder fd */
        pthread_once(&once, pipes_dirfd_init);
        snprintf(p, sizeof p, "/proc/self/fd/%d/%s.sock", pipes_dirfd, key);
        if (pipes_dirfd < 0 || strlen(p) >= sizeof a->sun_path) return 0;
    }
    strcpy(a->sun_path, p);
    return sizeof *a;
}

static int lk(int fd, int type, int byte) {
    struct flock f = { .l_type = type, .l_whence = SEEK_SET, .l_start = byte, .l_len = 1 };
    return fcntl(fd, F_OFD_SETLK, &f);
}
/* does anyone (another open file description) hold a lock on that byte? */
static int lk_held(int fd, int byte) {
    struct flock f = { .l_type = F_WRLCK, .l_whence = SEEK_SET, .l_start = byte, .l_len = 1 };
    return fcntl(fd, F_OFD_GETLK, &f) == 0 && f.l_type != F_UNLCK;
}

/* 1 when an instance of the pipe exists somewhere, | 2 when one waits for a client */
static int pipe_state(const char *key, int *deftimeout) {
    char p[PATH_MAX], b[16] = "";
    int fd, st = 0;
    if (pipe_path(p, sizeof p, key, "lock") < 0 || (fd = open(p, O_RDONLY | O_CLOEXEC)) < 0) return 0;
    st = (lk_held(fd, LK_EXISTS) ? 1 : 0) | (lk_held(fd, LK_LISTEN) ? 2 : 0);
    if (deftimeout) *deftimeout = pread(fd, b, sizeof b - 1, 0) > 0 ? atoi(b) : 0;
    close(fd);
    return st;
}

/* with pmu held: become the owner of the socket file (bind and listen); 1 when owner */
static int pipe_own(pname *pn) {
    struct sockaddr_un a;
    socklen_t n;
    int fd;
    if (pn->lfd >= 0) return 1;
    if (lk(pn->lockfd, F_WRLCK, LK_OWNER) < 0) return 0;
    if ((n = pipe_addr(&a, pn->key))) {
        unlink(a.sun_path);                    /* left by a dead owner: we hold the owner lock */
        fd = socket(AF_UNIX, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
        if (fd >= 0 && bind(fd, (struct sockaddr *)&a, n) == 0 && listen(fd, 64) == 0) return pn->lfd = fd, 1;
        if (fd >= 0) close(fd);
    }
    lk(pn->lockfd, F_UNLCK, LK_OWNER);
    return 0;
}

static void listen_start(pname *pn) {
    if (pn->listening++ > 0) return;
    pipe_own(pn);                              /* bound before it is announced as waiting */
    lk(pn->lockfd, F_RDLCK, LK_LISTEN);
}
static void listen_stop(pname *pn) {
    struct sockaddr_un a;
    if (--pn->listening > 0) return;
    if (pn->lfd >= 0) {
        if (pipe_addr(&a, pn->key)) unlink(a.sun_path);
        close(pn->lfd);
        pn->lfd = -1;
        lk(pn->lockfd, F_UNLCK, LK_OWNER);
    }
    lk(pn->lockfd, F_UNLCK, LK_LISTEN);
}

static pname *pname_get(const char *key, int deftimeout) {
    char path[PATH_MAX], b[16];
    pname *p;
    int fd;
    for (p = pnames; p; p = p->next)
        if (!strcmp(p->key, key)) return p;
    if (pipe_path(path, sizeof path, key, "lock") < 0
        || (fd = open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0600)) < 0) return NULL;
    if (!(p = calloc(1, sizeof *p)) || !(p->key = strdup(key))) { free(p); close(fd); return NULL; }
    p->lockfd = fd, p->lfd = -1;
    lk(fd, F_RDLCK, LK_EXISTS);
    if (pwrite(fd, b, snprintf(b, sizeof b, "%-11d\n", deftimeout), 0) < 0) {}
    p->next = pnames;
    return pnames = p;
}

static void pname_put(pname *pn) {
    if (--pn->instances > 0) return;
    for (pname **pp = &pnames; *pp; pp = &(*pp)->next)
        if (*pp == pn) { *pp = pn->next; break; }
    close(pn->lockfd);                         /* drops this process's locks on the name */
    free(pn->key);
    free(pn);
}

/* with pmu held: a new handle, or -1 */
static int handle_new(char kind, int fd, pname *pn) {
    if (nhandles >= caphandles) {
        phandle *t = realloc(handles, (caphandles + 64) * sizeof *t);
        if (!t) return -1;
        handles = t, caphandles += 64;
    }
    handles[nhandles] = (phandle){ kind, kind == 'S', fd, pn };
    return nhandles++;
}
/* with pmu held: the open handle h (of the kind, when not 0), or NULL */
static phandle *handle_of(jint h, char kind) {
    if (h <= 0 || h >= nhandles || !handles[h].kind || (kind && handles[h].kind != kind)) return NULL;
    return &handles[h];
}
static int handle_fd(jint h) {
    pthread_mutex_lock(&pmu);
    phandle *e = handle_of(h, 0);
    int fd = e ? e->fd : -1;
    pthread_mutex_unlock(&pmu);
    return fd;
}

/* Sockets are always two-way and buffered by the kernel: the mode and sizes need nothing. */
PIPE(jint, createNamedPipe)(JNIEnv *env, jclass cls, jstring name, jint openMode, jint maxInstances,
                            jint outBufferSize, jint inBufferSize, jint defaultTimeOut) {
    char *key = pipe_key(env, name);
    jint h = -1;
    pname *pn;
    if (!key) return -1;
    pthread_mutex_lock(&pmu);
    if ((pn = pname_get(key, defaultTimeOut)) && (h = handle_new('S', -1, pn)) > 0) {
        pn->instances++;
        listen_start(pn);
    }
    pthread_mutex_unlock(&pmu);
    free(key);
    return h;
}

/* waits until a client connects; 1, or 0 when the handle is not a waiting server instance */
PIPE(jint, connectNamedPipe)(JNIEnv *env, jclass cls, jint h) {
    phandle *e;
    int c = -1;
    pthread_mutex_lock(&pmu);
    while ((e = handle_of(h, 'S')) && e->fd < 0) {
        pname *pn = e->pn;
        if (!e->listening) { e->listening = 1; listen_start(pn); }  /* again after a disconnect */
        if (pipe_own(pn) && (c = accept4(pn->lfd, NULL, NULL, SOCK_CLOEXEC)) >= 0) {
            e->fd = c, e->listening = 0;
            listen_stop(pn);
            break;
        }
        struct pollfd p = { pn->lfd, POLLIN, 0 };
        pthread_mutex_unlock(&pmu);
        if (p.fd >= 0) poll(&p, 1, 250);
        else sleep_ms(250);                    /* another process owns the socket: wait our turn */
        pthread_mutex_lock(&pmu);
    }
    pthread_mutex_unlock(&pmu);
    return c >= 0;
}

/* connects to the pipe; the handle, or -1 (desiredAccess needs nothing: both ends read and write) */
PIPE(jint, createFile)(JNIEnv *env, jclass cls, jstring name, jint desiredAccess) {
    struct sockaddr_un a;
    socklen_t n;
    char *key = pipe_key(env, name);
    long long end = now_ms() + 1000;
    int fd, err;
    jint h = -1;
    if (!key || !(n = pipe_addr(&a, key))) { free(key); return -1; }
    while ((fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0)) >= 0) {
        if (connect(fd, (struct sockaddr *)&a, n) == 0) {
            pthread_mutex_lock(&pmu);
            if ((h = handle_new('C', fd, NULL)) < 0) close(fd);
            pthread_mutex_unlock(&pmu);
            break;
        }
        err = errno;
        close(fd);
        /* a server waits for clients but its socket is changing owner: try again shortly */
        if ((err != ENOENT && err != ECONNREFUSED) || now_ms() > end || !(pipe_state(key, NULL) & 2)) break;
        sleep_ms(20);
    }
    free(key);
    return h;
}

/* blocks until all nbytes are sent; nbytes, or -1 */
PIPE(jint, write)(JNIEnv *env, jclass cls, jint h, jbyteArray data, jint nbytes) {
    char buf[8192];
    int fd = handle_fd(h), k;
    jint done = 0;
    ssize_t w;
    if (fd < 0 || !data || nbytes < 0 || nbytes > (*env)->GetArrayLength(env, data)) return -1;
    while (done < nbytes) {
        k = nbytes - done < (jint)sizeof buf ? nbytes - done : (jint)sizeof buf;
        (*env)->GetByteArrayRegion(env, data, done, k, (jbyte *)buf);
        if ((w = send(fd, buf, k, MSG_NOSIGNAL)) < 0 && errno != EINTR) return -1;
        if (w > 0) done += w;
    }
    return done;
}

/* blocks until data arrives; the count (at most nbytes), 0 at the end of the stream, -1 on error */
PIPE(jint, read)(JNIEnv *env, jclass cls, jint h, jbyteArray data, jint nbytes) {
    char buf[8192];
    int fd = handle_fd(h);
    ssize_t r;
    if (fd < 0 || !data) return -1;
    if (nbytes > (*env)->GetArrayLength(env, data)) nbytes = (*env)->GetArrayLength(env, data);
    if (nbytes > (jint)sizeof buf) nbytes = sizeof buf;
    if (nbytes <= 0) return 0;
    do r = read(fd, buf, nbytes); while (r < 0 && errno == EINTR);
    if (r > 0) (*env)->SetByteArrayRegion(env, data, 0, r, (jbyte *)buf);
    return r;
}

/* as FlushFileBuffers on a pipe: waits until the other end has read everything written */
PIPE(void, flushFileBuffers)(JNIEnv *env, jclass cls, jint h) {
    int fd = handle_fd(h), queued;
    while (fd >= 0 && ioctl(fd, SIOCOUTQ, &queued) == 0 && queued > 0 && handle_fd(h) == fd) sleep_ms(2);
}

/* server side: ends the connection; the instance stays until closeHandle */
PIPE(void, disconnect)(JNIEnv *env, jclass cls, jint h) {
    pthread_mutex_lock(&pmu);
    phandle *e = handle_of(h, 'S');
    if (e && e->fd >= 0) shutdown(e->fd, SHUT_RDWR), close(e->fd), e->fd = -1;  /* shutdown wakes a reader */
    pthread_mutex_unlock(&pmu);
}

PIPE(void, closeHandle)(JNIEnv *env, jclass cls, jint h) {
    pthread_mutex_lock(&pmu);
    phandle *e = handle_of(h, 0);
    if (e && e->fd >= 0) { shutdown(e->fd, SHUT_RDWR); close(e->fd); }
    if (e && e->kind == 'S') {
        if (e->listening) listen_stop(e->pn);
        pname_put(e->pn);
    }
    if (e) e->kind = 0;
    pthread_mutex_unlock(&pmu);
}

/* true once an instance of the pipe waits for a client, within timeout ms (-1: forever; 0: the
 * server's default time-out, and false at once when no instance of the pipe exists) */
PIPE(jboolean, waitForPipe)(JNIEnv *env, jclass cls, jstring name, jint timeout) {
    char *key = pipe_key(env, name);
    int deftimeout = 0, st = key ? pipe_state(key, &deftimeout) : 0;
    if (timeout == 0) timeout = !(st & 1) ? 0 : deftimeout > 0 ? deftimeout : 50;
    for (long long end = now_ms() + timeout; key && !(st & 2) && (timeout < 0 || now_ms() < end);) {
        sleep_ms(20);
        st = pipe_state(key, NULL);
    }
    free(key);
    return (st & 2) ? JNI_TRUE : JNI_FALSE;
}

/* ------------------------------------------------------------------ registry
 * <root>/registry/<HIVE NAME>/<key>/<subkey>/... is one folder per key. Folder names are the key
 * names in lower case (keys match without regard to case); '/', '%', control characters and a
 * leading '.' are written as %XX. A key's values are in its file ".values", one per line:
 *   <type code> TAB <name> TAB <data>
 * where TAB, CR, LF, and a '%' followed by two hex digits, are written as %XX (so "%PATH%" stays
 * as it is). Value names match without regard to case; "" is the default value. Values are
 * strings and keep their type code (REG_SZ 1, REG_EXPAND_SZ 2, ...); nothing is expanded.
 * Each call holds flock on registry/.lock (shared to read, exclusive to write); a write replaces
 * .values by a rename. A change with doBroadcast, and broadcastUpdate (as WM_SETTINGCHANGE),
 * touch registry/.broadcast. Failures throw RegistryException. */

typedef struct { int type; char *name, *data; } regval;
typedef struct { char dir[PATH_MAX], name[512]; int lock, depth, n; regval *v; } regkey;

static const char *hive_name(jint hive) {
    static const char *names[] = { "HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE",
        "HKEY_USERS", "HKEY_PERFORMANCE_DATA", "HKEY_CURRENT_CONFIG", "HKEY_DYN_DATA" };
    unsigned h = (unsigned)hive - 0x80000000u;
    return h < 7 ? names[h] : NULL;
}

/* folder of a key into buf; the number of key names in the path, or -1 with errno */
static int key_dir(char *buf, size_t n, jint hive, const char *key) {
    char sub[64], *o, *copy = strdup(key ? key : ""), *save = NULL;
    int depth = 0;
    if (!hive_name(hive)) { errno = EINVAL; free(copy); return -1; }
    snprintf(sub, sizeof sub, "registry/%s", hive_name(hive));
    if (!copy || folder(buf, n, sub) < 0) { free(copy); return -1; }
    o = buf + strlen(buf);
    for (char *name = strtok_r(copy, "\\", &save); name; name = strtok_r(NULL, "\\", &save), depth++) {
        if ((size_t)(buf + n - o) < 3 * strlen(name) + 2) { errno = ENAMETOOLONG; depth = -1; break; }
        *o++ = '/';
        o = file_name(o, name);
    }
    free(copy);
    return depth;
}

/* opens (creating it) <root>/registry/<file>; the fd, or -1 */
static int reg_file(const char *file) {
    char p[PATH_MAX];
    if (folder(p, sizeof p - 16, "registry") < 0) return -1;
    return open(strcat(strcat(p, "/"), file), O_RDWR | O_CREAT | O_CLOEXEC, 0600);
}

static int reg_lock(int op) {
    int fd = reg_file(".lock");
    while (fd >= 0 && flock(fd, op) < 0)
        if (errno != EINTR) { close(fd); return -1; }
    return fd;
}

static void reg_broadcast(void) {
    int fd = reg_file(".broadcast");
    if (fd >= 0) futimens(fd, NULL), close(fd);
}

static void throw_reg(JNIEnv *env, const char *fmt, ...) {
    char msg[PATH_MAX + 256];
    va_list ap;
    jclass c;
    if ((*env)->ExceptionCheck(env)) return;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if ((c = (*env)->FindClass(env, "com/hp/tis/ewo/common/win32/RegistryException"))) (*env)->ThrowNew(env, c, msg);
}

static void unescape(char *s) {
    char *o = s, h[3] = "";
    for (; *s; s++)
        if (s[0] == '%' && isxdigit((unsigned char)s[1]) && isxdigit((unsigned char)s[2])) {
            h[0] = s[1], h[1] = s[2], s += 2;
            *o++ = (char)strtol(h, NULL, 16);
        } else *o++ = *s;
    *o = 0;
}
static void escape(FILE *f, const char *s) {
    for (; *s; s++)
        if (*s == '\t' || *s == '\n' || *s == '\r'
            || (*s == '%' && isxdigit((unsigned char)s[1]) && isxdigit((unsigned char)s[2])))
            fprintf(f, "%%%02X", (unsigned char)*s);
        else fputc(*s, f);
}

static void reg_add(regkey *k, int type, const char *name, const char *data) {
    regval *t = realloc(k->v, (k->n + 1) * sizeof *t);
    if (t) k->v = t, t[k->n++] = (regval){ type, strdup(name), strdup(data) };
}
static void reg_close(regkey *k) {
    for (int i = 0; i < k->n; i++) free(k->v[i].name), free(k->v[i].data);
    free(k->v);
    if (k->lock >= 0) close(k->lock);
}

/* opens an existing key and reads its values; 0, or -1 with RegistryException thrown */
static int reg_open(JNIEnv *env, regkey *k, jint hive, jstring jkey, int op) {
    char *key = cstr(env, jkey), path[PATH_MAX + 16], *line = NULL, *t1, *t2;
    size_t cap = 0;
    struct stat st;
    FILE *f;
    memset(k, 0, sizeof *k);
    k->lock = -1;
    snprintf(k->name, sizeof k->name, "%s\\%s", hive_name(hive) ? hive_name(hive) : "?", key ? key : "");
    if ((k->depth = key_dir(k->dir, sizeof k->dir, hive, key)) < 0)
        throw_reg(env, "invalid registry key %s: %s", k->name, strerror(errno));
    else if ((k->lock = reg_lock(op)) < 0)
        throw_reg(env, "registry store not available: %s", strerror(errno));
    else if (stat(k->dir, &st) < 0 || !S_ISDIR(st.st_mode))
        throw_reg(env, "registry key not found: %s", k->name);
    free(key);
    if ((*env)->ExceptionCheck(env)) { reg_close(k); return -1; }
    snprintf(path, sizeof path, "%s/.values", k->dir);
    if (!(f = fopen(path, "re"))) return 0;
    while (getline(&line, &cap, f) > 0) {
        line[strcspn(line, "\n")] = 0;
        if (!(t1 = strchr(line, '\t')) || !(t2 = strchr(t1 + 1, '\t'))) continue;
        *t1++ = *t2++ = 0;
        unescape(t1);
        unescape(t2);
        reg_add(k, atoi(line), t1, t2);
    }
    free(line);
    fclose(f);
    return 0;
}

static int reg_save(JNIEnv *env, regkey *k) {
    char path[PATH_MAX + 16], tmp[PATH_MAX + 16];
    FILE *f;
    snprintf(path, sizeof path, "%s/.values", k->dir);
    snprintf(tmp, sizeof tmp, "%s/.values.tmp", k->dir);
    if ((f = fopen(tmp, "we"))) {
        for (int i = 0; i < k->n; i++) {
            fprintf(f, "%d\t", k->v[i].type);
            escape(f, k->v[i].name);
            fputc('\t', f);
            escape(f, k->v[i].data);
            fputc('\n', f);
        }
        if (fclose(f) == 0 && rename(tmp, path) == 0) return 0;
        unlink(tmp);
    }
    throw_reg(env, "cannot write registry key %s: %s", k->name, strerror(errno));
    return -1;
}

/* opens the key and looks for the value name; its index, -1 when missing, -2 when the key failed */
static int reg_value(JNIEnv *env, regkey *k, jint hive, jstring jkey, jstring jname, int op) {
    if (reg_open(env, k, hive, jkey, op) < 0) return -2;
    char *name = cstr(env, jname);
    int i = k->n - 1;
    while (i >= 0 && strcasecmp(k->v[i].name, name ? name : "")) i--;
    free(name);
    return i;
}

static int has_subkeys(const char *dir) {
    DIR *d = opendir(dir);
    struct dirent *e;
    int found = 0;
    while (d && !found && (e = readdir(d))) found = e->d_name[0] != '.';  /* keys never start with '.' */
    if (d) closedir(d);
    return found;
}

W32(jboolean, Registry, keyExists)(JNIEnv *env, jclass cls, jint hive, jstring jkey) {
    char *key = cstr(env, jkey), dir[PATH_MAX];
    struct stat st;
    int lock;
    jboolean r = JNI_FALSE;
    if (key_dir(dir, sizeof dir, hive, key) >= 0 && (lock = reg_lock(LOCK_SH)) >= 0) {
        r = stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
        close(lock);
    }
    free(key);
    return r;
}

/* creates the key and any missing parents; 0 (ERROR_SUCCESS) or a Windows error code */
W32(jint, Registry, keyCreate)(JNIEnv *env, jclass cls, jint hive, jstring jkey) {
    char *key = cstr(env, jkey), dir[PATH_MAX];
    int lock = -1, err = key_dir(dir, sizeof dir, hive, key) < 0 || (lock = reg_lock(LOCK_EX)) < 0
                         || mkdirs(dir) < 0 ? win_error(errno) : 0;
    if (lock >= 0) close(lock);
    free(key);
    return err;
}

/* as RegDeleteKey: the key must exist and have no subkeys */
W32(jint, Registry, keyDelete)(JNIEnv *env, jclass cls, jint hive, jstring jkey, jboolean doBroadcast) {
    char path[PATH_MAX + 16];
    regkey k;
    if (reg_open(env, &k, hive, jkey, LOCK_EX) < 0) return 2;   /* ERROR_FILE_NOT_FOUND */
    snprintf(path, sizeof path, "%s/.values", k.dir);
    if (k.depth == 0) throw_reg(env, "a root hive cannot be deleted: %s", k.name);
    else if (has_subkeys(k.dir)) throw_reg(env, "registry key has subkeys: %s", k.name);
    else if ((unlink(path) < 0 && errno != ENOENT) || rmdir(k.dir) < 0)
        throw_reg(env, "cannot delete %s: %s", k.name, strerror(errno));
    else if (doBroadcast) reg_broadcast();
    reg_close(&k);
    return (*env)->ExceptionCheck(env) ? 5 : 0;
}

/* keyHasSubKeys and keyHasValues; RegistryException when the key is missing */
static jboolean reg_has(JNIEnv *env, jint hive, jstring jkey, int subkeys) {
    regkey k;
    if (reg_open(env, &k, hive, jkey, LOCK_SH) < 0) return JNI_FALSE;
    jboolean r = (subkeys ? has_subkeys(k.dir) : k.n > 0) ? JNI_TRUE : JNI_FALSE;
    reg_close(&k);
    return r;
}
W32(jboolean, Registry, keyHasSubKeys)(JNIEnv *env, jclass c, jint hive, jstring k) { return reg_has(env, hive, k, 1); }
W32(jboolean, Registry, keyHasValues)(JNIEnv *env, jclass c, jint hive, jstring k) { return reg_has(env, hive, k, 0); }

W32(void, Registry, keyDeleteValue)(JNIEnv *env, jclass cls, jint hive, jstring jkey, jstring jname,
                                    jboolean doBroadcast) {
    regkey k;
    int i = reg_value(env, &k, hive, jkey, jname, LOCK_EX);
    if (i == -2) return;
    if (i < 0) throw_reg(env, "registry value not found in %s", k.name);
    else {
        free(k.v[i].name), free(k.v[i].data);
        k.v[i] = k.v[--k.n];
        if (reg_save(env, &k) == 0 && doBroadcast) reg_broadcast();
    }
    reg_close(&k);
}

W32(jboolean, Registry, keyHasValue)(JNIEnv *env, jclass cls, jint hive, jstring jkey, jstring jname) {
    regkey k;
    int i = reg_value(env, &k, hive, jkey, jname, LOCK_SH);
    if (i != -2) reg_close(&k);
    return i >= 0 ? JNI_TRUE : JNI_FALSE;
}

/* the stored type code; RegistryException when the value is missing */
W32(jint, Registry, keyGetValueType)(JNIEnv *env, jclass cls, jint hive, jstring jkey, jstring jname) {
    regkey k;
    int i = reg_value(env, &k, hive, jkey, jname, LOCK_SH), type = 0;
    if (i == -2) return 0;
    if (i < 0) throw_reg(env, "registry value not found in %s", k.name);
    else type = k.v[i].type;
    reg_close(&k);
    return type;
}

/* the value as a String, as stored; null when the key exists but the value does not (callers
 * test for null); RegistryException when the key is missing */
W32(jobject, Registry, keyGetValue)(JNIEnv *env, jclass cls, jint hive, jstring jkey, jstring jname) {
    regkey k;
    int i = reg_value(env, &k, hive, jkey, jname, LOCK_SH);
    if (i == -2) return NULL;
    jstring r = i >= 0 ? jstr(env, k.v[i].data) : NULL;
    reg_close(&k);
    return r;
}

/* stores a String value with its type code in an existing key; returns the previous value */
W32(jobject, Registry, keySetValue)(JNIEnv *env, jclass cls, jint hive, jstring jkey, jstring jname,
                                    jint type, jobject value, jboolean doBroadcast) {
    jclass scls = (*env)->FindClass(env, "java/lang/String");
    jstring prev = NULL;
    regkey k;
    int i;
    if (!scls || (value && !(*env)->IsInstanceOf(env, value, scls)))
        return throw_reg(env, "registry values must be strings"), NULL;
    char *data = value ? cstr(env, (jstring)value) : strdup(""), *name = cstr(env, jname);
    if (data && (i = reg_value(env, &k, hive, jkey, jname, LOCK_EX)) != -2) {
        if (i >= 0) {
            prev = jstr(env, k.v[i].data);
            free(k.v[i].data);
            k.v[i].data = strdup(data), k.v[i].type = type;
        } else reg_add(&k, type, name ? name : "", data);
        if (reg_save(env, &k) == 0 && doBroadcast) reg_broadcast();
        reg_close(&k);
    }
    free(data);
    free(name);
    return (*env)->ExceptionCheck(env) ? NULL : prev;
}

W32(void, Registry, broadcastUpdate)(JNIEnv *env, jclass cls) { reg_broadcast(); }

/* ------------------------------------------------------------------ environment, session, host */

/* the variable from the process environment, name without regard to case (exact case first) */
W32(jstring, Environment, getEnvironmentVariable)(JNIEnv *env, jclass cls, jstring jname) {
    char *name = cstr(env, jname);
    const char *v = NULL;
    size_t n = name ? strlen(name) : 0;
    if (n && !strchr(name, '=')) {
        v = getenv(name);
        for (char **e = environ; !v && *e; e++)
            if (!strncasecmp(*e, name, n) && (*e)[n] == '=') v = *e + n + 1;
    }
    free(name);
    return jstr(env, v);
}

W32(jboolean, TerminalServer, isTerminalServer)(JNIEnv *env, jobject self) {
    const char *s = getenv("HPWIN32_TERMINAL_SERVER");
    return s && !strcmp(s, "1") ? JNI_TRUE : JNI_FALSE;
}

W32(jlong, TerminalServer, getSessionId)(JNIEnv *env, jobject self) {
    const char *s = getenv("HPWIN32_SESSION_ID");
    char *id;
    if (s && *s) return strtoll(s, NULL, 10);
    if ((id = read_trimmed("/proc/self/sessionid"))) {
        unsigned long long v = strtoull(id, NULL, 10);
        free(id);
        if (v != 4294967295ULL) return (jlong)v;   /* (unsigned)-1: no audit session */
    }
    return getuid();
}

W32(jstring, TerminalServer, getClientName)(JNIEnv *env, jobject self) {
    char host[256] = "";
    return gethostname(host, sizeof host - 1) < 0 ? NULL : jstr(env, host);
}

JNIEXPORT jstring JNICALL Java_com_hp_tis_ewo_clienttools_CompactTokenCreator_getHardwareIdN(JNIEnv *env,
                                                                                             jobject self) {
    const char *s = getenv("HPWIN32_HARDWARE_ID");
    char *id;
    if (s) return jstr(env, s);
    if (!(id = read_trimmed("/sys/class/dmi/id/product_serial"))) id = read_trimmed("/etc/machine-id");
    jstring r = jstr(env, id);
    free(id);
    return r;
}

/* ------------------------------------------------------------------ shortcuts
 * The link file is text: a line "[hpwin32 shortcut]", then Target=, Arguments=, WorkingDirectory=,
 * Description= and ShowCommand= lines. Returns 0, or a Windows error code as Win32File reads
 * them (3 path not found, 5 access denied). */
W32(jint, Win32File, winCreateShortcut)(JNIEnv *env, jclass cls, jstring jtarget, jstring jargs,
                                        jstring jlink, jstring jdesc, jstring jdir, jint mode) {
    char *target = cstr(env, jtarget), *args = cstr(env, jargs), *link = cstr(env, jlink),
         *desc = cstr(env, jdesc), *dir = cstr(env, jdir);
    int err = 0;
    FILE *f;
    if (!target || !link || !*link) err = 87;  /* ERROR_INVALID_PARAMETER */
    else if (!(f = fopen(link, "we"))) err = win_error(errno);
    else {
        fprintf(f, "[hpwin32 shortcut]\nTarget=%s\nArguments=%s\nWorkingDirectory=%s\nDescription=%s\n"
                "ShowCommand=%d\n", target, args ? args : "", dir ? dir : "", desc ? desc : "", mode);
        if (fclose(f) != 0) err = win_error(errno);
    }
    free(target), free(args), free(link), free(desc), free(dir);
    return err;
}

/* ------------------------------------------------------------------ windows
 * A window is the file <root>/windows/<handle>, which other processes can read:
 *   visible=0|1  pid=  title=  class=  style=  exstyle=  x=  y=  width=  height=   (one a line)
 * The handle is the lowest number free in that folder; destroyWindow removes the file. Only the
 * process named in the file can show or destroy the window. */

static int win_path(char *buf, int handle) {
    char dir[PATH_MAX];
    if (folder(dir, sizeof dir, "windows") < 0) return -1;
    return snprintf(buf, PATH_MAX, "%s/%d", dir, handle) < PATH_MAX ? 0 : -1;
}

/* the window's file opened for update when this process created it, else -1 */
static int win_open(int handle) {
    char path[PATH_MAX], b[64] = "";
    int fd = win_path(path, handle) < 0 ? -1 : open(path, O_RDWR | O_CLOEXEC), vis, pid = 0;
    if (fd >= 0 && (pread(fd, b, sizeof b - 1, 0) <= 0 || sscanf(b, "visible=%d\npid=%d", &vis, &pid) < 2
                    || pid != getpid())) close(fd), fd = -1;
    return fd;
}

static char *one_line(JNIEnv *env, jstring s) {
    char *r = s ? cstr(env, s) : strdup("");
    for (char *p = r; p && *p; p++)
        if (*p == '\n' || *p == '\r') *p = ' ';
    return r;
}

/* a positive handle, or 0 (as CreateWindowEx's NULL) */
W32(jint, Window, createWindow)(JNIEnv *env, jclass cls, jstring title, jstring className, jint style,
                                jint exStyle, jint x, jint y, jint width, jint height) {
    char path[PATH_MAX], *t = one_line(env, title), *c = one_line(env, className), *text = NULL;
    int fd = -1, h, n = !t || !c ? -1 : asprintf(&text, "visible=0\npid=%d\ntitle=%s\nclass=%s\nstyle=%d\n"
        "exstyle=%d\nx=%d\ny=%d\nwidth=%d\nheight=%d\n", (int)getpid(), t, c, style, exStyle, x, y, width, height);
    for (h = 1; n > 0 && h < INT_MAX; h++)    /* claim the lowest free number */
        if (win_path(path, h) < 0 || (fd = open(path, O_WRONLY | O_CREAT | O_EXCL | O_CLOEXEC, 0600)) >= 0
            || errno != EEXIST) break;
    if (fd >= 0 && (write(fd, text, n) != n)) unlink(path), h = 0;
    if (fd >= 0) close(fd);
    free(t), free(c), free(text);
    return fd >= 0 ? h : 0;
}

/* SW_HIDE (0) hides, every other command shows; true for a window of this process */
W32(jboolean, Window, showWindow)(JNIEnv *env, jclass cls, jint handle, jint showCommand) {
    int fd = win_open(handle);
    jboolean ok = fd >= 0 && pwrite(fd, showCommand ? "1" : "0", 1, 8) == 1;   /* after "visible=" */
    if (fd >= 0) close(fd);
    return ok;
}

W32(jboolean, Window, destroyWindow)(JNIEnv *env, jclass cls, jint handle) {
    char path[PATH_MAX];
    int fd = win_open(handle);
    if (fd < 0) return JNI_FALSE;
    close(fd);
    return win_path(path, handle) == 0 && unlink(path) == 0;
}
