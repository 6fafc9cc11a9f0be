/*
 * Native part of JamApplication: applies a patch in the bsdiff format ("BSDIFF40" header,
 * then bzip2 blocks of control triples, diff bytes and extra bytes) to an old file.
 *
 * JamApplication.file("-f;-d;-s;<old>;<patch>;<new>") writes <new> and returns 0 on success.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static long long read_offset(const unsigned char *buf)
{
	long long y = buf[7] & 0x7F;
	int i;
	for (i = 6; i >= 0; i--)
		y = y * 256 + buf[i];
	return (buf[7] & 0x80) ? -y : y;
}

static unsigned char *read_file(const char *path, long *size)
{
	FILE *f = fopen(path, "rb");
	unsigned char *data;
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	*size = ftell(f);
	fseek(f, 0, SEEK_SET);
	data = malloc(*size + 1);
	if (data != NULL && fread(data, 1, *size, f) != (size_t) *size) {
		free(data);
		data = NULL;
	}
	fclose(f);
	return data;
}

/* Decompresses a whole bzip2 block into a buffer of at most limit bytes; returns its length or -1. */
static long unpack(const unsigned char *src, long len, unsigned char **out, long limit)
{
	unsigned int dest_len = (unsigned int) limit;
	*out = malloc(limit + 1);
	if (*out == NULL)
		return -1;
	if (len == 0)
		return 0;
	if (BZ2_bzBuffToBuffDecompress((char *) *out, &dest_len, (char *) src, (unsigned int) len, 0, 0) != BZ_OK)
		return -1;
	return dest_len;
}

static int apply_patch(const char *old_path, const char *patch_path, const char *new_path)
{
	long old_size = 0, patch_size = 0, ctrl_len, diff_len, extra_len;
	long long bz_ctrl, bz_diff, new_size, old_pos = 0, new_pos = 0;
	unsigned char *old_data = NULL, *patch = NULL, *ctrl = NULL, *diff = NULL, *extra = NULL, *new_data = NULL;
	long ctrl_pos = 0, diff_pos = 0, extra_pos = 0;
	int rc = -1;
	FILE *f;

	old_data = read_file(old_path, &old_size);
	patch = read_file(patch_path, &patch_size);
	if (old_data == NULL || patch == NULL || patch_size < 32 || memcmp(patch, "BSDIFF40", 8) != 0)
		goto done;
	bz_ctrl = read_offset(patch + 8);
	bz_diff = read_offset(patch + 16);
	new_size = read_offset(patch + 24);
	if (bz_ctrl < 0 || bz_diff < 0 || new_size < 0 || 32 + bz_ctrl + bz_diff > patch_size)
		goto done;

	ctrl_len = unpack(patch + 32, bz_ctrl, &ctrl, 24 * (new_size + 1));
	diff_len = unpack(patch + 32 + bz_ctrl, bz_diff, &diff, new_size);
	extra_len = unpack(patch + 32 + bz_ctrl + bz_diff, patch_size - 32 - bz_ctrl - bz_diff, &extra, new_size);
	new_data = malloc(new_size + 1);
	if (ctrl_len < 0 || diff_len < 0 || extra_len < 0 || new_data == NULL)
		goto done;

	while (new_pos < new_size) {
		long long add, copy, seek, i;
		if (ctrl_pos + 24 > ctrl_len)
			goto done;
		add = read_offset(ctrl + ctrl_pos);
		copy = read_offset(ctrl + ctrl_pos + 8);
		seek = read_offset(ctrl + ctrl_pos + 16);
		ctrl_pos += 24;
		if (add < 0 || copy < 0 || new_pos + add > new_size || diff_pos + add > diff_len)
			goto done;
		/* diff bytes are added to the old bytes at the same place */
		for (i = 0; i < add; i++) {
			unsigned char base = (old_pos + i >= 0 && old_pos + i < old_size) ? old_data[old_pos + i] : 0;
			new_data[new_pos + i] = (unsigned char) (diff[diff_pos + i] + base);
		}
		diff_pos += add;
		new_pos += add;
		old_pos += add;
		if (new_pos + copy > new_size || extra_pos + copy > extra_len)
			goto done;
		memcpy(new_data + new_pos, extra + extra_pos, copy);
		extra_pos += copy;
		new_pos += copy;
		old_pos += seek;
	}

	f = fopen(new_path, "wb");
	if (f == NULL)
		goto done;
	if (fwrite(new_data, 1, new_size, f) == (size_t) new_size)
		rc = 0;
	if (fclose(f) != 0)
		rc = -1;
done:
	free(old_data);
	free(patch);
	free(ctrl);
	free(diff);
	free(extra);
	free(new_data);
	return rc;
}

/* The arguments are ';'-separated; options start with '-', the last three are old, patch and new. */
JNIEXPORT jint JNICALL Java_com_elvorix_common_JamApplication_file(JNIEnv *env, jclass cls, jstring args)
{
	const char *chars = (*env)->GetStringUTFChars(env, args, NULL);
	char *copy = strdup(chars);
	char *paths[3] = {NULL, NULL, NULL};
	char *part;
	int count = 0, rc = -1;

	(*env)->ReleaseStringUTFChars(env, args, chars);
	for (part = strtok(copy, ";"); part != NULL; part = strtok(NULL, ";")) {
		if (part[0] == '-')
			continue;
		if (count < 3)
			paths[count] = part;
		count++;
	}
	if (count == 3)
		rc = apply_patch(paths[0], paths[1], paths[2]);
	free(copy);
	return rc;
}
