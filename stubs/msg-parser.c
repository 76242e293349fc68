/*
 * Stand-in for the native library "Msg-Parser" that harmon.ie.msgparser.MsgParser loads, which
 * can't be had. It implements every native method of MsgParser over the Outlook .msg format
 * ([MS-OXMSG]: an OLE2 compound file), reading the compound file with libgsf.
 *
 * Handles are pointers passed to Java as long. createMsg reads the whole message; to, cc, bcc and
 * attachments hand their items over to the caller, who frees them with delete(long[]); destroyMsg
 * frees the message with the sender and whatever items were not handed over. Strings are Java
 * strings, so delete has nothing to free for them.
 *
 * bodyType: 0 for a plain text body, 1 for an HTML body.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <gsf/gsf-utils.h>
#include <gsf/gsf-input-stdio.h>
#include <gsf/gsf-infile.h>
#include <gsf/gsf-infile-msole.h>

#define BODY_TEXT 0
#define BODY_HTML 1

#define PT_LONG 0x0003
#define PT_SYSTIME 0x0040

#define PR_SUBJECT 0x0037
#define PR_CLIENT_SUBMIT_TIME 0x0039
#define PR_MESSAGE_DELIVERY_TIME 0x0E06
#define PR_BODY 0x1000
#define PR_HTML 0x1013
#define PR_SENDER_NAME 0x0C1A
#define PR_SENDER_EMAIL_ADDRESS 0x0C1F
#define PR_SENDER_SMTP_ADDRESS 0x5D01
#define PR_RECIPIENT_TYPE 0x0C15
#define PR_DISPLAY_NAME 0x3001
#define PR_EMAIL_ADDRESS 0x3003
#define PR_SMTP_ADDRESS 0x39FE
#define PR_ATTACH_DATA_BIN 0x3701
#define PR_ATTACH_FILENAME 0x3704
#define PR_ATTACH_LONG_FILENAME 0x3707
#define PR_ATTACH_MIME_TAG 0x370E

#define MAPI_TO 1
#define MAPI_CC 2
#define MAPI_BCC 3

/* Size of the header of a __properties_version1.0 stream before its 16-byte entries */
#define TOP_HEADER 32
#define ITEM_HEADER 8

enum { RECIPIENT, ATTACHMENT };

typedef struct {
	int kind;
	char *name;
	char *email;
} Recipient;

typedef struct {
	int kind;
	char *file_name;
	char *mime_type;
	guint8 *data;
	gsize size;
} Attachment;

typedef struct {
	gboolean valid;
	char *subject;
	char *body;
	char *date;
	int body_type;
	Recipient *from;
	GPtrArray *to;
	GPtrArray *cc;
	GPtrArray *bcc;
	GPtrArray *attachments;
} Msg;

static void free_item(gpointer item)
{
	if (item == NULL)
		return;
	if (*(int *)item == RECIPIENT) {
		Recipient *r = item;
		g_free(r->name);
		g_free(r->email);
	} else {
		Attachment *a = item;
		g_free(a->file_name);
		g_free(a->mime_type);
		g_free(a->data);
	}
	g_free(item);
}

/* The whole stream named name in storage, or NULL */
static guint8 *read_stream(GsfInfile *storage, const char *name, gsize *size)
{
	GsfInput *in = gsf_infile_child_by_name(storage, name);
	if (in == NULL)
		return NULL;
	*size = gsf_input_size(in);
	guint8 *buf = g_malloc(*size + 2);
	if (*size > 0 && gsf_input_read(in, *size, buf) == NULL) {
		g_free(buf);
		buf = NULL;
	} else {
		buf[*size] = buf[*size + 1] = 0;
	}
	g_object_unref(in);
	return buf;
}

static guint8 *read_prop(GsfInfile *storage, int id, const char *type, gsize *size)
{
	char name[32];
	g_snprintf(name, sizeof name, "__substg1.0_%04X%s", id, type);
	return read_stream(storage, name, size);
}

/* 8-bit text is UTF-8 when valid, else taken as Windows-1252 */
static char *text_from_8bit(guint8 *bytes, gsize size)
{
	char *result;
	if (g_utf8_validate((char *)bytes, size, NULL))
		result = g_strndup((char *)bytes, size);
	else
		result = g_convert((char *)bytes, size, "UTF-8", "WINDOWS-1252", NULL, NULL, NULL);
	g_free(bytes);
	return result;
}

/* A string property (Unicode or 8-bit) as UTF-8, or NULL */
static char *string_prop(GsfInfile *storage, int id)
{
	gsize size;
	guint8 *bytes = read_prop(storage, id, "001F", &size);
	if (bytes != NULL) {
		GString *s = g_string_new(NULL);
		for (gsize i = 0; i + 1 < size; i += 2) {
			gunichar2 unit = bytes[i] | bytes[i + 1] << 8;
			if (unit == 0)
				break;
			/* pairs of surrogates are joined by the conversion below */
			g_string_append_len(s, (char *)&unit, 2);
		}
		char *result = g_utf16_to_utf8((gunichar2 *)s->str, s->len / 2, NULL, NULL, NULL);
		g_string_free(s, TRUE);
		g_free(bytes);
		return result;
	}
	bytes = read_prop(storage, id, "001E", &size);
	if (bytes == NULL)
		return NULL;
	return text_from_8bit(bytes, strnlen((char *)bytes, size));
}

/* A fixed-size property from the __properties_version1.0 stream */
static gboolean fixed_prop(GsfInfile *storage, gsize header, int id, int type, guint64 *value)
{
	gsize size;
	guint8 *props = read_stream(storage, "__properties_version1.0", &size);
	gboolean found = FALSE;
	for (gsize at = header; props != NULL && at + 16 <= size && !found; at += 16) {
		if (GSF_LE_GET_GUINT16(props + at) == type && GSF_LE_GET_GUINT16(props + at + 2) == id) {
			*value = GSF_LE_GET_GUINT64(props + at + 8);
			found = TRUE;
		}
	}
	g_free(props);
	return found;
}

/* A FILETIME (100 ns since 1601) as an ISO 8601 UTC date */
static char *format_time(guint64 filetime)
{
	GDateTime *epoch = g_date_time_new_utc(1601, 1, 1, 0, 0, 0);
	GDateTime *time = g_date_time_add_seconds(epoch, (gdouble)(filetime / 10000000));
	char *result = g_date_time_format(time, "%Y-%m-%dT%H:%M:%SZ");
	g_date_time_unref(time);
	g_date_time_unref(epoch);
	return result;
}

static Recipient *new_recipient(char *name, char *email)
{
	Recipient *r = g_new0(Recipient, 1);
	r->kind = RECIPIENT;
	r->name = name;
	r->email = email;
	return r;
}

static void read_recipient(Msg *msg, GsfInfile *storage)
{
	char *email = string_prop(storage, PR_SMTP_ADDRESS);
	if (email == NULL)
		email = string_prop(storage, PR_EMAIL_ADDRESS);
	Recipient *r = new_recipient(string_prop(storage, PR_DISPLAY_NAME), email);
	guint64 type = MAPI_TO;
	fixed_prop(storage, ITEM_HEADER, PR_RECIPIENT_TYPE, PT_LONG, &type);
	switch ((guint32)type) {
	case MAPI_CC:
		g_ptr_array_add(msg->cc, r);
		break;
	case MAPI_BCC:
		g_ptr_array_add(msg->bcc, r);
		break;
	default:
		g_ptr_array_add(msg->to, r);
	}
}

static void read_attachment(Msg *msg, GsfInfile *storage)
{
	Attachment *a = g_new0(Attachment, 1);
	a->kind = ATTACHMENT;
	a->file_name = string_prop(storage, PR_ATTACH_LONG_FILENAME);
	if (a->file_name == NULL)
		a->file_name = string_prop(storage, PR_ATTACH_FILENAME);
	a->mime_type = string_prop(storage, PR_ATTACH_MIME_TAG);
	if (a->mime_type == NULL)
		a->mime_type = g_strdup("application/octet-stream");
	a->data = read_prop(storage, PR_ATTACH_DATA_BIN, "0102", &a->size);
	if (a->data == NULL)
		a->size = 0;
	g_ptr_array_add(msg->attachments, a);
}

static void read_msg(Msg *msg, GsfInfile *ole)
{
	GsfInput *props = gsf_infile_child_by_name(ole, "__properties_version1.0");
	msg->valid = props != NULL;
	if (props == NULL)
		return;
	g_object_unref(props);

	msg->subject = string_prop(ole, PR_SUBJECT);

	gsize size;
	guint8 *html = read_prop(ole, PR_HTML, "0102", &size);
	if (html != NULL)
		msg->body = text_from_8bit(html, strnlen((char *)html, size));
	else
		msg->body = string_prop(ole, PR_HTML);
	msg->body_type = msg->body != NULL ? BODY_HTML : BODY_TEXT;
	if (msg->body == NULL)
		msg->body = string_prop(ole, PR_BODY);

	guint64 time;
	if (fixed_prop(ole, TOP_HEADER, PR_CLIENT_SUBMIT_TIME, PT_SYSTIME, &time)
			|| fixed_prop(ole, TOP_HEADER, PR_MESSAGE_DELIVERY_TIME, PT_SYSTIME, &time))
		msg->date = format_time(time);

	char *email = string_prop(ole, PR_SENDER_SMTP_ADDRESS);
	if (email == NULL)
		email = string_prop(ole, PR_SENDER_EMAIL_ADDRESS);
	msg->from = new_recipient(string_prop(ole, PR_SENDER_NAME), email);

	for (int i = 0; i < gsf_infile_num_children(ole); i++) {
		const char *name = gsf_infile_name_by_index(ole, i);
		GsfInput *child = gsf_infile_child_by_index(ole, i);
		if (child == NULL)
			continue;
		if (GSF_IS_INFILE(child) && g_str_has_prefix(name, "__recip_version1.0_"))
			read_recipient(msg, GSF_INFILE(child));
		else if (GSF_IS_INFILE(child) && g_str_has_prefix(name, "__attach_version1.0_"))
			read_attachment(msg, GSF_INFILE(child));
		g_object_unref(child);
	}
}

static Msg *msg_of(jlong handle)
{
	return (Msg *)(intptr_t)handle;
}

static jstring java_string(JNIEnv *env, const char *utf8)
{
	if (utf8 == NULL)
		return NULL;
	glong length;
	gunichar2 *utf16 = g_utf8_to_utf16(utf8, -1, NULL, &length, NULL);
	if (utf16 == NULL)
		return NULL;
	jstring result = (*env)->NewString(env, (jchar *)utf16, (jsize)length);
	g_free(utf16);
	return result;
}

/* Hands the items over to the caller as an array of handles */
static jlongArray hand_over(JNIEnv *env, GPtrArray **items)
{
	GPtrArray *array = *items;
	jlongArray result = (*env)->NewLongArray(env, array->len);
	for (guint i = 0; i < array->len; i++) {
		jlong handle = (jlong)(intptr_t)g_ptr_array_index(array, i);
		(*env)->SetLongArrayRegion(env, result, i, 1, &handle);
	}
	/* the caller owns the items now */
	g_ptr_array_set_free_func(array, NULL);
	g_ptr_array_free(array, TRUE);
	*items = g_ptr_array_new_with_free_func(free_item);
	return result;
}

JNIEXPORT jlong JNICALL Java_harmon_ie_msgparser_MsgParser_createMsg(JNIEnv *env, jobject self, jstring path)
{
	Msg *msg = g_new0(Msg, 1);
	msg->to = g_ptr_array_new_with_free_func(free_item);
	msg->cc = g_ptr_array_new_with_free_func(free_item);
	msg->bcc = g_ptr_array_new_with_free_func(free_item);
	msg->attachments = g_ptr_array_new_with_free_func(free_item);

	gsf_init();
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	GsfInput *input = gsf_input_stdio_new(file, NULL);
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (input != NULL) {
		GsfInfile *ole = gsf_infile_msole_new(input, NULL);
		if (ole != NULL) {
			read_msg(msg, ole);
			g_object_unref(ole);
		}
		g_object_unref(input);
	}
	return (jlong)(intptr_t)msg;
}

JNIEXPORT void JNICALL Java_harmon_ie_msgparser_MsgParser_destroyMsg(JNIEnv *env, jobject self, jlong handle)
{
	Msg *msg = msg_of(handle);
	g_free(msg->subject);
	g_free(msg->body);
	g_free(msg->date);
	free_item(msg->from);
	g_ptr_array_free(msg->to, TRUE);
	g_ptr_array_free(msg->cc, TRUE);
	g_ptr_array_free(msg->bcc, TRUE);
	g_ptr_array_free(msg->attachments, TRUE);
	g_free(msg);
}

JNIEXPORT jboolean JNICALL Java_harmon_ie_msgparser_MsgParser_isValid(JNIEnv *env, jobject self, jlong handle)
{
	return msg_of(handle)->valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_harmon_ie_msgparser_MsgParser_subject(JNIEnv *env, jobject self, jlong handle)
{
	return java_string(env, msg_of(handle)->subject);
}

JNIEXPORT jstring JNICALL Java_harmon_ie_msgparser_MsgParser_body(JNIEnv *env, jobject self, jlong handle)
{
	return java_string(env, msg_of(handle)->body);
}

JNIEXPORT jstring JNICALL Java_harmon_ie_msgparser_MsgParser_date(JNIEnv *env, jobject self, jlong handle)
{
	return java_string(env, msg_of(handle)->date);
}

JNIEXPORT jint JNICALL Java_harmon_ie_msgparser_MsgParser_bodyType(JNIEnv *env, jobject self, jlong handle)
{
	return msg_of(handle)->body_type;
}

JNIEXPORT jlong JNICALL Java_harmon_ie_msgparser_MsgParser_from(JNIEnv *env, jobject self, jlong handle)
{
	return (jlong)(intptr_t)msg_of(handle)->from;
}

JNIEXPORT jlongArray JNICALL Java_harmon_ie_msgparser_MsgParser_to(JNIEnv *env, jobject self, jlong handle)
{
	return hand_over(env, &msg_of(handle)->to);
}

JNIEXPORT jlongArray JNICALL Java_harmon_ie_msgparser_MsgParser_cc(JNIEnv *env, jobject self, jlong handle)
{
	return hand_over(env, &msg_of(handle)->cc);
}

JNIEXPORT jlongArray JNICALL Java_harmon_ie_msgparser_MsgParser_bcc(JNIEnv *env, jobject self, jlong handle)
{
	return hand_over(env, &msg_of(handle)->bcc);
}

JNIEXPORT jlongArray JNICALL Java_harmon_ie_msgparser_MsgParser_attachments(JNIEnv *env, jobject self, jlong handle)
{
	return hand_over(env, &msg_of(handle)->attachments);
}

JNIEXPORT jstring JNICALL Java_harmon_ie_msgparser_MsgParser_recipientName(JNIEnv *env, jobject self, jlong handle)
{
	return java_string(env, ((Recipient *)(intptr_t)handle)->name);
}

JNIEXPORT jstring JNICALL Java_harmon_ie_msgparser_MsgParser_recipientEmail(JNIEnv *env, jobject self, jlong handle)
{
	return java_string(env, ((Recipient *)(intptr_t)handle)->email);
}

JNIEXPORT jstring JNICALL Java_harmon_ie_msgparser_MsgParser_attFileName(JNIEnv *env, jobject self, jlong handle)
{
	return java_string(env, ((Attachment *)(intptr_t)handle)->file_name);
}

JNIEXPORT jstring JNICALL Java_harmon_ie_msgparser_MsgParser_attMimeType(JNIEnv *env, jobject self, jlong handle)
{
	return java_string(env, ((Attachment *)(intptr_t)handle)->mime_type);
}

JNIEXPORT jint JNICALL Java_harmon_ie_msgparser_MsgParser_attFileSize(JNIEnv *env, jobject self, jlong handle)
{
	return (jint)((Attachment *)(intptr_t)handle)->size;
}

JNIEXPORT jbyteArray JNICALL Java_harmon_ie_msgparser_MsgParser_attFileData(JNIEnv *env, jobject self, jlong handle)
{
	Attachment *a = (Attachment *)(intptr_t)handle;
	jbyteArray result = (*env)->NewByteArray(env, (jsize)a->size);
	if (a->size > 0)
		(*env)->SetByteArrayRegion(env, result, 0, (jsize)a->size, (jbyte *)a->data);
	return result;
}

/* Frees the items of an array of handles; strings are Java's own */
JNIEXPORT void JNICALL Java_harmon_ie_msgparser_MsgParser_delete(JNIEnv *env, jobject self, jobject obj)
{
	if (obj == NULL)
		return;
	jclass longs = (*env)->FindClass(env, "[J");
	if (!(*env)->IsInstanceOf(env, obj, longs))
		return;
	jsize length = (*env)->GetArrayLength(env, obj);
	jlong *handles = (*env)->GetLongArrayElements(env, obj, NULL);
	for (jsize i = 0; i < length; i++)
		free_item((gpointer)(intptr_t)handles[i]);
	(*env)->ReleaseLongArrayElements(env, obj, handles, JNI_ABORT);
}
