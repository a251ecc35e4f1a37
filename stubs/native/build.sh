#!/usr/bin/env bash
# Builds the stand-in JNI libraries (libffmpeg.so, libffmpegWrapper.so, libg711Wrapper.so,
# libspeexWrapper.so) into the folder given, e.g.
#   bash stubs/native/build.sh target/native
# and then java -Djava.library.path=target/native ...
# Needs gcc, pkg-config, a JDK (JAVA_HOME, or the one javac belongs to) and Debian's
# libavcodec-dev libavformat-dev libswscale-dev libavutil-dev libspeex-dev.
set -euo pipefail
out=${1:?usage: build.sh OUTPUT_DIR}
src=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
[ -f "$jdk/include/jni.h" ] || { echo "build.sh: no jni.h under $jdk/include (set JAVA_HOME)" >&2; exit 1; }
mkdir -p "$out"
cc=${CC:-gcc}
flags=(-shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux")
"$cc" "${flags[@]}" -o "$out/libffmpeg.so" "$src/ffmpeg.c"
"$cc" "${flags[@]}" $(pkg-config --cflags libavcodec libavformat libswscale libavutil) \
  -o "$out/libffmpegWrapper.so" "$src/ffmpegWrapper.c" $(pkg-config --libs libavcodec libavformat libswscale libavutil)
"$cc" "${flags[@]}" -o "$out/libg711Wrapper.so" "$src/g711Wrapper.c"
"$cc" "${flags[@]}" $(pkg-config --cflags speex) \
  -o "$out/libspeexWrapper.so" "$src/speexWrapper.c" $(pkg-config --libs speex)
