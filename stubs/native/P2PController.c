/*
 * Stand-in for libP2PController, the call SDK's native library (which can't be had): the JNI side
 * of com.lx.npsdk.vc.core.P2PController. It carries the call signalling over UDP through the P2P
 * relay of the server replacement (stubs/server/stubserver/P2PRelay.java) and answers with the
 * event ids of VcConstants through the private Java callbacks callbackOnEvent / onRecvFile:
 *   init(ip, port, ...)   opens a UDP socket towards the relay and starts the receiving thread;
 *   login(account, key)   -> 23 (TYPE_REPORT_SUCC) when the relay answers, -9 when it refuses or
 *                            stays silent for the init timeout;
 *   request(code 2/1/3)   -> the peer gets 1/2/3; until the peer answers, the requester gets 200
 *                            (TYPE_RESEND_REQUEST) every second, then -3 at the init timeout;
 *   receive(type 2/1/3)   -> the peer gets 7/8/9 (cmd 0) or 10/11/12 (cmd != 0);
 *   cancelRequest         -> 4/5/6;  close -> 15/18/21;  pause/resume -> 13/14;
 *   sendText -> 22;  switchToAudio/Video -> 29/30;  p2pRequest -> 20;
 *   sendFile              -> the peer's onRecvFile (one packet);
 *   sendVideoData         -> a frame notice (size only, no pixels: no Java callback takes remote
 *                            frames) to the current peer, whose GetRemoteWidth/Height follow it;
 *   AudioDataEncode/Decode/DownAudioSample pass the bytes through.
 * The peer's screen size from request/receive (extra1 = height, extra2 = width) is its remote
 * size until a frame notice comes.
 *
 * Wire format (shared with P2PRelay.java), network byte order, one datagram each:
 *   int32 type, int64 from, int64 to, int32 code, int32 extra1, int32 extra2, int32 len, payload
 *   type 1 LOGIN (from = account, payload = key)  -> relay answers 2 LOGIN_ACK (to = account,
 *   code 0 ok / else refused); 3 LOGOUT (from); 4 EVENT (code = event id for the peer);
 *   5 VIDEO (extra1 = width, extra2 = height, code = frame bytes); 6 FILE (code = file type,
 *   extra1 = name length, payload = name + data). The relay forwards 4/5/6 to the account `to`.
 *
 * The receiving thread attaches to the JVM as a daemon (it never holds the JVM open) and calls the
 * Java object through a global reference taken at init, with methods looked up by GetObjectClass
 * (never FindClass, which on an attached thread sees another class loader than Robolectric's
 * sandbox). Portable C (POSIX sockets, pthreads).
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

#define T_LOGIN     1
#define T_LOGIN_ACK 2
#define T_LOGOUT    3
#define T_EVENT     4
#define T_VIDEO     5
#define T_FILE      6

#define HDR_LEN     36
#define MAX_PAYLOAD 60000
#define RESEND_MS   1000

/* event ids (VcConstants) */
#define EV_REQUEST_VIDEO   1
#define EV_REQUEST_AUDIO   2
#define EV_REQUEST_FILE    3
#define EV_CANCEL_VIDEO    4
#define EV_ACCEPT_VIDEO    7
#define EV_REJECT_VIDEO    10
#define EV_PAUSE           13
#define EV_RESUME          14
#define EV_CLOSE_VIDEO     15
#define EV_CLOSE_AUDIO     18
#define EV_CLOSE_FILE      21
#define EV_P2P_SUCC        20
#define EV_MSG             22
#define EV_TIMEOUT         (-3)
#define EV_LOGIN_FAIL      (-9)
#define EV_LOGIN_SUCC      23
#define EV_SWITCH_AUDIO    29
#define EV_SWITCH_VIDEO    30
#define EV_RESEND_REQUEST  200

/* sdk codes (VcConstants): VIDEO 2, AUDIO 1, FILE 3 */
#define CODE_VIDEO 2
#define CODE_AUDIO 1
#define CODE_FILE  3

typedef struct {
	int32_t type;
	int64_t from;
	int64_t to;
	int32_t code;
	int32_t extra1;
	int32_t extra2;
	int32_t len;
	const unsigned char *payload;
} packet_t;

/* One init .. uninit; the receiving thread frees it when it ends. */
typedef struct {
	int sock;
	struct sockaddr_storage server;
	socklen_t server_len;
	jobject obj;                 /* global ref of the P2PController */
	jmethodID on_event;          /* callbackOnEvent(IJ[B)V */
	jmethodID on_recv_file;      /* onRecvFile(JI[BI[BII)V */
	volatile int running;
	pthread_t thread;
	int timeout_ms;
} session_t;

static JavaVM *g_vm = NULL;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static session_t *g_session = NULL;

/* state of the logged-in account and its call; guarded by g_lock */
static int64_t g_account = 0;
static int64_t g_login_pending = 0;
static long long g_login_deadline = 0;
static int64_t g_req_to = 0;
static int g_req_code = 0;
static long long g_req_deadline = 0, g_req_next = 0;
static int64_t g_peer = 0;
static int g_remote_w = 640, g_remote_h = 480;
static int g_local_ip = 0, g_local_port = 0;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void put32(unsigned char *p, int32_t v)
{
	uint32_t u = (uint32_t) v;
	p[0] = (unsigned char) (u >> 24); p[1] = (unsigned char) (u >> 16);
	p[2] = (unsigned char) (u >> 8); p[3] = (unsigned char) u;
}

static void put64(unsigned char *p, int64_t v)
{
	put32(p, (int32_t) ((uint64_t) v >> 32));
	put32(p + 4, (int32_t) ((uint64_t) v & 0xffffffffu));
}

static int32_t get32(const unsigned char *p)
{
	return (int32_t) (((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | (uint32_t) p[3]);
}

static int64_t get64(const unsigned char *p)
{
	return (int64_t) (((uint64_t) (uint32_t) get32(p) << 32) | (uint64_t) (uint32_t) get32(p + 4));
}

/* Sends one packet to the relay of the current session; 0 when sent. */
static int send_packet(int32_t type, int64_t from, int64_t to, int32_t code, int32_t e1, int32_t e2,
		const void *p1, int len1, const void *p2, int len2)
{
	unsigned char buf[HDR_LEN + MAX_PAYLOAD];
	session_t *s;
	int len = len1 + len2, ret = -1;
	if (len1 < 0 || len2 < 0 || len > MAX_PAYLOAD)
		return -2;
	put32(buf, type); put64(buf + 4, from); put64(buf + 12, to);
	put32(buf + 20, code); put32(buf + 24, e1); put32(buf + 28, e2); put32(buf + 32, len);
	if (len1 > 0) memcpy(buf + HDR_LEN, p1, (size_t) len1);
	if (len2 > 0) memcpy(buf + HDR_LEN + len1, p2, (size_t) len2);
	pthread_mutex_lock(&g_lock);
	s = g_session;
	if (s != NULL && sendto(s->sock, buf, (size_t) (HDR_LEN + len), 0,
			(struct sockaddr *) &s->server, s->server_len) == HDR_LEN + len)
		ret = 0;
	pthread_mutex_unlock(&g_lock);
	return ret;
}

static int send_event(int64_t from, int64_t to, int event, int e1, int e2, const void *data, int len)
{
	return send_packet(T_EVENT, from, to, event, e1, e2, data, len, NULL, 0);
}

/* Calls callbackOnEvent(eventId, account, data) on the session's Java object. */
static void java_event(JNIEnv *env, session_t *s, int event, int64_t account, const unsigned char *data, int len)
{
	jbyteArray arr = NULL;
	if (data != NULL && len > 0) {
		arr = (*env)->NewByteArray(env, len);
		if (arr != NULL)
			(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
	}
	(*env)->CallVoidMethod(env, s->obj, s->on_event, (jint) event, (jlong) account, arr);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	if (arr != NULL)
		(*env)->DeleteLocalRef(env, arr);
}

static void java_recv_file(JNIEnv *env, session_t *s, const packet_t *p)
{
	int name_len = p->extra1;
	jbyteArray name, data;
	if (s->on_recv_file == NULL || name_len < 0 || name_len > p->len)
		return;
	name = (*env)->NewByteArray(env, name_len);
	data = (*env)->NewByteArray(env, p->len - name_len);
	if (name == NULL || data == NULL)
		return;
	(*env)->SetByteArrayRegion(env, name, 0, name_len, (const jbyte *) p->payload);
	(*env)->SetByteArrayRegion(env, data, 0, p->len - name_len, (const jbyte *) p->payload + name_len);
	(*env)->CallVoidMethod(env, s->obj, s->on_recv_file, (jlong) p->from, (jint) p->code, name,
			(jint) (p->len - name_len), data, (jint) 1, (jint) 1);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, data);
}

static int is_answer(int event)
{
	return (event >= EV_ACCEPT_VIDEO && event <= EV_REJECT_VIDEO + 2)
			|| event == EV_CLOSE_VIDEO || event == EV_CLOSE_AUDIO || event == EV_CLOSE_FILE;
}

static void handle_packet(JNIEnv *env, session_t *s, const packet_t *p)
{
	if (p->type == T_LOGIN_ACK) {
		int event;
		pthread_mutex_lock(&g_lock);
		if (g_login_pending != p->to) {
			pthread_mutex_unlock(&g_lock);
			return;
		}
		g_login_pending = 0;
		if (p->code == 0)
			g_account = p->to;
		pthread_mutex_unlock(&g_lock);
		event = p->code == 0 ? EV_LOGIN_SUCC : EV_LOGIN_FAIL;
		java_event(env, s, event, p->to, NULL, 0);
	} else if (p->type == T_EVENT) {
		int event = p->code;
		pthread_mutex_lock(&g_lock);
		if ((event >= EV_REQUEST_VIDEO && event <= EV_REQUEST_FILE)
				|| (event >= EV_ACCEPT_VIDEO && event <= EV_ACCEPT_VIDEO + 2)) {
			/* the peer's screen: extra1 = height, extra2 = width */
			if (p->extra1 > 0 && p->extra2 > 0) {
				g_remote_h = p->extra1;
				g_remote_w = p->extra2;
			}
			g_peer = p->from;
		}
		if (is_answer(event) && g_req_to == p->from)
			g_req_to = 0;
		if (event == EV_CLOSE_VIDEO || event == EV_CLOSE_AUDIO || event == EV_CLOSE_FILE
				|| (event >= EV_CANCEL_VIDEO && event <= EV_CANCEL_VIDEO + 2)) {
			if (g_peer == p->from)
				g_peer = 0;
		}
		pthread_mutex_unlock(&g_lock);
		java_event(env, s, event, p->from, p->payload, p->len);
	} else if (p->type == T_VIDEO) {
		/* a frame notice: only its size is kept, there is no Java side to draw it */
		pthread_mutex_lock(&g_lock);
		if (p->extra1 > 0 && p->extra2 > 0) {
			g_remote_w = p->extra1;
			g_remote_h = p->extra2;
		}
		pthread_mutex_unlock(&g_lock);
	} else if (p->type == T_FILE) {
		java_recv_file(env, s, p);
	}
}

/* Login and request timers: -9 for a login left unanswered, 200 every second for a request, -3 at its end. */
static void check_timers(JNIEnv *env, session_t *s)
{
	long long now = now_ms();
	int64_t login_failed = 0, resend_to = 0, timeout_to = 0;
	pthread_mutex_lock(&g_lock);
	if (g_login_pending != 0 && now >= g_login_deadline) {
		login_failed = g_login_pending;
		g_login_pending = 0;
	}
	if (g_req_to != 0) {
		if (now >= g_req_deadline) {
			timeout_to = g_req_to;
			g_req_to = 0;
		} else if (now >= g_req_next) {
			resend_to = g_req_to;
			g_req_next = now + RESEND_MS;
		}
	}
	pthread_mutex_unlock(&g_lock);
	if (login_failed != 0)
		java_event(env, s, EV_LOGIN_FAIL, login_failed, NULL, 0);
	if (resend_to != 0)
		java_event(env, s, EV_RESEND_REQUEST, resend_to, NULL, 0);
	if (timeout_to != 0)
		java_event(env, s, EV_TIMEOUT, timeout_to, NULL, 0);
}

static void *recv_loop(void *arg)
{
	session_t *s = (session_t *) arg;
	JNIEnv *env = NULL;
	unsigned char buf[HDR_LEN + MAX_PAYLOAD];
	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK)
		env = NULL;
	while (s->running && env != NULL) {
		ssize_t n = recv(s->sock, buf, sizeof(buf), 0);
		if (!s->running)
			break;
		if (n >= HDR_LEN) {
			packet_t p;
			p.type = get32(buf); p.from = get64(buf + 4); p.to = get64(buf + 12);
			p.code = get32(buf + 20); p.extra1 = get32(buf + 24); p.extra2 = get32(buf + 28);
			p.len = get32(buf + 32); p.payload = buf + HDR_LEN;
			if (p.len >= 0 && p.len <= n - HDR_LEN)
				handle_packet(env, s, &p);
		}
		check_timers(env, s);
	}
	close(s->sock);
	if (env != NULL) {
		(*env)->DeleteGlobalRef(env, s->obj);
		(*g_vm)->DetachCurrentThread(g_vm);
	}
	free(s);
	return NULL;
}

/* Ends the current session: LOGOUT for the logged-in account, the thread stops and cleans up. */
static void stop_session(void)
{
	session_t *s;
	int64_t account;
	pthread_mutex_lock(&g_lock);
	account = g_account;
	pthread_mutex_unlock(&g_lock);
	if (account != 0)
		send_packet(T_LOGOUT, account, 0, 0, 0, 0, NULL, 0, NULL, 0);
	pthread_mutex_lock(&g_lock);
	s = g_session;
	g_session = NULL;
	g_account = 0; g_login_pending = 0; g_req_to = 0; g_peer = 0;
	pthread_mutex_unlock(&g_lock);
	if (s == NULL)
		return;
	s->running = 0;
	if (pthread_equal(pthread_self(), s->thread)) {
		pthread_detach(s->thread);
	} else {
		pthread_join(s->thread, NULL);
	}
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_lx_npsdk_vc_core_P2PController_##name

FN(jint, init)(JNIEnv *env, jobject thiz, jstring ip, jint port, jboolean isProxy, jint timeoutSec)
{
	const char *host;
	struct addrinfo hints, *res = NULL;
	char port_str[16];
	session_t *s;
	struct timeval tv;
	jclass cls;
	int rc;
	(void) isProxy;
	if (ip == NULL || port <= 0 || port > 65535)
		return -1;
	stop_session();
	if (g_vm == NULL && (*env)->GetJavaVM(env, &g_vm) != JNI_OK)
		return -1;
	host = (*env)->GetStringUTFChars(env, ip, NULL);
	if (host == NULL)
		return -1;
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_DGRAM;
	snprintf(port_str, sizeof(port_str), "%d", (int) port);
	rc = getaddrinfo(host, port_str, &hints, &res);
	(*env)->ReleaseStringUTFChars(env, ip, host);
	if (rc != 0 || res == NULL)
		return -2;
	s = (session_t *) calloc(1, sizeof(session_t));
	if (s == NULL) {
		freeaddrinfo(res);
		return -1;
	}
	memcpy(&s->server, res->ai_addr, res->ai_addrlen);
	s->server_len = (socklen_t) res->ai_addrlen;
	freeaddrinfo(res);
	s->sock = socket(AF_INET, SOCK_DGRAM, 0);
	if (s->sock < 0) {
		free(s);
		return -3;
	}
	tv.tv_sec = 0;
	tv.tv_usec = 200 * 1000;
	setsockopt(s->sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	s->timeout_ms = (timeoutSec > 0 ? timeoutSec : 10) * 1000;
	cls = (*env)->GetObjectClass(env, thiz);
	s->on_event = (*env)->GetMethodID(env, cls, "callbackOnEvent", "(IJ[B)V");
	if (s->on_event == NULL) {
		(*env)->ExceptionClear(env);
		close(s->sock);
		free(s);
		return -1;
	}
	s->on_recv_file = (*env)->GetMethodID(env, cls, "onRecvFile", "(JI[BI[BII)V");
	if (s->on_recv_file == NULL)
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
	s->obj = (*env)->NewGlobalRef(env, thiz);
	s->running = 1;
	pthread_mutex_lock(&g_lock);
	g_session = s;
	g_remote_w = 640;
	g_remote_h = 480;
	pthread_mutex_unlock(&g_lock);
	if (pthread_create(&s->thread, NULL, recv_loop, s) != 0) {
		pthread_mutex_lock(&g_lock);
		g_session = NULL;
		pthread_mutex_unlock(&g_lock);
		(*env)->DeleteGlobalRef(env, s->obj);
		close(s->sock);
		free(s);
		return -4;
	}
	return 0;
}

FN(jint, uninit)(JNIEnv *env, jobject thiz)
{
	(void) env; (void) thiz;
	stop_session();
	return 0;
}

FN(jint, setIpAndPort)(JNIEnv *env, jobject thiz, jint ip, jint port)
{
	(void) env; (void) thiz;
	pthread_mutex_lock(&g_lock);
	g_local_ip = ip;
	g_local_port = port;
	pthread_mutex_unlock(&g_lock);
	return 0;
}

FN(jint, login)(JNIEnv *env, jobject thiz, jlong account, jstring secret)
{
	const char *key = NULL;
	int ret, has_session;
	(void) thiz;
	pthread_mutex_lock(&g_lock);
	has_session = g_session != NULL;
	if (has_session) {
		g_login_pending = account;
		g_login_deadline = now_ms() + g_session->timeout_ms;
	}
	pthread_mutex_unlock(&g_lock);
	if (!has_session)
		return -1;
	if (secret != NULL)
		key = (*env)->GetStringUTFChars(env, secret, NULL);
	ret = send_packet(T_LOGIN, account, 0, 0, 0, 0, key, key != NULL ? (int) strlen(key) : 0, NULL, 0);
	if (key != NULL)
		(*env)->ReleaseStringUTFChars(env, secret, key);
	return ret;
}

FN(jint, logout)(JNIEnv *env, jobject thiz, jlong account)
{
	(void) env; (void) thiz;
	pthread_mutex_lock(&g_lock);
	if (g_account == account)
		g_account = 0;
	pthread_mutex_unlock(&g_lock);
	return send_packet(T_LOGOUT, account, 0, 0, 0, 0, NULL, 0, NULL, 0);
}

/* sdk code (2 video, 1 audio, 3 file) -> event id of the video form + offset */
static int event_for(int code, int video_event)
{
	if (code == CODE_VIDEO) return video_event;
	if (code == CODE_AUDIO) return video_event + 1;
	if (code == CODE_FILE) return video_event + 2;
	return 0;
}

FN(jint, request)(JNIEnv *env, jobject thiz, jlong from, jlong to, jint apn, jint code, jint extra1, jint extra2)
{
	int event = event_for(code, EV_REQUEST_VIDEO);
	long long now = now_ms();
	(void) env; (void) thiz; (void) apn;
	if (event == 0 || to <= 0)
		return -1;
	pthread_mutex_lock(&g_lock);
	if (g_req_to != to || g_req_code != code) {
		g_req_deadline = now + (g_session != NULL ? g_session->timeout_ms : 10000);
	}
	g_req_to = to;
	g_req_code = code;
	g_req_next = now + RESEND_MS;
	g_peer = to;
	pthread_mutex_unlock(&g_lock);
	return send_event(from, to, event, extra1, extra2, NULL, 0);
}

FN(jint, cancelRequest)(JNIEnv *env, jobject thiz, jlong from, jlong to, jint code)
{
	int event = event_for(code, EV_CANCEL_VIDEO);
	(void) env; (void) thiz;
	if (event == 0)
		return -1;
	pthread_mutex_lock(&g_lock);
	if (g_req_to == to)
		g_req_to = 0;
	if (g_peer == to)
		g_peer = 0;
	pthread_mutex_unlock(&g_lock);
	return send_event(from, to, event, 0, 0, NULL, 0);
}

FN(jint, receive)(JNIEnv *env, jobject thiz, jlong from, jlong to, jint apn, jint type, jint cmd, jint extra1, jint extra2)
{
	int event = event_for(type, cmd == 0 ? EV_ACCEPT_VIDEO : EV_REJECT_VIDEO);
	(void) env; (void) thiz; (void) apn;
	if (event == 0)
		return -1;
	if (cmd == 0) {
		pthread_mutex_lock(&g_lock);
		g_peer = to;
		pthread_mutex_unlock(&g_lock);
	}
	return send_event(from, to, event, extra1, extra2, NULL, 0);
}

FN(jint, close)(JNIEnv *env, jobject thiz, jlong from, jlong to, jint code)
{
	int event = code == CODE_VIDEO ? EV_CLOSE_VIDEO : code == CODE_AUDIO ? EV_CLOSE_AUDIO
			: code == CODE_FILE ? EV_CLOSE_FILE : 0;
	(void) env; (void) thiz;
	if (event == 0)
		return -1;
	pthread_mutex_lock(&g_lock);
	if (g_req_to == to)
		g_req_to = 0;
	if (g_peer == to)
		g_peer = 0;
	pthread_mutex_unlock(&g_lock);
	return send_event(from, to, event, 0, 0, NULL, 0);
}

FN(jint, pause)(JNIEnv *env, jobject thiz, jlong from, jlong to, jint code)
{
	(void) env; (void) thiz;
	return send_event(from, to, EV_PAUSE, code, 0, NULL, 0);
}

FN(jint, resume)(JNIEnv *env, jobject thiz, jlong from, jlong to, jint code)
{
	(void) env; (void) thiz;
	return send_event(from, to, EV_RESUME, code, 0, NULL, 0);
}

FN(jint, apnChanged)(JNIEnv *env, jobject thiz, jint net)
{
	(void) env; (void) thiz; (void) net;
	return 0;
}

FN(jint, sendFile)(JNIEnv *env, jobject thiz, jlong from, jlong to, jint fileType, jstring accountName, jbyteArray fileData)
{
	const char *name = NULL;
	jbyte *data = NULL;
	int name_len = 0, data_len = 0, ret;
	(void) thiz;
	if (accountName != NULL) {
		name = (*env)->GetStringUTFChars(env, accountName, NULL);
		name_len = name != NULL ? (int) strlen(name) : 0;
	}
	if (fileData != NULL) {
		data_len = (int) (*env)->GetArrayLength(env, fileData);
		data = (*env)->GetByteArrayElements(env, fileData, NULL);
	}
	ret = send_packet(T_FILE, from, to, fileType, name_len, 0, name, name_len, data, data != NULL ? data_len : 0);
	if (data != NULL)
		(*env)->ReleaseByteArrayElements(env, fileData, data, JNI_ABORT);
	if (name != NULL)
		(*env)->ReleaseStringUTFChars(env, accountName, name);
	return ret;
}

FN(jint, sendText)(JNIEnv *env, jobject thiz, jlong from, jlong to, jstring msg)
{
	const char *text;
	int ret;
	(void) thiz;
	if (msg == NULL)
		return -1;
	text = (*env)->GetStringUTFChars(env, msg, NULL);
	if (text == NULL)
		return -1;
	ret = send_event(from, to, EV_MSG, 0, 0, text, (int) strlen(text));
	(*env)->ReleaseStringUTFChars(env, msg, text);
	return ret;
}

FN(jint, sendVideoData)(JNIEnv *env, jobject thiz, jlong from, jbyteArray data, jint dataformat, jint width,
		jint height, jint frameSize, jlong allbytesize, jboolean keyFrame, jint jniFormat, jint remappingData,
		jlong timeValue)
{
	int64_t peer;
	(void) thiz; (void) dataformat; (void) frameSize; (void) allbytesize; (void) keyFrame;
	(void) jniFormat; (void) remappingData; (void) timeValue;
	pthread_mutex_lock(&g_lock);
	peer = g_peer;
	pthread_mutex_unlock(&g_lock);
	if (peer == 0 || data == NULL)
		return -1;
	return send_packet(T_VIDEO, from, peer, (int32_t) (*env)->GetArrayLength(env, data), width, height,
			NULL, 0, NULL, 0);
}

static int send_switch(int64_t to, int event)
{
	int64_t account;
	pthread_mutex_lock(&g_lock);
	account = g_account;
	pthread_mutex_unlock(&g_lock);
	return send_event(account, to, event, 0, 0, NULL, 0);
}

FN(jint, switchToAudio)(JNIEnv *env, jobject thiz, jlong to)
{
	(void) env; (void) thiz;
	return send_switch(to, EV_SWITCH_AUDIO);
}

FN(jint, switchToVideo)(JNIEnv *env, jobject thiz, jlong to)
{
	(void) env; (void) thiz;
	return send_switch(to, EV_SWITCH_VIDEO);
}

FN(jint, setCameraAngleFix)(JNIEnv *env, jobject thiz, jint type, jint angle)
{
	(void) env; (void) thiz; (void) type; (void) angle;
	return 0;
}

FN(jint, GetRemoteWidth)(JNIEnv *env, jobject thiz)
{
	int w;
	(void) env; (void) thiz;
	pthread_mutex_lock(&g_lock);
	w = g_remote_w;
	pthread_mutex_unlock(&g_lock);
	return w;
}

FN(jint, GetRemoteHeight)(JNIEnv *env, jobject thiz)
{
	int h;
	(void) env; (void) thiz;
	pthread_mutex_lock(&g_lock);
	h = g_remote_h;
	pthread_mutex_unlock(&g_lock);
	return h;
}

FN(jint, p2pRequest)(JNIEnv *env, jobject thiz, jlong to)
{
	(void) env; (void) thiz;
	return send_switch(to, EV_P2P_SUCC);
}

static jbyteArray copy_bytes(JNIEnv *env, jbyteArray data)
{
	jsize len;
	jbyteArray out;
	jbyte *src;
	if (data == NULL)
		return NULL;
	len = (*env)->GetArrayLength(env, data);
	out = (*env)->NewByteArray(env, len);
	if (out == NULL)
		return NULL;
	src = (*env)->GetByteArrayElements(env, data, NULL);
	if (src == NULL)
		return out;
	(*env)->SetByteArrayRegion(env, out, 0, len, src);
	(*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
	return out;
}

FN(jbyteArray, AudioDataEncode)(JNIEnv *env, jobject thiz, jbyteArray data)
{
	(void) thiz;
	return copy_bytes(env, data);
}

FN(jbyteArray, AudioDataDecode)(JNIEnv *env, jobject thiz, jbyteArray data)
{
	(void) thiz;
	return copy_bytes(env, data);
}

FN(jbyteArray, DownAudioSample)(JNIEnv *env, jobject thiz, jbyteArray data)
{
	(void) thiz;
	return copy_bytes(env, data);
}
