/*
 * Stand-in for the native CUCRT calculation-unit runtime (libcucrtj.so), which can't be had here.
 *
 * It implements the natives that com.brirodor.cucrt.CucRtJ declares, over a calculation unit
 * read from the plain model text that README.md describes: it keeps the variable values,
 * converts them between the data types, checks ranges, computes each output from its formula
 * and reports errors through CucRtJ.errCallback.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <float.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { DT_STRING, DT_DOUBLE, DT_U32, DT_U16, DT_U16CAT, DT_TIME, DT_DATE, DT_DATETIME, DT_MATRIX,
       DT_U8, DT_BOOL };
enum { MT_ERROR, MT_WARNING };
enum { MC_FAILED = -1, MC_OK, MC_OK_MODIFIED };

#define ABOUT "CUCRT runtime stand-in (stubs/cucrtj.c), not the native runtime"
#define CODE_VERSION "41"
#define NOT_AVAILABLE "<not available>"
#define TEXT_MAX 512
#define MAX_DIMS 16
#define UNIT(h) ((Unit *)(intptr_t)(h))
#define S(s) ((s) ? (s) : "")

/* The largest value of each whole-number type; 0 for the others. */
static const double WHOLE_MAX[DT_BOOL + 1] = { [DT_U32] = 4294967295.0, [DT_U16] = 65535,
                                               [DT_U16CAT] = 65535, [DT_U8] = 255 };
/* The text form of each date and time type, 9 standing for a digit. */
static const char *const TIME_FORMS[DT_DATETIME + 1] = { [DT_TIME] = "99:99:99",
        [DT_DATE] = "9999-99-99", [DT_DATETIME] = "9999-99-99 99:99:99" };
static const char *const TIME_FORMATS[DT_DATETIME + 1] = { [DT_TIME] = "%H:%M:%S",
        [DT_DATE] = "%Y-%m-%d", [DT_DATETIME] = "%Y-%m-%d %H:%M:%S" };

typedef struct {
    int out, type, has;
    char *nameId, *name, *rangeId, *range, *def, *formula, *matrix;
    double num;   /* the value's number, 0 when there is no value */
    char *text;   /* the value's text form, NULL when there is no value */
} Var;

typedef struct {
    char *id, *name, *info[32];
    int count, countIn;
    Var *vars;
} Unit;

static char *sdup(const char *s) { return s ? strdup(s) : NULL; }

/* An empty model field is no value. */
static char *field(const char *s) { return *s ? strdup(s) : NULL; }

static void clearUnit(Unit *u) {
    int i;
    free(u->id);
    free(u->name);
    for (i = 0; i < 32; i++) free(u->info[i]);
    for (i = 0; i < u->count; i++) {
        Var *v = &u->vars[i];
        free(v->nameId); free(v->name); free(v->rangeId); free(v->range); free(v->def);
        free(v->formula); free(v->matrix); free(v->text);
    }
    free(u->vars);
    memset(u, 0, sizeof *u);
}

static void copyUnit(Unit *to, const Unit *from) {
    int i;
    *to = *from;
    to->id = sdup(from->id);
    to->name = sdup(from->name);
    for (i = 0; i < 32; i++) to->info[i] = sdup(from->info[i]);
    to->vars = calloc(from->count + 1, sizeof(Var));
    for (i = 0; i < from->count; i++) {
        Var *v = &to->vars[i];
        *v = from->vars[i];
        v->nameId = sdup(v->nameId); v->name = sdup(v->name); v->rangeId = sdup(v->rangeId);
        v->range = sdup(v->range); v->def = sdup(v->def); v->formula = sdup(v->formula);
        v->matrix = sdup(v->matrix); v->text = sdup(v->text);
    }
}

/* ---- JNI conversions and the error callback ---- */

static char *cstr(JNIEnv *env, jbyteArray a) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    char *s = malloc(n + 1);
    if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    s[n] = 0;
    return s;
}

static jbyteArray bytes(JNIEnv *env, const char *s) {
    jsize n = s ? strlen(s) : 0;
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (n) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
    return a;
}

/* Each byte becomes one char, so no byte sequence can be refused. */
static jstring jstr(JNIEnv *env, const char *s) {
    jsize i, n = strlen(s);
    jchar *c = malloc((n + 1) * sizeof(jchar));
    jstring r;
    for (i = 0; i < n; i++) c[i] = (unsigned char)s[i];
    r = (*env)->NewString(env, c, n);
    free(c);
    return r;
}

static void report(JNIEnv *env, jobject obj, int type, const char *vref, const char *fmt, ...) {
    char text[TEXT_MAX];
    va_list ap;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, "errCallback",
                                      "(ILjava/lang/String;Ljava/lang/String;)V");
    jstring jvref = jstr(env, S(vref)), jtext;
    va_start(ap, fmt);
    vsnprintf(text, sizeof text, fmt, ap);
    va_end(ap);
    jtext = jstr(env, text);
    (*env)->CallVoidMethod(env, obj, m, type, jvref, jtext);
    (*env)->DeleteLocalRef(env, jtext);
    (*env)->DeleteLocalRef(env, jvref);
    (*env)->DeleteLocalRef(env, cls);
}

/* ---- values ---- */

static Var *find(Unit *u, const char *nameId, size_t n) {
    int i;
    for (i = 0; i < u->count; i++) {
        if (strlen(u->vars[i].nameId) == n && !strncmp(u->vars[i].nameId, nameId, n)) {
            return &u->vars[i];
        }
    }
    return NULL;
}

/* Reads a TIME, DATE or DATETIME text as GMT seconds; 0 when it isn't one. */
static int parseTime(int type, const char *s, double *num) {
    const char *form = TIME_FORMS[type];
    struct tm tm = { 0 }, read;
    size_t i;
    time_t t;
    if (strlen(s) != strlen(form)) return 0;
    for (i = 0; form[i]; i++) {
        if (form[i] == '9' ? !isdigit((unsigned char)s[i]) : s[i] != form[i]) return 0;
    }
    if (type == DT_TIME) {
        sscanf(s, "%d:%d:%d", &tm.tm_hour, &tm.tm_min, &tm.tm_sec);
        tm.tm_year = 70;
        tm.tm_mday = 1;
    } else {
        sscanf(s, "%d-%d-%d %d:%d:%d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday,
               &tm.tm_hour, &tm.tm_min, &tm.tm_sec);
        tm.tm_year -= 1900;
        tm.tm_mon -= 1;
    }
    read = tm;
    t = timegm(&tm);
    /* timegm rolls fields over (month 13, hour 25), so a text it changed was not valid */
    if (tm.tm_year != read.tm_year || tm.tm_mon != read.tm_mon || tm.tm_mday != read.tm_mday
            || tm.tm_hour != read.tm_hour || tm.tm_min != read.tm_min || tm.tm_sec != read.tm_sec) {
        return 0;
    }
    *num = (double)t;
    return 1;
}

/* Reads a text as a value of the type; 0 when it doesn't fit the type. */
static int parseValue(int type, const char *s, double *num) {
    char *end;
    if (type >= DT_TIME && type <= DT_DATETIME) return parseTime(type, s, num);
    *num = strtod(s, &end);
    if (type == DT_STRING || type == DT_MATRIX) {
        if (end == s || *end) *num = 0;
        return 1;
    }
    if (end == s || *end) return 0;
    if (WHOLE_MAX[type] > 0 && (*num != floor(*num) || *num < 0 || *num > WHOLE_MAX[type])) {
        return 0;
    }
    if (type == DT_BOOL) *num = *num != 0;
    return 1;
}

/* The text of a number by the type: full resolution or the rounded form of a DBL. */
static const char *numText(int type, double num, int full, char *buf) {
    time_t t = (time_t)num;
    struct tm tm;
    switch (type) {
    case DT_DOUBLE: snprintf(buf, TEXT_MAX, full ? "%.17g" : "%f", num); break;
    case DT_BOOL: strcpy(buf, num != 0 ? "1" : "0"); break;
    case DT_STRING: case DT_MATRIX: snprintf(buf, TEXT_MAX, "%g", num); break;
    case DT_TIME: case DT_DATE: case DT_DATETIME:
        gmtime_r(&t, &tm);
        strftime(buf, TEXT_MAX, TIME_FORMATS[type], &tm);
        break;
    default: snprintf(buf, TEXT_MAX, "%.0f", num); break;
    }
    return buf;
}

static const char *valueText(const Var *v, int full, char *buf) {
    if (!v->has) return "";
    if (v->type == DT_STRING || v->type == DT_MATRIX) return v->text;
    return numText(v->type, v->num, full, buf);
}

/* Gives the variable a value, a BOOL's 0 or 1; a NULL text is made from the number by the type. */
static void store(Var *v, double num, const char *text) {
    char buf[TEXT_MAX];
    free(v->text);
    v->has = 1;
    v->num = v->type == DT_BOOL ? num != 0 : num;
    v->text = strdup(text ? text : numText(v->type, num, 1, buf));
}

static void clearValue(Var *v) {
    free(v->text);
    v->text = NULL;
    v->has = 0;
    v->num = 0;
}

/* Whether x lies in one definition of the range (always, with none), and the range's limits. */
static int scanRange(const char *r, double x, double *min, double *max) {
    int pass = 0, first = 1;
    *min = DBL_TRUE_MIN;
    *max = DBL_MAX;
    while (r && *r) {
        int openLow = 0, openHigh = 0;
        double lo, hi;
        char *end;
        for (; *r == '<' || *r == '>'; r++) {
            if (*r == '<') openLow = 1; else openHigh = 1;
        }
        lo = strtod(r, &end);
        if (end == r || *end != '-') break;
        r = end + 1;
        hi = strtod(r, &end);
        if (end == r) break;
        r = end;
        if (first || lo < *min) *min = lo;
        if (first || hi > *max) *max = hi;
        first = 0;
        if ((openLow ? x > lo : x >= lo) && (openHigh ? x < hi : x <= hi)) pass = 1;
        if (*r++ != ';') break;
    }
    return pass || first;
}

static double rangeLimit(const Var *v, int upper) {
    double min, max;
    scanRange(v->range, 0, &min, &max);
    return upper ? max : min;
}

static double numericalDefault(const Var *v) {
    double num;
    return v->def && parseValue(v->type, v->def, &num) ? num : 0;
}

/* ---- formulas: + - * / over numbers and name IDs, with parentheses and unary minus ---- */

typedef struct {
    const char *p, *err;
    Unit *u;
    int null;
} Expr;

static double sum(Expr *e);

static void fail(Expr *e, const char *err) { if (!e->err) e->err = err; }

static void skip(Expr *e) { while (isspace((unsigned char)*e->p)) e->p++; }

static double factor(Expr *e) {
    double x;
    char *end;
    skip(e);
    if (*e->p == '(') {
        e->p++;
        x = sum(e);
        skip(e);
        if (*e->p == ')') e->p++; else fail(e, "syntax error");
        return x;
    }
    if (*e->p == '-') {
        e->p++;
        return -factor(e);
    }
    if (isalpha((unsigned char)*e->p) || *e->p == '_') {
        const char *name = e->p;
        Var *v;
        while (isalnum((unsigned char)*e->p) || *e->p == '_' || *e->p == '.') e->p++;
        v = find(e->u, name, e->p - name);
        if (!v) {
            fail(e, "unknown name ID");
            return 0;
        }
        if (!v->has) e->null = 1;
        return v->num;
    }
    x = strtod(e->p, &end);
    if (end == e->p) fail(e, "syntax error");
    e->p = end;
    return x;
}

static double term(Expr *e) {
    double x = factor(e), y;
    char op;
    for (skip(e); *e->p == '*' || *e->p == '/'; skip(e)) {
        op = *e->p++;
        y = factor(e);
        if (op == '/' && y == 0 && !e->null) fail(e, "division by zero");
        x = op == '*' ? x * y : x / y;
    }
    return x;
}

static double sum(Expr *e) {
    double x = term(e);
    char op;
    for (skip(e); *e->p == '+' || *e->p == '-'; skip(e)) {
        op = *e->p++;
        x = op == '+' ? x + term(e) : x - term(e);
    }
    return x;
}

/* Computes every output with a formula again, in index order. */
static void compute(JNIEnv *env, jobject obj, Unit *u) {
    int i;
    for (i = u->countIn; i < u->count; i++) {
        Var *v = &u->vars[i];
        Expr e = { v->formula, NULL, u, 0 };
        double x;
        if (!v->formula) continue;
        x = sum(&e);
        skip(&e);
        if (*e.p) fail(&e, "syntax error");
        if (e.err) {
            report(env, obj, MT_ERROR, v->nameId, "formula '%s' can't be evaluated: %s",
                   v->formula, e.err);
        }
        if (e.err || e.null) {
            clearValue(v);
        } else {
            if (WHOLE_MAX[v->type] > 0 || (v->type >= DT_TIME && v->type <= DT_DATETIME)) x = round(x);
            store(v, x, NULL);
        }
    }
}

/* ---- model text ---- */

/* Splits a line at '|' into at most max fields; returns the count of fields there are. */
static int split(char *line, char **f, int max) {
    int n = 1;
    f[0] = line;
    for (; *line; line++) {
        if (*line == '|') {
            *line = 0;
            if (n < max) f[n] = line + 1;
            n++;
        }
    }
    return n;
}

static int readVar(Unit *n, char **f) {
    Var *v;
    char *end;
    long type = strtol(f[4], &end, 10);
    double num;
    int out = !strcmp(f[1], "out");
    if ((!out && strcmp(f[1], "in")) || (!out && n->count > n->countIn)
            || end == f[4] || *end || type < 0 || type > DT_BOOL
            || (*f[7] && !parseValue(type, f[7], &num)) || (*f[9] && !parseValue(type, f[9], &num))) {
        return 0;
    }
    n->vars = realloc(n->vars, (n->count + 1) * sizeof(Var));
    v = memset(&n->vars[n->count++], 0, sizeof(Var));
    n->countIn += !out;
    v->out = out;
    v->type = type;
    v->nameId = strdup(f[2]);
    v->name = strdup(f[3]);
    v->rangeId = field(f[5]);
    v->range = field(f[6]);
    v->def = field(f[7]);
    v->formula = field(f[8]);
    if (*f[9]) store(v, num, f[9]);
    return 1;
}

/* Reads the model into u; returns 0, or the number of the first line it can't read, u unchanged. */
static int readModel(Unit *u, const char *text) {
    Unit n = { 0 };
    char *copy = strdup(text), *line, *next, *f[11];
    int no = 0, bad = 0, c;
    for (line = copy; line && !bad; line = next) {
        size_t len;
        unsigned long bit;
        Var *v;
        next = strchr(line, '\n');
        if (next) *next++ = 0;
        len = strlen(line);
        if (len && line[len - 1] == '\r') line[len - 1] = 0;
        no++;
        if (!*line || *line == '#') continue;
        c = split(line, f, 11);
        if (c == 2 && !strcmp(f[0], "ID")) {
            free(n.id);
            n.id = field(f[1]);
        } else if (c == 2 && !strcmp(f[0], "NAME")) {
            free(n.name);
            n.name = field(f[1]);
        } else if (c == 3 && !strcmp(f[0], "INFO")
                   && (bit = strtoul(f[1], NULL, 10)) && !(bit & (bit - 1)) && bit <= 0x80000000UL) {
            int b = __builtin_ctzl(bit);
            free(n.info[b]);
            n.info[b] = field(f[2]);
        } else if (c == 10 && !strcmp(f[0], "VAR")) {
            bad = !readVar(&n, f) ? no : 0;
        } else if (c == 3 && !strcmp(f[0], "MATRIX")
                   && (v = find(&n, f[1], strlen(f[1]))) && v->type == DT_MATRIX) {
            free(v->matrix);
            v->matrix = field(f[2]);
        } else {
            bad = no;
        }
    }
    free(copy);
    if (bad) {
        clearUnit(&n);
    } else {
        clearUnit(u);
        *u = n;
    }
    return bad;
}

static jboolean load(JNIEnv *env, jobject obj, Unit *u, const char *text) {
    int line = readModel(u, text);
    if (line) report(env, obj, MT_ERROR, u->name, "model line %d can't be read", line);
    return !line;
}

/* ---- setters ---- */

static Var *var(JNIEnv *env, jobject obj, jlong h, jint i) {
    Unit *u = UNIT(h);
    if (i >= 0 && i < u->count) return &u->vars[i];
    report(env, obj, MT_ERROR, u->name, "variable index %d out of range", i);
    return NULL;
}

static jboolean setText(JNIEnv *env, jobject obj, jlong h, jint i, const char *s) {
    Var *v = var(env, obj, h, i);
    double num, min, max;
    int ok;
    if (!v) return JNI_FALSE;
    if (!(ok = parseValue(v->type, s, &num))) {
        report(env, obj, MT_ERROR, v->nameId, "'%s' doesn't fit data type %d", s, v->type);
    } else if (!(ok = scanRange(v->range, num, &min, &max))) {
        report(env, obj, MT_ERROR, v->nameId, "'%s' out of range %s", s, v->range);
    } else {
        store(v, num, s);
    }
    if (i < UNIT(h)->countIn) compute(env, obj, UNIT(h));
    return ok;
}

static void setNumber(JNIEnv *env, jobject obj, jlong h, jint i, double num) {
    Var *v = var(env, obj, h, i);
    double min, max;
    if (!v) return;
    store(v, num, NULL);
    if (!scanRange(v->range, num, &min, &max)) {
        report(env, obj, MT_WARNING, v->nameId, "%s out of range %s", v->text, v->range);
    }
    if (i < UNIT(h)->countIn) compute(env, obj, UNIT(h));
}

/* ---- matrices ---- */

/* Counts the [n] dimensions of a properties text into size; -1 when it can't be read. */
static int dims(const char *s, long *size) {
    int n = 0;
    char *end;
    while (*s) {
        if (*s != '[' || !isdigit((unsigned char)s[1]) || n == MAX_DIMS) return -1;
        size[n++] = strtol(s + 1, &end, 10);
        if (*end != ']') return -1;
        s = end + 1;
    }
    return n;
}

/* The value of the attribute name="..." in the tag that ends at end; NULL when there is none. */
static char *attr(const char *tag, const char *end, const char *name) {
    char key[32];
    const char *s, *q;
    snprintf(key, sizeof key, " %s=\"", name);
    s = strstr(tag, key);
    if (!s || s > end) return NULL;
    s += strlen(key);
    q = strchr(s, '"');
    return q && q < end ? strndup(s, q - s) : NULL;
}

/* Each <matrix id=".." properties=".."/> (reader) or <matrix id="..">values</matrix> (updater). */
static jboolean readMatrices(JNIEnv *env, jobject obj, jlong h, jbyteArray xml, int update) {
    Unit *u = UNIT(h);
    char *x = cstr(env, xml), *tag = x, *end, *close, *id, *val;
    int found = 0, ok = 1;
    while ((tag = strstr(tag, "<matrix")) && (end = strchr(tag, '>'))) {
        Var *v;
        id = attr(tag, end, "id");
        val = update ? NULL : attr(tag, end, "properties");
        if (update && end[-1] != '/' && (close = strstr(end, "</matrix>"))) {
            val = strndup(end + 1, close - end - 1);
        }
        tag = end + 1;
        if (id && val) {
            found = 1;
            v = find(u, id, strlen(id));
            if (!v || v->type != DT_MATRIX) {
                report(env, obj, MT_ERROR, u->name, "no matrix variable '%s'", id);
                ok = 0;
            } else if (update) {
                setText(env, obj, h, v - u->vars, val);
            } else {
                free(v->matrix);
                v->matrix = field(val);
            }
        }
        free(id);
        free(val);
    }
    if (!found) {
        report(env, obj, MT_ERROR, u->name, "no matrix %s element", update ? "updater" : "reader");
    }
    free(x);
    return found && ok;
}

/* ---- the natives of CucRtJ ---- */

#define FN(type, name, ...) JNIEXPORT type JNICALL \
    Java_com_brirodor_cucrt_CucRtJ_##name(JNIEnv *env, jobject obj, jlong h, ##__VA_ARGS__)
#define VAR_TEXT(name, expr) FN(jbyteArray, name, jint i) { \
    char buf[TEXT_MAX]; Var *v = var(env, obj, h, i); (void)buf; return bytes(env, v ? (expr) : NULL); }
#define VAR_NUM(type, name, expr) FN(type, name, jint i) { \
    Var *v = var(env, obj, h, i); return v ? (expr) : 0; }

JNIEXPORT jlong JNICALL Java_com_brirodor_cucrt_CucRtJ_createCucRt(JNIEnv *env, jobject obj) {
    return (jlong)(intptr_t)calloc(1, sizeof(Unit));
}

FN(jlong, copy) {
    Unit *u = malloc(sizeof(Unit));
    copyUnit(u, UNIT(h));
    return (jlong)(intptr_t)u;
}

FN(void, destroy) {
    clearUnit(UNIT(h));
    free(UNIT(h));
}

FN(jbyteArray, serialize) {
    Unit *u = UNIT(h);
    char *text = NULL;
    size_t size = 0;
    FILE *f = open_memstream(&text, &size);
    jbyteArray r;
    int i;
    fprintf(f, "ID|%s\nNAME|%s\n", S(u->id), S(u->name));
    for (i = 0; i < 32; i++) {
        if (u->info[i]) fprintf(f, "INFO|%lu|%s\n", 1UL << i, u->info[i]);
    }
    for (i = 0; i < u->count; i++) {
        Var *v = &u->vars[i];
        fprintf(f, "VAR|%s|%s|%s|%d|%s|%s|%s|%s|%s\n", v->out ? "out" : "in", v->nameId, v->name,
                v->type, S(v->rangeId), S(v->range), S(v->def), S(v->formula), S(v->text));
    }
    for (i = 0; i < u->count; i++) {
        if (u->vars[i].matrix) fprintf(f, "MATRIX|%s|%s\n", u->vars[i].nameId, u->vars[i].matrix);
    }
    fclose(f);
    r = bytes(env, text);
    free(text);
    return r;
}

FN(jboolean, deSerialize, jbyteArray model) {
    char *text = cstr(env, model);
    jboolean ok = load(env, obj, UNIT(h), text);
    free(text);
    return ok;
}

FN(jboolean, open, jbyteArray fileName) {
    char *name = cstr(env, fileName), *text = NULL;
    FILE *f = fopen(name, "rb");
    jboolean ok = JNI_FALSE;
    long n;
    if (f && !fseek(f, 0, SEEK_END) && (n = ftell(f)) >= 0 && !fseek(f, 0, SEEK_SET)) {
        text = calloc(n + 1, 1);
        if (fread(text, 1, n, f) == (size_t)n) {
            ok = load(env, obj, UNIT(h), text);
        } else {
            free(text);
            text = NULL;
        }
    }
    if (!text) report(env, obj, MT_ERROR, UNIT(h)->name, "can't read model file '%s'", name);
    if (f) fclose(f);
    free(text);
    free(name);
    return ok;
}

FN(jboolean, deserializeMatrixUpdater, jbyteArray xml) { return readMatrices(env, obj, h, xml, 1); }

FN(jboolean, deserializeMatrixReader, jbyteArray xml) { return readMatrices(env, obj, h, xml, 0); }

FN(jbyteArray, getID) { return bytes(env, UNIT(h)->id); }

FN(jbyteArray, getInstanceName) { return bytes(env, UNIT(h)->name); }

FN(jint, getVariableCount) { return UNIT(h)->count; }

FN(jint, getVariableCountIn) { return UNIT(h)->countIn; }

FN(jint, getVariableCountOut) { return UNIT(h)->count - UNIT(h)->countIn; }

FN(jbyteArray, getInfo, jint mask, jboolean inBrackets) {
    char out[4 * TEXT_MAX] = "";
    size_t len;
    int b;
    for (b = 0; b < 32; b++) {
        const char *t = b == 0 ? ABOUT : b == 1 ? CODE_VERSION
                        : b == 10 ? __DATE__ " " __TIME__ : UNIT(h)->info[b];
        if (!t || !((uint32_t)mask >> b & 1)) continue;
        len = strlen(out);
        snprintf(out + len, sizeof out - len, inBrackets ? "%s[%s]" : "%s%s", len ? " " : "", t);
    }
    return bytes(env, *out ? out : NOT_AVAILABLE);
}

VAR_TEXT(getVarNameID, v->nameId)
VAR_TEXT(getVarName, v->name)
VAR_TEXT(getVarRangeIDs, v->rangeId)
VAR_TEXT(getVarRange, v->range)
VAR_TEXT(getVarTextualDefault, v->def)
VAR_TEXT(getValueAsString, valueText(v, 1, buf))
VAR_TEXT(getValueString, valueText(v, 0, buf))
VAR_TEXT(getMatrixProperties, v->type == DT_MATRIX ? v->matrix : NULL)

VAR_NUM(jdouble, getVarRangeMin, rangeLimit(v, 0))
VAR_NUM(jdouble, getVarRangeMax, rangeLimit(v, 1))
VAR_NUM(jdouble, getVarNumericalDefault, numericalDefault(v))
VAR_NUM(jint, getVarDataType, v->type)
VAR_NUM(jdouble, getValueDouble, v->num)
VAR_NUM(jlong, getValueTime, (jlong)v->num)
VAR_NUM(jint, getValueU32, (jint)(uint32_t)(int64_t)v->num)
VAR_NUM(jshort, getValueU16, (jshort)(uint16_t)(int64_t)v->num)
VAR_NUM(jbyte, getValueU8, (jbyte)(uint8_t)(int64_t)v->num)
VAR_NUM(jboolean, isDefault, v->text && v->def ? !strcmp(v->text, v->def) : v->text == v->def)

FN(jint, checkMatrixCompatibility, jbyteArray strTarget, jbyteArray strSource) {
    char *a = cstr(env, strTarget), *b = cstr(env, strSource);
    long sa[MAX_DIMS], sb[MAX_DIMS];
    int na = dims(a, sa), nb = dims(b, sb), r = MC_OK, i;
    if (na < 0 || nb < 0) {
        report(env, obj, MT_ERROR, UNIT(h)->name, "matrix properties '%s', '%s' can't be read", a, b);
        r = MC_FAILED;
    } else if (nb > 1 && na != nb) {
        r = MC_FAILED;
    } else if (na == 0 && nb > 0) {
        r = MC_OK_MODIFIED;
    }
    for (i = 0; r == MC_OK && nb > 1 && i < nb; i++) {
        if (sa[i] != sb[i]) r = MC_FAILED;
    }
    free(a);
    free(b);
    return r;
}

FN(void, setDefaultValues) {
    Unit *u = UNIT(h);
    double num;
    int i;
    for (i = 0; i < u->count; i++) {
        Var *v = &u->vars[i];
        if (v->def && parseValue(v->type, v->def, &num)) store(v, num, v->def); else clearValue(v);
    }
    compute(env, obj, u);
}

FN(jboolean, setValueByString, jint i, jbyteArray value) {
    char *s = cstr(env, value);
    jboolean ok = setText(env, obj, h, i, s);
    free(s);
    return ok;
}

FN(void, setValueString, jint i, jbyteArray value) {
    Java_com_brirodor_cucrt_CucRtJ_setValueByString(env, obj, h, i, value);
}

FN(void, setValueDouble, jint i, jdouble value) { setNumber(env, obj, h, i, value); }

FN(void, setValueTime, jint i, jlong value) { setNumber(env, obj, h, i, (double)value); }

FN(void, setValueU32, jint i, jint value) { setNumber(env, obj, h, i, (uint32_t)value); }

FN(void, setValueU16, jint i, jshort value) { setNumber(env, obj, h, i, (uint16_t)value); }

FN(void, setValueU8, jint i, jbyte value) { setNumber(env, obj, h, i, (uint8_t)value); }
