/* The engine stand-in's functions (Cyrerix.c), called by the plugin stand-in (CyrerixPlugin.c). */
int cy_init(void);
void cy_deinit(void);
float cy_plugin_version(void);
int cy_add_trackable_set(int length, int size);
int cy_trackables(void);
void cy_process_frame(int length, int w, int h, int p);
int cy_detected(void);
int cy_marker_recovery(void);
void cy_set_marker_recovery(int recover);
void cy_set_api_key(const char *key, const char *package);
void cy_projection(float near, float far, float *matrix);
int cy_get(const char *id, float *result, int length);
void cy_arbi_start(const float *pose);
int cy_arbi_tracking(void);
void cy_arbi(const float *orientation, float height, float *outputs);
