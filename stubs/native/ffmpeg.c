/* Stand-in for the app's libffmpeg.so, which this project does not have. FFMpegWrapper only
 * loads it as the dependency of libffmpegWrapper.so; here the real work is handed to Debian's
 * FFmpeg shared libraries (linked by libffmpegWrapper.so), so this library is empty on purpose:
 * it exists so that System.loadLibrary("ffmpeg") succeeds. */
int renriza_ffmpeg_standin = 1;
