/*
 * Stand-in for the native library "apkpatch" that ApkPatch loads. It hands the work to zstd: a
 * patch file is what `zstd --patch-from=OLD NEW -o PATCH` writes, and it is applied by
 * decompressing it with the old file as prefix. inputDiffIndexSize, tempCacheFolder and threadNum
 * are unused. Returns 0 on success, 1 when the old file can't be read, 2 when the patch can't be
 * read, 3 when the new file can't be written, 4 when the patch does not fit the old file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <zstd.h>

static char *read_all(const char *path, size_t *size) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    long length = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *data = malloc(length > 0 ? length : 1);
    if (data != NULL && fread(data, 1, length, f) != (size_t) length) {
        free(data);
        data = NULL;
    }
    fclose(f);
    *size = length;
    return data;
}

static int apply_patch(const char *oldPath, const char *patchPath, const char *newPath) {
    size_t oldSize, patchSize;
    char *old = read_all(oldPath, &oldSize);
    if (old == NULL) return 1;
    char *patch = read_all(patchPath, &patchSize);
    if (patch == NULL) {
        free(old);
        return 2;
    }
    FILE *out = fopen(newPath, "wb");
    if (out == NULL) {
        free(old);
        free(patch);
        return 3;
    }
    ZSTD_DCtx *dctx = ZSTD_createDCtx();
    ZSTD_DCtx_setParameter(dctx, ZSTD_d_windowLogMax, ZSTD_dParam_getBounds(ZSTD_d_windowLogMax).upperBound);
    ZSTD_DCtx_refPrefix(dctx, old, oldSize);
    size_t chunkSize = ZSTD_DStreamOutSize();
    char *chunk = malloc(chunkSize);
    ZSTD_inBuffer in = {patch, patchSize, 0};
    size_t left = 1;
    int code = 0;
    while (code == 0 && in.pos < in.size) {
        ZSTD_outBuffer outBuffer = {chunk, chunkSize, 0};
        left = ZSTD_decompressStream(dctx, &outBuffer, &in);
        if (ZSTD_isError(left)) {
            code = 4;
        } else if (fwrite(chunk, 1, outBuffer.pos, out) != outBuffer.pos) {
            code = 3;
        } else if (left == 0) {
            break;
        }
    }
    if (code == 0 && left != 0) code = 4;
    if (fclose(out) != 0 && code == 0) code = 3;
    ZSTD_freeDCtx(dctx);
    free(chunk);
    free(patch);
    free(old);
    return code;
}

JNIEXPORT jint JNICALL Java_com_github_zenrono_ApkPatch_patch(JNIEnv *env, jclass clazz,
        jstring sOldFilePath, jstring patchFilePath, jstring sNewFileSavePath,
        jlong inputDiffIndexSize, jstring tempCacheFolder, jint threadNum) {
    const char *oldPath = (*env)->GetStringUTFChars(env, sOldFilePath, NULL);
    const char *patchPath = (*env)->GetStringUTFChars(env, patchFilePath, NULL);
    const char *newPath = (*env)->GetStringUTFChars(env, sNewFileSavePath, NULL);
    int code = apply_patch(oldPath, patchPath, newPath);
    (*env)->ReleaseStringUTFChars(env, sOldFilePath, oldPath);
    (*env)->ReleaseStringUTFChars(env, patchFilePath, patchPath);
    (*env)->ReleaseStringUTFChars(env, sNewFileSavePath, newPath);
    return code;
}
