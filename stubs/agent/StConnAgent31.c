/* Stand-in for the native connection agent StConnAgent31 that AgentLink loads: each peer's socket work here, events back through AgentLink's callbacks. */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define CONNECT_FAILED (-2147483129)
#define NETWORK_ERROR (-2147483623)

/* the callbacks, in the order of the event types */
enum { EV_CONNECTED, EV_CONNECT_FAILED, EV_DISCONNECTED, EV_DATA, EV_SEND_FAILED, EV_STATUS };
static const char *names[] = { "onConnected", "onConnectFailed", "onDisconnected",
	"onDataReceived", "onSendDataFailed", "onStatusReport" };
static const char *sigs[] = { "()V", "(I)V", "(I)V", "([B)V", "(I)V", "(Ljava/lang/String;)V" };

typedef struct peer {
	int id;
	jobject link;
	char *host;
	int port;
	int fd;
	int closing;	/* disconnect asked, or the server closed */
	int running;	/* the socket thread has not ended */
	int users;	/* sends in progress */
	int destroyed;
	struct peer *next;
} peer;

typedef struct event {
	int id, type, code, len;
	char *data;
	struct event *next;
} event;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static peer *peers;
static event *head, *tail;
/* a respond loop runs until stopRespondTread moves the epoch on */
static int epoch;

/* The functions below that take no lock are called with it held. */
static peer *find(int id) {
	peer *p = peers;
	while (p && p->id != id)
		p = p->next;
	return p;
}

static void post(peer *p, int type, int code, const void *data, int len) {
	event *e;
	if (p->destroyed)
		return;
	e = calloc(1, sizeof *e);
	e->id = p->id;
	e->type = type;
	e->code = code;
	if (len > 0) {
		e->data = malloc(len);
		memcpy(e->data, data, len);
		e->len = len;
	}
	if (tail)
		tail->next = e;
	else
		head = e;
	tail = e;
	pthread_cond_broadcast(&cond);
}

/* frees the peer once it is destroyed and nothing uses it */
static void release(peer *p) {
	peer **pp;
	if (!p->destroyed || p->running || p->users)
		return;
	for (pp = &peers; *pp != p; pp = &(*pp)->next)
		;
	*pp = p->next;
	if (p->fd >= 0)
		close(p->fd);
	free(p->host);
	free(p);
}

static void *run(void *arg) {
	peer *p = arg;
	struct addrinfo hints, *res, *ai;
	char port[16], buf[8192];
	int fd = -1, requested;
	ssize_t n;

	pthread_mutex_lock(&lock);
	snprintf(buf, sizeof buf, "Connecting to %s:%d", p->host, p->port);
	post(p, EV_STATUS, 0, buf, strlen(buf) + 1);
	pthread_mutex_unlock(&lock);

	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	snprintf(port, sizeof port, "%d", p->port);
	if (getaddrinfo(p->host, port, &hints, &res) == 0) {
		for (ai = res; ai && fd < 0; ai = ai->ai_next) {
			fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
			if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
				close(fd);
				fd = -1;
			}
		}
		freeaddrinfo(res);
	}

	pthread_mutex_lock(&lock);
	if (fd < 0 || p->closing) {
		if (fd >= 0)
			close(fd);
		post(p, EV_CONNECT_FAILED, CONNECT_FAILED, NULL, 0);
	} else {
		p->fd = fd;
		post(p, EV_CONNECTED, 0, NULL, 0);
		pthread_mutex_unlock(&lock);
		while ((n = recv(fd, buf, sizeof buf, 0)) > 0 || (n < 0 && errno == EINTR)) {
			pthread_mutex_lock(&lock);
			if (n > 0)
				post(p, EV_DATA, 0, buf, n);
			pthread_mutex_unlock(&lock);
		}
		pthread_mutex_lock(&lock);
		requested = p->closing;
		p->closing = 1;
		post(p, EV_DISCONNECTED, requested ? 0 : NETWORK_ERROR, NULL, 0);
	}
	p->running = 0;
	release(p);
	pthread_mutex_unlock(&lock);
	return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_pelrara_sametime_core_util_connection_AgentLink_isAgentInstalled(
	JNIEnv *env, jclass cls, jstring appName) {
	/* this library is the agent, for every application name */
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_pelrara_sametime_core_util_connection_AgentLink_initPeer(
	JNIEnv *env, jobject link, jstring appName, jint id, jstring server, jint serverPort,
	jstring mux, jint muxPort, jstring proxy, jint proxyPort, jboolean useIEProxy,
	jstring proxyUsername, jstring proxyPass, jboolean popupAuthDialog, jint connectionType) {
	peer *p = calloc(1, sizeof *p);
	const char *host = (*env)->GetStringUTFChars(env, mux ? mux : server, NULL);

	p->id = id;
	p->link = (*env)->NewGlobalRef(env, link);
	p->host = strdup(host);
	p->port = muxPort;
	p->fd = -1;
	(*env)->ReleaseStringUTFChars(env, mux ? mux : server, host);
	pthread_mutex_lock(&lock);
	p->next = peers;
	peers = p;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelrara_sametime_core_util_connection_AgentLink_connect(
	JNIEnv *env, jobject link, jint id) {
	pthread_t thread;
	peer *p;

	pthread_mutex_lock(&lock);
	p = find(id);
	if (p && !p->running && !p->destroyed) {
		p->running = 1;
		if (pthread_create(&thread, NULL, run, p) == 0) {
			pthread_detach(thread);
		} else {
			p->running = 0;
			post(p, EV_CONNECT_FAILED, CONNECT_FAILED, NULL, 0);
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelrara_sametime_core_util_connection_AgentLink_sendData(
	JNIEnv *env, jobject link, jint id, jbyteArray data) {
	jsize len = (*env)->GetArrayLength(env, data), sent = 0;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	ssize_t n = 0;
	peer *p;

	pthread_mutex_lock(&lock);
	p = find(id);
	if (p && p->fd >= 0 && !p->closing && !p->destroyed) {
		p->users++;
		pthread_mutex_unlock(&lock);
		while (sent < len && ((n = send(p->fd, bytes + sent, len - sent, MSG_NOSIGNAL)) > 0
				|| (n < 0 && errno == EINTR)))
			sent += n > 0 ? n : 0;
		pthread_mutex_lock(&lock);
		p->users--;
		if (sent < len)
			post(p, EV_SEND_FAILED, NETWORK_ERROR, NULL, 0);
		release(p);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_pelrara_sametime_core_util_connection_AgentLink_disconnect(
	JNIEnv *env, jobject link, jint id) {
	peer *p;

	pthread_mutex_lock(&lock);
	p = find(id);
	if (p) {
		p->closing = 1;
		/* ends the socket thread's read, which reports the disconnection */
		if (p->fd >= 0)
			shutdown(p->fd, SHUT_RDWR);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelrara_sametime_core_util_connection_AgentLink_destroyPeer(
	JNIEnv *env, jobject link, jint id) {
	event **pe, *e;
	peer *p;

	pthread_mutex_lock(&lock);
	p = find(id);
	if (p && !p->destroyed) {
		p->destroyed = 1;
		p->closing = 1;
		if (p->fd >= 0)
			shutdown(p->fd, SHUT_RDWR);
		(*env)->DeleteGlobalRef(env, p->link);
		for (pe = &head, tail = NULL; (e = *pe) != NULL; ) {
			if (e->id == id) {
				*pe = e->next;
				free(e->data);
				free(e);
			} else {
				tail = e;
				pe = &e->next;
			}
		}
		release(p);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelrara_sametime_core_util_connection_AgentLink_respondThread(
	JNIEnv *env, jclass cls) {
	jmethodID methods[EV_STATUS + 1];
	jobject link, arg;
	event *e;
	peer *p;
	int i, my;

	for (i = 0; i <= EV_STATUS; i++)
		methods[i] = (*env)->GetMethodID(env, cls, names[i], sigs[i]);
	pthread_mutex_lock(&lock);
	my = epoch;
	for (;;) {
		while (!head && epoch == my)
			pthread_cond_wait(&cond, &lock);
		if (epoch != my)
			break;
		e = head;
		head = e->next;
		if (!head)
			tail = NULL;
		p = find(e->id);
		link = p && !p->destroyed ? (*env)->NewLocalRef(env, p->link) : NULL;
		pthread_mutex_unlock(&lock);
		if (link) {
			arg = NULL;
			if (e->type == EV_DATA) {
				arg = (*env)->NewByteArray(env, e->len);
				(*env)->SetByteArrayRegion(env, arg, 0, e->len, (jbyte *) e->data);
				(*env)->CallVoidMethod(env, link, methods[e->type], arg);
			} else if (e->type == EV_STATUS) {
				arg = (*env)->NewStringUTF(env, e->data);
				(*env)->CallVoidMethod(env, link, methods[e->type], arg);
			} else if (e->type == EV_CONNECTED) {
				(*env)->CallVoidMethod(env, link, methods[e->type]);
			} else {
				(*env)->CallVoidMethod(env, link, methods[e->type], (jint) e->code);
			}
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionDescribe(env);
				(*env)->ExceptionClear(env);
			}
			if (arg)
				(*env)->DeleteLocalRef(env, arg);
			(*env)->DeleteLocalRef(env, link);
		}
		free(e->data);
		free(e);
		pthread_mutex_lock(&lock);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pelrara_sametime_core_util_connection_AgentLink_stopRespondTread(
	JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	epoch++;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
}
