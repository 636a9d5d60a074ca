/*
 * argonath.c - stand-in for the app's native library "Argonath" (libArgonath.so).
 *
 * Written for this project because the original library is not available. It implements,
 * with JNI and OpenSSL libcrypto, the 15 native methods that com.ixrovio.atag.ATag declares:
 *
 *  - Device setup: an ECDSA P-256 key pair is created on first run and kept in <appDir>/ATAG.db,
 *    encrypted with AES-256-GCM under SHA-256("atag-db-key:" || dbKey). The file also holds the
 *    device rpIdHash = SHA-256("atag-rp:" || public key DER || sensor digest || device id).
 *    A signature counter lives next to it in <appDir>/ATAG.cnt (4 bytes, big-endian).
 *  - Tagging: a file is tagged by appending "----ATAG_START----" followed by a CBOR map laid out
 *    like a WebAuthn "packed" attestation:
 *        {1: "packed", 2: authData, 3: {"alg": -7, "sig": DER signature, "pub": SPKI DER}}
 *    authData = rpIdHash(32) | flags(1) | signCount(4, BE) | sensorDigest(32) | contentDigest(32)
 *    flags: 0x01 always, 0x40 when the file already carried a valid tag.
 *    sig = ECDSA-P256-SHA256 over authData || SHA-256(all file bytes before the new marker).
 *  - Verification checks a tag against the digest of the bytes before the last marker, using
 *    the public key carried in the tag, so tags from other devices verify as well.
 *
 * Status codes are those of ATagStatus: FAILED 0, SUCCESS 1, VERIFIED 2, NOT_ALIVE 3,
 * NOT_VALID 4, EXIST 5, NOT_EXIST 6, DOUBLE_VERIFIED 7.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include <openssl/ec.h>

enum { ST_FAILED = 0, ST_SUCCESS = 1, ST_VERIFIED = 2, ST_NOT_ALIVE = 3, ST_NOT_VALID = 4,
       ST_EXIST = 5, ST_NOT_EXIST = 6, ST_DOUBLE_VERIFIED = 7 };

static const uint8_t MARKER[] = "----ATAG_START----";
#define MARKER_LEN 18
static const uint8_t DB_MAGIC[8] = { 'A', 'T', 'A', 'G', 'D', 'B', 1, 0 };
#define DB_NAME "ATAG.db"
#define CNT_NAME "ATAG.cnt"
#define AUTH_LEN (32 + 1 + 4 + 32 + 32)
#define FLAG_UP 0x01
#define FLAG_PRIOR 0x40
#define DB_MAX (64 * 1024)

/* ---------- global settings ---------- */

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_app_dir, *g_ca_path, *g_device_id, *g_integrity_token;

static void set_global(char **slot, char *value)
{
    pthread_mutex_lock(&g_lock);
    if (*slot) { OPENSSL_cleanse(*slot, strlen(*slot)); free(*slot); }
    *slot = value;
    pthread_mutex_unlock(&g_lock);
}

static char *dup_global(char **slot)
{
    char *r = NULL;
    pthread_mutex_lock(&g_lock);
    if (*slot) r = strdup(*slot);
    pthread_mutex_unlock(&g_lock);
    return r;
}

/* ---------- JNI helpers ---------- */

static char *jstr(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Copy of a byte array; returns NULL for a null array. An empty array gives a 1-byte buffer. */
static uint8_t *jbytes(JNIEnv *env, jbyteArray a, size_t *len)
{
    *len = 0;
    if (!a) return NULL;
    jsize n = (*env)->GetArrayLength(env, a);
    uint8_t *p = malloc(n > 0 ? (size_t)n : 1);
    if (!p) return NULL;
    if (n > 0) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)p);
    *len = (size_t)n;
    return p;
}

static void free_secret(uint8_t *p, size_t n)
{
    if (p) { OPENSSL_cleanse(p, n); free(p); }
}

static jbyteArray new_jbytes(JNIEnv *env, const uint8_t *p, size_t n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

/* Directory argument, falling back to the one given to nativeSetAppDir. */
static char *app_dir(JNIEnv *env, jstring s)
{
    char *d = jstr(env, s);
    return d ? d : dup_global(&g_app_dir);
}

static int join_path(char *out, size_t cap, const char *dir, const char *name)
{
    int n = snprintf(out, cap, "%s/%s", dir, name);
    return n > 0 && (size_t)n < cap;
}

/* ---------- small utilities ---------- */

static void be32_put(uint8_t *p, uint32_t v)
{
    p[0] = (uint8_t)(v >> 24); p[1] = (uint8_t)(v >> 16); p[2] = (uint8_t)(v >> 8); p[3] = (uint8_t)v;
}

static uint32_t be32_get(const uint8_t *p)
{
    return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | p[3];
}

static void sha256(const uint8_t *p, size_t n, uint8_t out[32])
{
    EVP_Digest(p, n, out, NULL, EVP_sha256(), NULL);
}

/* Read-only view of a whole regular file. n == 0 gives p == NULL. */
typedef struct { uint8_t *p; size_t n; } fmap;

static int map_file(const char *path, fmap *m)
{
    struct stat st;
    m->p = NULL; m->n = 0;
    if (!path) return 0;
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return 0;
    if (fstat(fd, &st) != 0 || !S_ISREG(st.st_mode) || (uint64_t)st.st_size > (uint64_t)SIZE_MAX) {
        close(fd);
        return 0;
    }
    m->n = (size_t)st.st_size;
    if (m->n) {
        void *p = mmap(NULL, m->n, PROT_READ, MAP_PRIVATE, fd, 0);
        if (p == MAP_FAILED) { close(fd); m->n = 0; return 0; }
        m->p = p;
    }
    close(fd);
    return 1;
}

static void unmap_file(fmap *m)
{
    if (m->p) munmap(m->p, m->n);
    m->p = NULL; m->n = 0;
}

/* Offset of the first (last = 0) or last (last = 1) marker, or -1. */
static int64_t find_marker(const uint8_t *p, size_t n, int last)
{
    if (n < MARKER_LEN) return -1;
    if (last) {
        for (size_t i = n - MARKER_LEN + 1; i-- > 0;)
            if (p[i] == '-' && memcmp(p + i, MARKER, MARKER_LEN) == 0) return (int64_t)i;
    } else {
        const uint8_t *q = p, *end = p + n - MARKER_LEN + 1;
        while (q < end && (q = memchr(q, '-', (size_t)(end - q))) != NULL) {
            if (memcmp(q, MARKER, MARKER_LEN) == 0) return (int64_t)(q - p);
            q++;
        }
    }
    return -1;
}

/* Small whole-file read for the key store and counter. */
static int read_small(const char *path, uint8_t **out, size_t *len)
{
    fmap m;
    *out = NULL; *len = 0;
    if (!map_file(path, &m)) return 0;
    if (m.n > DB_MAX) { unmap_file(&m); return 0; }
    *out = malloc(m.n ? m.n : 1);
    if (!*out) { unmap_file(&m); return 0; }
    if (m.n) memcpy(*out, m.p, m.n);
    *len = m.n;
    unmap_file(&m);
    return 1;
}

/* Write via a temporary file and rename, so a crash never leaves a half-written file. */
static int write_atomic(const char *path, const uint8_t *p, size_t n)
{
    char tmp[4096];
    int tl = snprintf(tmp, sizeof tmp, "%s.tmp", path);
    if (tl <= 0 || (size_t)tl >= sizeof tmp) return 0;
    int fd = open(tmp, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    if (fd < 0) return 0;
    size_t off = 0;
    while (off < n) {
        ssize_t w = write(fd, p + off, n - off);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) { close(fd); unlink(tmp); return 0; }
        off += (size_t)w;
    }
    if (fsync(fd) != 0 || close(fd) != 0 || rename(tmp, path) != 0) { unlink(tmp); return 0; }
    return 1;
}

/* ---------- sensor digest ---------- */

/* SHA-256 over the first min(count, array lengths) samples (t, x, y, z as big-endian float bits)
 * plus the sample count and rate. Returns 0 when there is no usable sample. */
static int sensor_digest(JNIEnv *env, jint count, jfloatArray t, jfloatArray x, jfloatArray y,
                         jfloatArray z, jfloat rate, uint8_t out[32])
{
    jfloatArray arr[4] = { t, x, y, z };
    jsize n = count;
    if (count <= 0) return 0;
    for (int k = 0; k < 4; k++) {
        if (!arr[k]) return 0;
        jsize l = (*env)->GetArrayLength(env, arr[k]);
        if (l < n) n = l;
    }
    if (n <= 0) return 0;
    float *v = malloc(sizeof(float) * 4 * (size_t)n);
    if (!v) return 0;
    for (int k = 0; k < 4; k++) (*env)->GetFloatArrayRegion(env, arr[k], 0, n, v + (size_t)k * n);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    uint8_t b[16];
    uint32_t bits;
    int ok = ctx && EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
    memcpy(&bits, &rate, 4);
    be32_put(b, (uint32_t)n); be32_put(b + 4, bits);
    ok = ok && EVP_DigestUpdate(ctx, "atag-sensor", 11) && EVP_DigestUpdate(ctx, b, 8);
    for (jsize i = 0; ok && i < n; i++) {
        for (int k = 0; k < 4; k++) {
            memcpy(&bits, &v[(size_t)k * n + i], 4);
            be32_put(b + 4 * k, bits);
        }
        ok = EVP_DigestUpdate(ctx, b, 16);
    }
    ok = ok && EVP_DigestFinal_ex(ctx, out, NULL);
    EVP_MD_CTX_free(ctx);
    free(v);
    return ok;
}

/* ---------- ECDSA ---------- */

static EVP_PKEY *gen_p256(void)
{
    EVP_PKEY *k = NULL;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_id(EVP_PKEY_EC, NULL);
    if (c && EVP_PKEY_keygen_init(c) > 0 &&
        EVP_PKEY_CTX_set_ec_paramgen_curve_nid(c, NID_X9_62_prime256v1) > 0)
        EVP_PKEY_keygen(c, &k);
    EVP_PKEY_CTX_free(c);
    return k;
}

/* DER ECDSA-SHA256 signature over a || b (b may be NULL). */
static uint8_t *ec_sign(EVP_PKEY *k, const uint8_t *a, size_t an, const uint8_t *b, size_t bn,
                        size_t *siglen)
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    uint8_t *sig = NULL;
    size_t n = 0;
    int ok = ctx && EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, k) > 0 &&
             EVP_DigestSignUpdate(ctx, a, an) > 0 && (!b || EVP_DigestSignUpdate(ctx, b, bn) > 0) &&
             EVP_DigestSignFinal(ctx, NULL, &n) > 0 && (sig = malloc(n)) != NULL &&
             EVP_DigestSignFinal(ctx, sig, &n) > 0;
    EVP_MD_CTX_free(ctx);
    if (!ok) { free(sig); return NULL; }
    *siglen = n;
    return sig;
}

/* 1 when sig is a valid ECDSA P-256/SHA-256 signature by the SPKI key pub over a || b. */
static int ec_verify(const uint8_t *pub, size_t pn, const uint8_t *a, size_t an,
                     const uint8_t *b, size_t bn, const uint8_t *sig, size_t sn)
{
    const uint8_t *q = pub;
    EVP_PKEY *k = d2i_PUBKEY(NULL, &q, (long)pn);
    if (!k) return 0;
    int ok = 0;
    if (q == pub + pn && EVP_PKEY_base_id(k) == EVP_PKEY_EC && EVP_PKEY_bits(k) == 256) {
        EVP_MD_CTX *ctx = EVP_MD_CTX_new();
        ok = ctx && EVP_DigestVerifyInit(ctx, NULL, EVP_sha256(), NULL, k) > 0 &&
             EVP_DigestVerifyUpdate(ctx, a, an) > 0 && EVP_DigestVerifyUpdate(ctx, b, bn) > 0 &&
             EVP_DigestVerifyFinal(ctx, sig, sn) == 1;
        EVP_MD_CTX_free(ctx);
    }
    EVP_PKEY_free(k);
    return ok;
}

/* ---------- key store (ATAG.db) ----------
 * file      = magic(8) | iv(12) | gcm tag(16) | ciphertext      (magic is the GCM AAD)
 * plaintext = rpIdHash(32) | publen(2, BE) | public SPKI DER | privlen(2, BE) | private key DER */

typedef struct { uint8_t rp[32]; uint8_t *pub; size_t publen; EVP_PKEY *priv; } dev_keys;

static void keys_free(dev_keys *k)
{
    free(k->pub);
    EVP_PKEY_free(k->priv);
    OPENSSL_cleanse(k, sizeof *k);
}

static void db_kek(const uint8_t *dbkey, size_t n, uint8_t out[32])
{
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    if (!c || !EVP_DigestInit_ex(c, EVP_sha256(), NULL) || !EVP_DigestUpdate(c, "atag-db-key:", 12) ||
        !EVP_DigestUpdate(c, dbkey, n) || !EVP_DigestFinal_ex(c, out, NULL))
        RAND_bytes(out, 32); /* never usable: the store then fails to open */
    EVP_MD_CTX_free(c);
}

/* AES-256-GCM in either direction; returns 1 on success (for decryption: tag verified). */
static int gcm(int enc, const uint8_t key[32], const uint8_t iv[12], uint8_t tag[16],
               const uint8_t *in, size_t n, uint8_t *out)
{
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int l = 0, ok = c && EVP_CipherInit_ex(c, EVP_aes_256_gcm(), NULL, key, iv, enc) > 0 &&
                    EVP_CipherUpdate(c, NULL, &l, DB_MAGIC, sizeof DB_MAGIC) > 0 &&
                    EVP_CipherUpdate(c, out, &l, in, (int)n) > 0;
    if (ok && !enc) ok = EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, 16, tag) > 0;
    ok = ok && EVP_CipherFinal_ex(c, out + l, &l) > 0;
    if (ok && enc) ok = EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, 16, tag) > 0;
    EVP_CIPHER_CTX_free(c);
    return ok;
}

enum { DB_OK = 0, DB_MISSING = -1, DB_BAD = -2 };

static int db_load(const char *dir, const uint8_t *dbkey, size_t dkn, dev_keys *k)
{
    char path[4096];
    uint8_t *f = NULL, *pt = NULL, kek[32];
    size_t fn = 0, ptn = 0;
    int rc = DB_BAD;
    memset(k, 0, sizeof *k);
    if (!dir || !dbkey || !join_path(path, sizeof path, dir, DB_NAME)) return DB_BAD;
    if (access(path, F_OK) != 0) return DB_MISSING;
    if (!read_small(path, &f, &fn) || fn < 36 + 32 + 4 || memcmp(f, DB_MAGIC, 8) != 0) goto out;
    ptn = fn - 36;
    if (!(pt = malloc(ptn))) goto out;
    db_kek(dbkey, dkn, kek);
    if (!gcm(0, kek, f + 8, f + 20, f + 36, ptn, pt)) goto out;
    size_t pl = ((size_t)pt[32] << 8) | pt[33];
    if (34 + pl + 2 > ptn) goto out;
    size_t sl = ((size_t)pt[34 + pl] << 8) | pt[35 + pl];
    if (36 + pl + sl != ptn) goto out;
    const uint8_t *q = pt + 36 + pl;
    k->priv = d2i_PrivateKey(EVP_PKEY_EC, NULL, &q, (long)sl);
    k->pub = malloc(pl ? pl : 1);
    if (!k->priv || !k->pub) goto out;
    memcpy(k->rp, pt, 32);
    memcpy(k->pub, pt + 34, pl);
    k->publen = pl;
    rc = DB_OK;
out:
    if (rc != DB_OK) keys_free(k);
    OPENSSL_cleanse(kek, sizeof kek);
    free_secret(pt, ptn);
    free_secret(f, fn);
    return rc;
}

static int db_store(const char *dir, const uint8_t *dbkey, size_t dkn, const uint8_t rp[32],
                    const uint8_t *pub, size_t pl, const uint8_t *priv, size_t sl)
{
    char path[4096];
    uint8_t kek[32];
    size_t ptn = 36 + pl + sl, fn = 36 + ptn;
    uint8_t *pt = malloc(ptn), *f = malloc(fn);
    int ok = 0;
    if (!pt || !f || pl > 0xFFFF || sl > 0xFFFF || !join_path(path, sizeof path, dir, DB_NAME)) goto out;
    memcpy(pt, rp, 32);
    pt[32] = (uint8_t)(pl >> 8); pt[33] = (uint8_t)pl;
    memcpy(pt + 34, pub, pl);
    pt[34 + pl] = (uint8_t)(sl >> 8); pt[35 + pl] = (uint8_t)sl;
    memcpy(pt + 36 + pl, priv, sl);
    memcpy(f, DB_MAGIC, 8);
    db_kek(dbkey, dkn, kek);
    ok = RAND_bytes(f + 8, 12) == 1 && gcm(1, kek, f + 8, f + 20, pt, ptn, f + 36) &&
         write_atomic(path, f, fn);
out:
    OPENSSL_cleanse(kek, sizeof kek);
    free_secret(pt, ptn);
    free_secret(f, fn);
    return ok;
}

/* Increments and persists the signature counter; returns 0 on IO failure. */
static int next_count(const char *dir, uint32_t *out)
{
    char path[4096];
    uint8_t *b = NULL, nb[4];
    size_t n = 0;
    uint32_t c = 0;
    int ok = 0;
    if (!join_path(path, sizeof path, dir, CNT_NAME)) return 0;
    pthread_mutex_lock(&g_lock);
    if (read_small(path, &b, &n) && n == 4) c = be32_get(b);
    free(b);
    if (c < 0xFFFFFFFFu) c++;
    be32_put(nb, c);
    ok = write_atomic(path, nb, 4);
    pthread_mutex_unlock(&g_lock);
    *out = c;
    return ok;
}

/* ---------- minimal CBOR ---------- */

typedef struct { uint8_t *p; size_t n, cap; int err; } cbuf;

static void cb_put(cbuf *b, const void *d, size_t n)
{
    if (b->err) return;
    if (b->n + n > b->cap) {
        size_t cap = (b->n + n) * 2 + 64;
        uint8_t *q = realloc(b->p, cap);
        if (!q) { b->err = 1; return; }
        b->p = q; b->cap = cap;
    }
    memcpy(b->p + b->n, d, n);
    b->n += n;
}

static void cb_head(cbuf *b, int major, uint64_t v)
{
    uint8_t h[9];
    size_t n;
    h[0] = (uint8_t)(major << 5);
    if (v < 24) { h[0] |= (uint8_t)v; n = 1; }
    else if (v <= 0xFF) { h[0] |= 24; h[1] = (uint8_t)v; n = 2; }
    else if (v <= 0xFFFF) { h[0] |= 25; h[1] = (uint8_t)(v >> 8); h[2] = (uint8_t)v; n = 3; }
    else if (v <= 0xFFFFFFFFu) { h[0] |= 26; be32_put(h + 1, (uint32_t)v); n = 5; }
    else { h[0] |= 27; be32_put(h + 1, (uint32_t)(v >> 32)); be32_put(h + 5, (uint32_t)v); n = 9; }
    cb_put(b, h, n);
}

static void cb_int(cbuf *b, int64_t v)
{
    if (v >= 0) cb_head(b, 0, (uint64_t)v);
    else cb_head(b, 1, (uint64_t)(-(v + 1)));
}

static void cb_bytes(cbuf *b, int major, const void *d, size_t n)
{
    cb_head(b, major, n);
    cb_put(b, d, n);
}

static void cb_text(cbuf *b, const char *s) { cb_bytes(b, 3, s, strlen(s)); }

/* Decoder: reads one head; strings return their payload in *data. */
typedef struct { const uint8_t *p; size_t n, pos; } crd;

static int cr_head(crd *r, int *major, uint64_t *v, const uint8_t **data)
{
    if (r->pos >= r->n) return 0;
    uint8_t ib = r->p[r->pos++];
    int ai = ib & 31, extra = ai < 24 ? 0 : ai == 24 ? 1 : ai == 25 ? 2 : ai == 26 ? 4 : ai == 27 ? 8 : -1;
    if (extra < 0 || r->n - r->pos < (size_t)extra) return 0;
    uint64_t x = ai < 24 ? (uint64_t)ai : 0;
    for (int i = 0; i < extra; i++) x = (x << 8) | r->p[r->pos++];
    *major = ib >> 5;
    *v = x;
    if (*major == 2 || *major == 3) {
        if (x > r->n - r->pos) return 0;
        *data = r->p + r->pos;
        r->pos += (size_t)x;
    }
    return 1;
}

static int cr_text_is(int major, uint64_t len, const uint8_t *d, const char *s)
{
    return major == 3 && len == strlen(s) && memcmp(d, s, (size_t)len) == 0;
}

typedef struct { const uint8_t *auth, *sig, *pub; size_t authlen, siglen, publen; } tag_view;

/* Parses {1:"packed", 2:authData, 3:{"alg":-7,"sig":bytes,"pub":bytes}}; each key exactly once,
 * any order, nothing else and no trailing bytes. */
static int parse_tag(const uint8_t *p, size_t n, tag_view *t)
{
    crd r = { p, n, 0 };
    int mj, seen = 0;
    uint64_t v, len;
    const uint8_t *d = NULL;
    memset(t, 0, sizeof *t);
    if (!cr_head(&r, &mj, &v, &d) || mj != 5 || v != 3) return 0;
    for (int i = 0; i < 3; i++) {
        uint64_t key;
        if (!cr_head(&r, &mj, &key, &d) || mj != 0 || key < 1 || key > 3 || (seen & (1 << key)))
            return 0;
        seen |= 1 << key;
        if (!cr_head(&r, &mj, &len, &d)) return 0;
        if (key == 1 && !cr_text_is(mj, len, d, "packed")) return 0;
        if (key == 2) {
            if (mj != 2) return 0;
            t->auth = d; t->authlen = (size_t)len;
        }
        if (key == 3) {
            int s2 = 0;
            if (mj != 5 || len != 3) return 0;
            for (int j = 0; j < 3; j++) {
                uint64_t kl, vl;
                const uint8_t *kd = NULL, *vd = NULL;
                int km, vm;
                if (!cr_head(&r, &km, &kl, &kd) || !cr_head(&r, &vm, &vl, &vd)) return 0;
                if (cr_text_is(km, kl, kd, "alg") && !(s2 & 1)) {
                    if (vm != 1 || vl != 6) return 0; /* -7 = ES256 */
                    s2 |= 1;
                } else if (cr_text_is(km, kl, kd, "sig") && !(s2 & 2) && vm == 2) {
                    t->sig = vd; t->siglen = (size_t)vl; s2 |= 2;
                } else if (cr_text_is(km, kl, kd, "pub") && !(s2 & 4) && vm == 2) {
                    t->pub = vd; t->publen = (size_t)vl; s2 |= 4;
                } else return 0;
            }
        }
    }
    return r.pos == n && t->authlen == AUTH_LEN;
}

/* FAILED: tag does not parse. NOT_VALID: digest mismatch, bad key or signature.
 * Otherwise VERIFIED, or DOUBLE_VERIFIED when the flags carry FLAG_PRIOR. */
static int check_tag(const uint8_t *tag, size_t tn, const uint8_t digest[32], tag_view *t)
{
    if (!tag || !parse_tag(tag, tn, t)) return ST_FAILED;
    if (!(t->auth[32] & FLAG_UP) || CRYPTO_memcmp(t->auth + 69, digest, 32) != 0 ||
        !ec_verify(t->pub, t->publen, t->auth, t->authlen, digest, 32, t->sig, t->siglen))
        return ST_NOT_VALID;
    return (t->auth[32] & FLAG_PRIOR) ? ST_DOUBLE_VERIFIED : ST_VERIFIED;
}

/* Verifies the last tag of a mapped file against the bytes before its marker. */
static int check_file(const fmap *m, tag_view *t)
{
    uint8_t dg[32];
    int64_t at = find_marker(m->p, m->n, 1);
    if (at < 0) return ST_NOT_EXIST;
    sha256(m->p, (size_t)at, dg);
    return check_tag(m->p + at + MARKER_LEN, m->n - (size_t)at - MARKER_LEN, dg, t);
}

/* ---------- JNI entry points ---------- */

#define JF(ret, name) JNIEXPORT ret JNICALL Java_com_ixrovio_atag_ATag_##name

JF(jbyteArray, nativeGenerateDBKey)(JNIEnv *env, jobject self)
{
    uint8_t k[32];
    (void)self;
    if (RAND_bytes(k, sizeof k) != 1) return NULL;
    jbyteArray r = new_jbytes(env, k, sizeof k);
    OPENSSL_cleanse(k, sizeof k);
    return r;
}

JF(jboolean, nativeSetAppDir)(JNIEnv *env, jobject self, jstring dir)
{
    struct stat st;
    char *d = jstr(env, dir);
    int ok = d && stat(d, &st) == 0 && S_ISDIR(st.st_mode);
    (void)self;
    set_global(&g_app_dir, d);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JF(void, nativeSetCaPath)(JNIEnv *env, jobject self, jstring s) { (void)self; set_global(&g_ca_path, jstr(env, s)); }
JF(void, nativeSetDeviceId)(JNIEnv *env, jobject self, jstring s) { (void)self; set_global(&g_device_id, jstr(env, s)); }
JF(void, nativeSetIntegrityToken)(JNIEnv *env, jobject self, jstring s) { (void)self; set_global(&g_integrity_token, jstr(env, s)); }

JF(jint, nativeInitializeService)(JNIEnv *env, jobject self, jstring jdir, jbyteArray jkey, jint count,
                                  jfloatArray t, jfloatArray x, jfloatArray y, jfloatArray z, jfloat rate)
{
    size_t kn = 0, pl = 0, sl = 0;
    char *dir = app_dir(env, jdir), *dev = NULL, cnt[4096];
    uint8_t *key = jbytes(env, jkey, &kn), *pub = NULL, *priv = NULL, sd[32], rp[32];
    EVP_PKEY *pk = NULL;
    dev_keys k;
    int rc = ST_FAILED;
    (void)self;
    if (!dir || !key) goto out;
    int st = db_load(dir, key, kn, &k);
    if (st != DB_MISSING) {
        if (st == DB_OK) { keys_free(&k); rc = ST_EXIST; }
        goto out;
    }
    if (!sensor_digest(env, count, t, x, y, z, rate, sd)) { rc = ST_NOT_ALIVE; goto out; }
    if (!(pk = gen_p256())) goto out;
    int a = i2d_PUBKEY(pk, &pub), b = i2d_PrivateKey(pk, &priv);
    if (a <= 0 || b <= 0) goto out;
    pl = (size_t)a; sl = (size_t)b;
    dev = dup_global(&g_device_id);
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    int ok = c && EVP_DigestInit_ex(c, EVP_sha256(), NULL) && EVP_DigestUpdate(c, "atag-rp:", 8) &&
             EVP_DigestUpdate(c, pub, pl) && EVP_DigestUpdate(c, sd, 32) &&
             (!dev || EVP_DigestUpdate(c, dev, strlen(dev))) && EVP_DigestFinal_ex(c, rp, NULL);
    EVP_MD_CTX_free(c);
    if (!ok || !db_store(dir, key, kn, rp, pub, pl, priv, sl)) goto out;
    if (join_path(cnt, sizeof cnt, dir, CNT_NAME)) unlink(cnt); /* fresh identity, fresh counter */
    rc = ST_SUCCESS;
out:
    if (priv) { OPENSSL_cleanse(priv, sl); OPENSSL_free(priv); }
    OPENSSL_free(pub);
    EVP_PKEY_free(pk);
    free(dev);
    free(dir);
    free_secret(key, kn);
    return rc;
}

JF(jint, nativeFileProcess)(JNIEnv *env, jobject self, jstring jpath, jstring jdir, jbyteArray jkey,
                            jint count, jfloatArray t, jfloatArray x, jfloatArray y, jfloatArray z,
                            jfloat rate)
{
    size_t kn = 0, sn = 0;
    char *path = jstr(env, jpath), *dir = app_dir(env, jdir);
    uint8_t *key = jbytes(env, jkey, &kn), *sig = NULL, auth[AUTH_LEN];
    uint32_t counter = 0;
    fmap m = { NULL, 0 };
    dev_keys k;
    cbuf out = { NULL, 0, 0, 0 };
    tag_view tv;
    int rc = ST_FAILED, have_keys = 0;
    (void)self;
    if (!path || !dir || !key) goto done;
    if (!sensor_digest(env, count, t, x, y, z, rate, auth + 37)) { rc = ST_NOT_ALIVE; goto done; }
    if (db_load(dir, key, kn, &k) != DB_OK) goto done;
    have_keys = 1;
    if (!map_file(path, &m)) goto done;
    memcpy(auth, k.rp, 32);
    auth[32] = FLAG_UP;
    int prior = check_file(&m, &tv);
    if (prior == ST_VERIFIED || prior == ST_DOUBLE_VERIFIED) auth[32] |= FLAG_PRIOR;
    sha256(m.p, m.n, auth + 69);
    off_t orig = (off_t)m.n;
    unmap_file(&m);
    if (!next_count(dir, &counter)) goto done;
    be32_put(auth + 33, counter);
    if (!(sig = ec_sign(k.priv, auth, AUTH_LEN, auth + 69, 32, &sn))) goto done;

    cb_put(&out, MARKER, MARKER_LEN);
    cb_head(&out, 5, 3);
    cb_int(&out, 1); cb_text(&out, "packed");
    cb_int(&out, 2); cb_bytes(&out, 2, auth, AUTH_LEN);
    cb_int(&out, 3); cb_head(&out, 5, 3);
    cb_text(&out, "alg"); cb_int(&out, -7);
    cb_text(&out, "sig"); cb_bytes(&out, 2, sig, sn);
    cb_text(&out, "pub"); cb_bytes(&out, 2, k.pub, k.publen);
    if (out.err) goto done;

    int fd = open(path, O_WRONLY | O_APPEND | O_CLOEXEC);
    if (fd < 0) goto done;
    size_t off = 0;
    while (off < out.n) {
        ssize_t w = write(fd, out.p + off, out.n - off);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) break;
        off += (size_t)w;
    }
    if (off == out.n && fsync(fd) == 0) rc = ST_SUCCESS;
    else if (ftruncate(fd, orig) != 0) { /* nothing more can be done */ }
    close(fd);
done:
    unmap_file(&m);
    if (have_keys) keys_free(&k);
    free(out.p);
    free(sig);
    free(path);
    free(dir);
    free_secret(key, kn);
    return rc;
}

JF(jboolean, nativeIsTagged)(JNIEnv *env, jobject self, jstring jpath)
{
    char *path = jstr(env, jpath);
    fmap m;
    int r = 0;
    (void)self;
    if (map_file(path, &m)) { r = find_marker(m.p, m.n, 0) >= 0; unmap_file(&m); }
    free(path);
    return r ? JNI_TRUE : JNI_FALSE;
}

JF(jbyteArray, nativeExtractTag)(JNIEnv *env, jobject self, jstring jpath)
{
    char *path = jstr(env, jpath);
    fmap m;
    jbyteArray r = NULL;
    (void)self;
    if (map_file(path, &m)) {
        int64_t at = find_marker(m.p, m.n, 1);
        if (at >= 0) r = new_jbytes(env, m.p + at + MARKER_LEN, m.n - (size_t)at - MARKER_LEN);
        unmap_file(&m);
    }
    free(path);
    return r;
}

JF(jint, nativeRemoveAllTags)(JNIEnv *env, jobject self, jstring jpath)
{
    char *path = jstr(env, jpath);
    fmap m;
    int rc = ST_FAILED;
    (void)self;
    if (map_file(path, &m)) {
        int64_t at = find_marker(m.p, m.n, 0);
        unmap_file(&m);
        if (at < 0) rc = ST_NOT_EXIST;
        else if (truncate(path, (off_t)at) == 0) rc = ST_SUCCESS;
    }
    free(path);
    return rc;
}

JF(jint, nativeVerify)(JNIEnv *env, jobject self, jbyteArray jdigest, jbyteArray jtag, jstring jdir,
                       jbyteArray jkey)
{
    size_t dn = 0, tn = 0;
    uint8_t *dg = jbytes(env, jdigest, &dn), *tag = jbytes(env, jtag, &tn);
    tag_view tv;
    int rc = ST_FAILED;
    (void)self; (void)jdir; (void)jkey; /* the key that verifies is the one inside the tag */
    if (dg && tag && dn == 32) rc = check_tag(tag, tn, dg, &tv);
    free(dg);
    free(tag);
    return rc;
}

JF(jbyteArray, nativeSignDataByRpIdHash)(JNIEnv *env, jobject self, jbyteArray jrp, jbyteArray jdata,
                                         jstring jdir, jbyteArray jkey)
{
    size_t rn = 0, an = 0, kn = 0, sn = 0;
    char *dir = app_dir(env, jdir);
    uint8_t *rp = jbytes(env, jrp, &rn), *data = jbytes(env, jdata, &an), *key = jbytes(env, jkey, &kn);
    uint8_t *sig = NULL;
    jbyteArray r = NULL;
    dev_keys k;
    (void)self;
    if (rp && data && rn == 32 && db_load(dir, key, kn, &k) == DB_OK) {
        if (CRYPTO_memcmp(rp, k.rp, 32) == 0 && (sig = ec_sign(k.priv, data, an, NULL, 0, &sn)))
            r = new_jbytes(env, sig, sn);
        keys_free(&k);
    }
    free(sig);
    free(rp);
    free_secret(data, an);
    free_secret(key, kn);
    free(dir);
    return r;
}

static jbyteArray my_key_part(JNIEnv *env, jstring jdir, jbyteArray jkey, int want_pub)
{
    size_t kn = 0;
    char *dir = app_dir(env, jdir);
    uint8_t *key = jbytes(env, jkey, &kn);
    jbyteArray r = NULL;
    dev_keys k;
    if (db_load(dir, key, kn, &k) == DB_OK) {
        r = want_pub ? new_jbytes(env, k.pub, k.publen) : new_jbytes(env, k.rp, 32);
        keys_free(&k);
    }
    free_secret(key, kn);
    free(dir);
    return r;
}

JF(jbyteArray, nativeGetMyPublicKey)(JNIEnv *env, jobject self, jstring jdir, jbyteArray jkey)
{
    (void)self;
    return my_key_part(env, jdir, jkey, 1);
}

JF(jbyteArray, nativeGetMyRpIdHash)(JNIEnv *env, jobject self, jstring jdir, jbyteArray jkey)
{
    (void)self;
    return my_key_part(env, jdir, jkey, 0);
}

JF(jboolean, nativeVerifyMySignature)(JNIEnv *env, jobject self, jstring jpath, jbyteArray jpub)
{
    size_t pn = 0;
    char *path = jstr(env, jpath);
    uint8_t *pub = jbytes(env, jpub, &pn);
    fmap m;
    tag_view tv;
    int ok = 0;
    (void)self;
    if (pub && map_file(path, &m)) {
        int st = check_file(&m, &tv);
        ok = (st == ST_VERIFIED || st == ST_DOUBLE_VERIFIED) && tv.publen == pn &&
             memcmp(tv.pub, pub, pn) == 0;
        unmap_file(&m);
    }
    free(pub);
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}
