/* Part of the audio stand-in libraries: runs Debian's pactl (pulseaudio-utils) against the PulseAudio server. */
#include "pactl.h"
#include <fcntl.h>
#include <spawn.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

int pactl(char *out, size_t cap, const char *arg, ...) {
    const char *argv[8] = {"pactl", arg};
    va_list ap;
    va_start(ap, arg);
    for (int i = 2; i < 7 && (argv[i] = va_arg(ap, const char *)); i++);
    va_end(ap);
    int fd[2];
    if (pipe(fd)) return -1;
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_adddup2(&actions, fd[1], 1);
    posix_spawn_file_actions_addclose(&actions, fd[0]);
    posix_spawn_file_actions_addopen(&actions, 2, "/dev/null", O_WRONLY, 0);
    pid_t pid;
    int err = posix_spawnp(&pid, "pactl", &actions, NULL, (char *const *)argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(fd[1]);
    size_t len = 0;
    ssize_t n;
    char sink[256];
    while ((n = read(fd[0], out ? out + len : sink, out ? cap - 1 - len : sizeof(sink))) > 0)
        if (out) len += n;
    close(fd[0]);
    if (out) {
        while (len > 0 && out[len - 1] == '\n') len--;
        out[len] = 0;
    }
    int status;
    if (err || waitpid(pid, &status, 0) < 0) return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

float pactl_volume(const char *command, const char *device, float volume) {
    char percent[32];
    snprintf(percent, sizeof(percent), "%d%%", (int)(volume * 100 + 0.5f));
    return pactl(NULL, 0, command, device, percent, NULL) == 0 ? volume : -1;
}
