/* Stand-in for the Cyrerix tracking engine (libCyrerix), whose native code is not available here.
   It keeps what the plugin hands it and answers plainly from those inputs: every added marker set
   counts as detected in each frame large enough for its size, and no API key is accepted. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "Cyrerix.h"

#define FIELD_OF_VIEW 1.0471976f /* vertical, 60 degrees */

static int trackables, detected, recovery, arbiTracking;
static float aspect = 4.0f / 3.0f, arbiPose[7];
static char *apiKey, *packageName;

int cy_init(void)
{
    cy_deinit();
    return 1;
}

void cy_deinit(void)
{
    trackables = detected = recovery = arbiTracking = 0;
    aspect = 4.0f / 3.0f;
    memset(arbiPose, 0, sizeof arbiPose);
    free(apiKey);
    free(packageName);
    apiKey = packageName = NULL;
}

float cy_plugin_version(void) { return 1.0f; }

int cy_add_trackable_set(int length, int size)
{
    if (size <= 0 || size > length) return 0;
    trackables++;
    return 1;
}

int cy_trackables(void) { return trackables; }

void cy_process_frame(int length, int w, int h, int p)
{
    if (w <= 0 || h <= 0 || p < w || length < p * h) return;
    aspect = (float)w / h;
    detected = trackables;
}

int cy_detected(void) { return detected; }

int cy_marker_recovery(void) { return recovery; }

void cy_set_marker_recovery(int recover) { recovery = recover; }

/* Kept, but no key unlocks anything here. */
void cy_set_api_key(const char *key, const char *package)
{
    free(apiKey);
    free(packageName);
    apiKey = strdup(key);
    packageName = strdup(package);
}

/* Column-major perspective projection for the last frame's aspect ratio. */
void cy_projection(float near, float far, float *matrix)
{
    float f = 1.0f / tanf(FIELD_OF_VIEW / 2);
    memset(matrix, 0, 16 * sizeof *matrix);
    matrix[0] = f / aspect;
    matrix[5] = f;
    matrix[10] = (far + near) / (near - far);
    matrix[11] = -1.0f;
    matrix[14] = 2.0f * far * near / (near - far);
}

/* The stand-in knows no setting ids, so it answers none. */
int cy_get(const char *id, float *result, int length) { return 0; }

/* Position x, y, z and orientation x, y, z, w where arbitrary tracking starts. */
void cy_arbi_start(const float *pose)
{
    memcpy(arbiPose, pose, sizeof arbiPose);
    arbiTracking = 1;
}

int cy_arbi_tracking(void) { return arbiTracking; }

/* [0..2] the tracked position, [3..6] the device orientation, [7..9] the floor below the device. */
void cy_arbi(const float *orientation, float height, float *outputs)
{
    memcpy(outputs, arbiPose, 3 * sizeof *outputs);
    memcpy(outputs + 3, orientation, 4 * sizeof *outputs);
    outputs[7] = 0.0f;
    outputs[8] = -height;
    outputs[9] = 0.0f;
}
