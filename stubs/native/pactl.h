/* Part of the audio stand-in libraries: runs Debian's pactl (pulseaudio-utils) against the PulseAudio server. */
#include <stddef.h>

/* Runs pactl with the NULL-ended args; its output (trailing newline cut) goes to out when out is not NULL. Returns its exit status, -1 if it could not run. */
int pactl(char *out, size_t cap, const char *arg, ...);

/* pactl set-source-volume / set-sink-volume on the default device to volume (1.0 = 100%); returns volume, or -1 on failure. */
float pactl_volume(const char *command, const char *device, float volume);
