/*
 * Stand-in for the app's native libraries, libjalraren_llama.so (JalrarenJNI) and libllama-jni.so
 * (LlamaContext). On a phone they wrap llama.cpp and the Qwen3-4B model, neither of which can be
 * had here. This stand-in accepts any file that starts with the GGUF magic as a model, answers
 * from the words of the last user turn as "<think>...</think>..." and embeds text as a hashed,
 * normalised bag of words. The build compiles this file into both libraries, each with the JNI
 * functions of its own class (JALRAREN_LLAMA defined for libjalraren_llama.so).
 */
#include <ctype.h>
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EMBED_DIM 64
#define MAX_WORDS 64

static int chat_model_loaded = 0;
static int embed_model_loaded = 0;

static int is_gguf(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    char magic[4];
    int ok = fread(magic, 1, 4, f) == 4 && memcmp(magic, "GGUF", 4) == 0;
    fclose(f);
    return ok;
}

/* Splits text into lower-case words in place; returns how many */
static int split_words(char *text, char **words) {
    int n = 0;
    char *p = text;
    while (*p && n < MAX_WORDS) {
        while (*p && !isalnum((unsigned char)*p)) p++;
        if (!*p) break;
        words[n++] = p;
        while (isalnum((unsigned char)*p)) { *p = tolower((unsigned char)*p); p++; }
        if (*p) *p++ = '\0';
    }
    return n;
}

/* The last user turn of a ChatML prompt, or the whole prompt when it has none */
static char *user_turn(const char *prompt) {
    const char *start = prompt, *tag = "<|im_start|>user\n", *hit;
    while ((hit = strstr(start, tag))) start = hit + strlen(tag);
    const char *end = strstr(start, "<|im_end|>");
    size_t len = end ? (size_t)(end - start) : strlen(start);
    char *turn = malloc(len + 1);
    memcpy(turn, start, len);
    turn[len] = '\0';
    return turn;
}

/* Builds "<think>...</think>..." from the words of the user's turn; the caller frees it */
static char *make_reply(JNIEnv *env, jstring prompt) {
    const char *p = (*env)->GetStringUTFChars(env, prompt, NULL);
    char *turn = user_turn(p), *words[MAX_WORDS];
    (*env)->ReleaseStringUTFChars(env, prompt, p);
    int n = split_words(turn, words);
    size_t size = 256;
    for (int i = 0; i < n; i++) size += 3 * (strlen(words[i]) + 2);
    char *reply = malloc(size);
    if (n == 0) {
        snprintf(reply, size, "<think>The seeker brings silence.</think>Silence is also a question.");
    } else {
        const char *longest = words[0];
        for (int i = 1; i < n; i++) if (strlen(words[i]) > strlen(longest)) longest = words[i];
        int len = snprintf(reply, size, "<think>The seeker speaks of");
        for (int i = 0; i < n; i++) len += snprintf(reply + len, size - len, " %s", words[i]);
        snprintf(reply + len, size - len,
                 ". %d words.</think>You ask of %s. %c%s was never the question. The Eye already knows what %s hides.",
                 n, longest, toupper((unsigned char)words[0][0]), words[0] + 1, words[n - 1]);
    }
    free(turn);
    return reply;
}

#ifdef JALRAREN_LLAMA
JNIEXPORT jboolean JNICALL Java_jalraren_jalraren_util_JalrarenJNI_loadModel(JNIEnv *env, jobject self, jstring path) {
    chat_model_loaded = is_gguf(env, path);
    return chat_model_loaded;
}

JNIEXPORT void JNICALL Java_jalraren_jalraren_util_JalrarenJNI_freeModel(JNIEnv *env, jobject self) {
    chat_model_loaded = 0;
}

JNIEXPORT jstring JNICALL Java_jalraren_jalraren_util_JalrarenJNI_generate(JNIEnv *env, jobject self, jstring prompt) {
    if (!chat_model_loaded) return (*env)->NewStringUTF(env, "");
    char *reply = make_reply(env, prompt);
    jstring result = (*env)->NewStringUTF(env, reply);
    free(reply);
    return result;
}

JNIEXPORT jboolean JNICALL Java_jalraren_jalraren_util_JalrarenJNI_loadEmbedModel(JNIEnv *env, jobject self, jstring path) {
    embed_model_loaded = is_gguf(env, path);
    return embed_model_loaded;
}

JNIEXPORT void JNICALL Java_jalraren_jalraren_util_JalrarenJNI_freeEmbedModel(JNIEnv *env, jobject self) {
    embed_model_loaded = 0;
}

JNIEXPORT jfloatArray JNICALL Java_jalraren_jalraren_util_JalrarenJNI_embed(JNIEnv *env, jobject self, jstring text) {
    if (!embed_model_loaded) return (*env)->NewFloatArray(env, 0);
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    char *copy = strdup(t), *words[MAX_WORDS];
    (*env)->ReleaseStringUTFChars(env, text, t);
    float vec[EMBED_DIM] = {0};
    int n = split_words(copy, words);
    for (int i = 0; i < n; i++) {
        unsigned int hash = 2166136261u; /* FNV-1a */
        for (const char *c = words[i]; *c; c++) hash = (hash ^ (unsigned char)*c) * 16777619u;
        vec[hash % EMBED_DIM] += 1.0f;
    }
    free(copy);
    float norm = 0;
    for (int i = 0; i < EMBED_DIM; i++) norm += vec[i] * vec[i];
    if (norm > 0) for (int i = 0; i < EMBED_DIM; i++) vec[i] /= sqrtf(norm);
    jfloatArray result = (*env)->NewFloatArray(env, EMBED_DIM);
    (*env)->SetFloatArrayRegion(env, result, 0, EMBED_DIM, vec);
    return result;
}

#else
JNIEXPORT jboolean JNICALL Java_jalraren_jalraren_util_LlamaContext_loadModel(JNIEnv *env, jobject self, jstring path) {
    chat_model_loaded = is_gguf(env, path);
    return chat_model_loaded;
}

JNIEXPORT void JNICALL Java_jalraren_jalraren_util_LlamaContext_unloadModel(JNIEnv *env, jobject self) {
    chat_model_loaded = 0;
}

/* Hands the reply to callback.onToken one word (with its trailing space) at a time */
JNIEXPORT void JNICALL Java_jalraren_jalraren_util_LlamaContext_generateStreaming(JNIEnv *env, jobject self, jstring prompt, jobject callback) {
    if (!chat_model_loaded) return;
    char *reply = make_reply(env, prompt);
    jmethodID onToken = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onToken", "(Ljava/lang/String;)V");
    for (char *start = reply; *start && !(*env)->ExceptionCheck(env);) {
        char *end = strchr(start, ' ');
        end = end ? end + 1 : start + strlen(start);
        char saved = *end;
        *end = '\0';
        jstring token = (*env)->NewStringUTF(env, start);
        (*env)->CallVoidMethod(env, callback, onToken, token);
        (*env)->DeleteLocalRef(env, token);
        *end = saved;
        start = end;
    }
    free(reply);
}
#endif
