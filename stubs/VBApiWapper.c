/*
 * Stand-in for the native voiceprint engine VBApiWapper, which can't be had here. It is not the
 * maker's engine: it is written from NativeMethod's declarations and VBEngine's calls alone, and
 * the Maven build compiles it into target/libVBApiWapper.so for JNA.
 *
 * A voiceprint is NB floats: per 20 ms frame the log energies of NB frequency bands, averaged over
 * the frames, less their mean, scaled to unit length. Two prints score their cosine.
 * Return codes are NativeMethod.VBErrorCode values.
 */
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define NB 32           /* bands per frame, and the length of a print */
#define ONE_SPEAKER 0.9 /* two separated prints scoring above this are one speaker */

typedef struct { unsigned char gender, replay, synthetic, snr, saturation; } Options;
typedef struct { float gender, replay, synthetic, snr, saturation; } OptionsResults;
typedef struct { int64_t frames; OptionsResults o; } EnrolResults;
/* EnrolUpdateResults (m_score_to_previous) and VerifyResults (m_score) share this layout */
typedef struct { int64_t frames; float score; OptionsResults o; } ScoreResults;

/* nf frames of NB log band energies less their mean, each frame's energy, the bands' energies
 * summed over the frames, and the share of clipped samples */
typedef struct { unsigned nf; float *v; double *e; double band[NB]; double clip; } Feat;

static int inited = 0;

static int rd16(const unsigned char *p) { return (int16_t)(p[0] | p[1] << 8); }
static unsigned rd32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }

/* Finds the 16-bit mono samples in the buffer. */
static int decode(const unsigned char *buf, unsigned size, const char *fmt, unsigned rate,
		const unsigned char **pcm, unsigned *n)
{
	unsigned i, len, fmtOk = 0;
	if (!buf || size == 0) return 100;
	*pcm = NULL;
	if (!strcmp(fmt, "pcm")) {
		*pcm = buf;
		*n = size / 2;
	} else if (!strcmp(fmt, "wav")) {
		if (size < 12 || memcmp(buf, "RIFF", 4) || memcmp(buf + 8, "WAVE", 4)) return 102;
		if (rd32(buf + 4) != size - 8) return 105;
		for (i = 12; i + 8 <= size; i += 8 + len + (len & 1)) {
			len = rd32(buf + i + 4);
			if (len > size - i - 8) return 105;
			if (!memcmp(buf + i, "fmt ", 4) && len >= 16) {
				if (rd16(buf + i + 8) != 1 || rd16(buf + i + 10) != 1 || rd16(buf + i + 22) != 16) return 101;
				if (rd32(buf + i + 12) != rate) return 103;
				fmtOk = 1;
			} else if (!memcmp(buf + i, "data", 4)) {
				*pcm = buf + i + 8;
				*n = len / 2;
			}
		}
		if (!fmtOk || !*pcm) return 102;
	} else {
		return 101;
	}
	if (rate < 1000) return 103;
	return *n < rate / 2 ? 107 : 0;
}

/* Band energies of each frame by a plain DFT. */
static void analyse(const unsigned char *pcm, unsigned n, unsigned rate, Feat *f)
{
	unsigned len = rate / 50, half = len / 2, fr, i, k;
	float *x = malloc(len * sizeof(float)), *c = malloc(len * sizeof(float)), *s = malloc(len * sizeof(float));
	memset(f, 0, sizeof *f);
	f->nf = n / len;
	f->v = malloc(f->nf * NB * sizeof(float));
	f->e = malloc(f->nf * sizeof(double));
	for (i = 0; i < len; i++) {
		c[i] = cos(2 * M_PI * i / len);
		s[i] = sin(2 * M_PI * i / len);
	}
	for (i = 0; i < n; i++) {
		int v = rd16(pcm + 2 * i);
		if (v >= 32767 || v <= -32768) f->clip++;
	}
	f->clip /= n;
	for (fr = 0; fr < f->nf; fr++) {
		double E[NB] = {0}, mean = 0;
		float *v = f->v + fr * NB;
		for (i = 0; i < len; i++) x[i] = rd16(pcm + 2 * (fr * len + i)) / 32768.0f;
		for (k = 1; k <= half; k++) {
			double re = 0, im = 0;
			for (i = 0; i < len; i++) {
				unsigned j = (unsigned long)k * i % len;
				re += x[i] * c[j];
				im += x[i] * s[j];
			}
			E[(k - 1) * NB / half] += re * re + im * im;
		}
		f->e[fr] = 0;
		for (k = 0; k < NB; k++) {
			v[k] = log(1e-6 + E[k]);
			mean += v[k] / NB;
			f->band[k] += E[k];
			f->e[fr] += E[k];
		}
		for (k = 0; k < NB; k++) v[k] -= mean;
	}
	free(x);
	free(c);
	free(s);
}

static int load(const unsigned char *buf, unsigned size, const char *fmt, unsigned rate, Feat *f)
{
	const unsigned char *pcm;
	unsigned n;
	int ret;
	if (!inited) return 10;
	if ((ret = decode(buf, size, fmt, rate, &pcm, &n))) return ret;
	analyse(pcm, n, rate, f);
	return 0;
}

static void drop(Feat *f)
{
	free(f->v);
	free(f->e);
}

/* The print of the frames in group g, or of all frames when grp is NULL. */
static void vprint(const Feat *f, const int *grp, int g, float *out)
{
	double m[NB] = {0}, norm = 0;
	unsigned fr, k;
	for (fr = 0; fr < f->nf; fr++)
		if (!grp || grp[fr] == g)
			for (k = 0; k < NB; k++) m[k] += f->v[fr * NB + k];
	for (k = 0; k < NB; k++) norm += m[k] * m[k];
	norm = norm > 0 ? sqrt(norm) : 1;
	for (k = 0; k < NB; k++) out[k] = m[k] / norm;
}

static float cosine(const float *a, const float *b, unsigned n)
{
	double ab = 0, aa = 0, bb = 0;
	unsigned i;
	for (i = 0; i < n; i++) {
		ab += a[i] * b[i];
		aa += a[i] * a[i];
		bb += b[i] * b[i];
	}
	return aa > 0 && bb > 0 ? ab / sqrt(aa * bb) : 0;
}

static int byEnergy(const void *a, const void *b)
{
	double d = *(const double *)a - *(const double *)b;
	return (d > 0) - (d < 0);
}

/* gender: share of energy in the lowest eighth of the bands (higher reads male); replay: share in
 * the upper half; synthetic: spectral flatness; SNR: dB of the loudest tenth of the frames over
 * the quietest; saturation: share of clipped samples */
static void figures(Feat *f, OptionsResults *r)
{
	double all = 1e-9, low = 0, high = 0, lg = 0, loud = 1e-9, quiet = 1e-9;
	unsigned k, tenth = f->nf / 10 + 1;
	for (k = 0; k < NB; k++) {
		all += f->band[k];
		if (k < NB / 8) low += f->band[k];
		if (k >= NB / 2) high += f->band[k];
		lg += log(f->band[k] + 1e-9) / NB;
	}
	qsort(f->e, f->nf, sizeof(double), byEnergy);
	for (k = 0; k < tenth; k++) {
		quiet += f->e[k];
		loud += f->e[f->nf - 1 - k];
	}
	r->gender = low / all;
	r->replay = high / all;
	r->synthetic = exp(lg) / (all / NB);
	r->snr = 10 * log10(loud / quiet);
	r->saturation = f->clip;
}

/* Fills the fields whose flag is set; the others are 0. */
static void options(const Options *o, Feat *f, OptionsResults *r)
{
	OptionsResults all;
	if (!r) return;
	memset(r, 0, sizeof *r);
	if (!o) return;
	figures(f, &all);
	if (o->gender) r->gender = all.gender;
	if (o->replay) r->replay = all.replay;
	if (o->synthetic) r->synthetic = all.synthetic;
	if (o->snr) r->snr = all.snr;
	if (o->saturation) r->saturation = all.saturation;
}

/* One score per print; 205 when a print is not NB floats long. */
static int scoreAll(const float *p, float **prints, const unsigned *lens, unsigned count, float *scores)
{
	unsigned i;
	for (i = 0; i < count; i++) {
		if (lens[i] != NB) return 205;
		scores[i] = cosine(p, prints[i], NB);
	}
	return 0;
}

int VBCheckAndInitialise(const char *uuid, const char *mode, const char *logDir, const char *binDir)
{
	char path[4096];
	struct stat st;
	FILE *log;
	if (inited) return 11;
	mkdir(logDir, 0755);
	snprintf(path, sizeof path, "%s/vb.log", logDir);
	if (!(log = fopen(path, "a"))) return 12;
	fprintf(log, "%s %s\n", uuid, mode);
	fclose(log);
	if (stat(binDir, &st) || !S_ISDIR(st.st_mode)) return 13;
	inited = 1;
	return 0;
}

int VBReset(void)
{
	inited = 0;
	return 0;
}

void VBVersion(const char **version)
{
	*version = "VBApiWapper stand-in 1.0 (stubs/)";
}

int VBEnrolWithAudioData(const unsigned char *buf, unsigned size, const char *fmt, unsigned rate,
		const Options *opt, float *vp, EnrolResults *res, unsigned long *vpLen)
{
	Feat f;
	int ret = load(buf, size, fmt, rate, &f);
	if (ret) return ret;
	vprint(&f, NULL, 0, vp);
	*vpLen = NB;
	if (res) {
		res->frames = f.nf;
		options(opt, &f, &res->o);
	}
	drop(&f);
	return 0;
}

/* Verify's work: the audio's print goes to p, and its score against vp to res. */
static int verify(const unsigned char *buf, unsigned size, const char *fmt, unsigned rate,
		const Options *opt, const float *vp, unsigned long vpLen, ScoreResults *res, float *p)
{
	Feat f;
	int ret = vpLen != NB ? 205 : load(buf, size, fmt, rate, &f);
	if (ret) return ret;
	vprint(&f, NULL, 0, p);
	if (res) {
		res->frames = f.nf;
		res->score = cosine(vp, p, NB);
		options(opt, &f, &res->o);
	}
	drop(&f);
	return 0;
}

int VBVerifyWithAudioData(const unsigned char *buf, unsigned size, const char *fmt, unsigned rate,
		const Options *opt, const float *vp, unsigned long vpLen, ScoreResults *res)
{
	float p[NB];
	return verify(buf, size, fmt, rate, opt, vp, vpLen, res, p);
}

/* The old print plus the audio's, to unit length; m_score_to_previous is Verify's score. */
int VBUpdateWithAudioData(const unsigned char *buf, unsigned size, const char *fmt, unsigned rate,
		const Options *opt, const float *old, unsigned long oldLen, float *vp, ScoreResults *res,
		unsigned long *vpLen)
{
	int k, ret = verify(buf, size, fmt, rate, opt, old, oldLen, res, vp);
	if (ret) return ret;
	for (k = 0; k < NB; k++) vp[k] += old[k];
	vprint(&(Feat){.nf = 1, .v = vp}, NULL, 0, vp);
	*vpLen = NB;
	return 0;
}

int VBToNVerifyWithAudioData(const unsigned char *buf, unsigned size, const char *fmt, unsigned rate,
		const Options *opt, float **prints, const unsigned *lens, unsigned count, float *scores)
{
	float p[NB];
	Feat f;
	int ret = load(buf, size, fmt, rate, &f);
	if (ret) return ret;
	vprint(&f, NULL, 0, p);
	drop(&f);
	return scoreAll(p, prints, lens, count, scores);
}

int VBToNReplayVerifyWithAudioData(const unsigned char *buf, unsigned size, const char *fmt,
		unsigned rate, float **prints, const unsigned *lens, unsigned count, float *replay, float *scores)
{
	OptionsResults r;
	float p[NB];
	Feat f;
	int ret = load(buf, size, fmt, rate, &f);
	if (ret) return ret;
	vprint(&f, NULL, 0, p);
	figures(&f, &r);
	*replay = r.replay;
	drop(&f);
	return scoreAll(p, prints, lens, count, scores);
}

int VBNToMVerify(float **prints1, const unsigned *lens1, unsigned count1,
		float **prints2, const unsigned *lens2, unsigned count2, float *scores)
{
	unsigned i, j;
	if (!inited) return 10;
	for (i = 0; i < count1; i++)
		for (j = 0; j < count2; j++) {
			if (lens1[i] != lens2[j]) return 205;
			scores[i * count2 + j] = cosine(prints1[i], prints2[j], lens1[i]);
		}
	return 0;
}

int VBNToNVerify(float **prints, const unsigned *lens, unsigned count, float *scores)
{
	return VBNToMVerify(prints, lens, count, prints, lens, count, scores);
}

int VBVerifyNToOneWithAudioData(const unsigned char **bufs, const unsigned *sizes, unsigned count,
		const char *fmt, unsigned rate, const float *vp, unsigned vpLen, float *scores)
{
	float p[NB];
	unsigned i;
	Feat f;
	int ret;
	if (!inited) return 10;
	if (vpLen != NB) return 205;
	for (i = 0; i < count; i++) {
		if ((ret = load(bufs[i], sizes[i], fmt, rate, &f))) return ret;
		vprint(&f, NULL, 0, p);
		scores[i] = cosine(vp, p, NB);
		drop(&f);
	}
	return 0;
}

/* Two-means on the frames' band vectors; the group of the first frame gives print 1. */
int VBMonoEnrolWithData(const unsigned char *buf, unsigned size, const char *fmt, unsigned rate,
		const Options *opt, float *vp1, unsigned long *len1, float *vp2, unsigned long *len2)
{
	float c[2][NB];
	unsigned fr, far = 0, second = 0, it;
	int *g;
	Feat f;
	int ret = load(buf, size, fmt, rate, &f);
	if (ret) return ret;
	g = calloc(f.nf, sizeof(int));
	memcpy(c[0], f.v, sizeof c[0]);
	for (fr = 1; fr < f.nf; fr++)
		if (cosine(f.v + fr * NB, c[0], NB) < cosine(f.v + far * NB, c[0], NB)) far = fr;
	memcpy(c[1], f.v + far * NB, sizeof c[1]);
	for (it = 0; it < 20; it++) {
		for (fr = 0; fr < f.nf; fr++) g[fr] = cosine(f.v + fr * NB, c[1], NB) > cosine(f.v + fr * NB, c[0], NB);
		vprint(&f, g, 0, c[0]);
		vprint(&f, g, 1, c[1]);
	}
	for (fr = 0; fr < f.nf; fr++) second += g[fr] != g[0];
	vprint(&f, g, g[0], vp1);
	vprint(&f, g, !g[0], vp2);
	*len1 = *len2 = NB;
	free(g);
	drop(&f);
	return second == 0 || cosine(vp1, vp2, NB) > ONE_SPEAKER ? 401 : 0;
}
