/*
 * Checks the native codec wrappers against output from ffmpeg and ffprobe: H.264 decoding to I420
 * and ARGB, G.711 mu-law and Speex wideband decoding to 16-bit PCM, and the MP4 writer. Test input
 * is generated by ffmpeg in a temporary folder at run time, and run() fails the test when any tool
 * exits non-zero. Most inputs are copied into larger arrays at a non-zero offset before decoding,
 * so the wrappers' offset arguments are exercised along with their lengths.
 */
package com.renriza.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The native codecs through the wrappers' own methods, as VideoConnectionManager and
 * AudioConnectionManager use them. Needs the stand-in libraries (stubs/native/build.sh) on
 * java.library.path, and Debian's ffmpeg and ffprobe, which make the test data at run time.
 * Robolectric only hosts the classes: FFMpegWrapper.closeWriter logs through android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
	/**
	 * One I420 frame is W × H × 3 / 2 = 115200 bytes, and one ARGB frame is W × H = 76800 ints.
	 */
	private static final int W = 320, H = 240;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void libraries() {
		// Checked before every test, so a missing library fails with the build instruction rather
		// than a link error.
		assertTrue("libffmpegWrapper missing: bash stubs/native/build.sh DIR, then -Djava.library.path=DIR",
			FFMpegWrapper.ckNativeLib());
		assertTrue("libspeexWrapper missing", SpeexWrapper.ckNativeLib());
	}

	/** Runs a tool, fails on a non-zero exit, and returns what it printed. */
	private static byte[] run(String... cmd) throws Exception {
		// Error output goes to the test's console. Standard output is read fully before waitFor,
		// so a large output cannot fill the pipe and block the tool.
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		byte[] out = p.getInputStream().readAllBytes();
		assertEquals(String.join(" ", cmd), 0, p.waitFor());
		return out;
	}

	private File file(String name) {
		return new File(tmp.getRoot(), name);
	}

	/** One second of testsrc as Baseline Annex-B H.264, cut into access units as a camera sends them. */
	private List<byte[]> h264Frames() throws Exception {
		File f = file("t.h264");
		// One second at 10 frames a second gives the 10 frames the decoding test expects. The
		// bitstream filter writes start codes in place of length prefixes.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + W + "x" + H + ":rate=10", "-t", "1",
			"-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-bsf:v", "h264_mp4toannexb",
			"-f", "h264", f.getPath());
		byte[] d = Files.readAllBytes(f.toPath());
		List<byte[]> frames = new ArrayList<byte[]>();
		int start = 0;
		boolean slice = false;
		// Scans for 00 00 01 start codes. Stopping at i + 4 < length keeps d[i + 4], the first
		// slice-header byte, in range.
		for (int i = 0; i + 4 < d.length; i++) {
			if (d[i] != 0 || d[i + 1] != 0 || d[i + 2] != 1)
				continue;
			// A four-byte start code 00 00 00 01 begins one byte earlier. The NAL type is the low
			// five bits of the header byte after the start code.
			int nal = i > 0 && d[i - 1] == 0 ? i - 1 : i, type = d[i + 3] & 0x1f;
			// Type 1 is a non-IDR slice and 5 an IDR slice.
			boolean isSlice = type == 1 || type == 5;
			// a new access unit: SEI/SPS/PPS/AUD, or a slice with first_mb_in_slice 0, after a slice
			if (slice && ((type >= 6 && type <= 9) || (isSlice && (d[i + 4] & 0x80) != 0))) {
				// The unit ends where this NAL's start code begins, so every unit keeps its
				// leading start code.
				frames.add(Arrays.copyOfRange(d, start, nal));
				start = nal;
				slice = false;
			}
			slice |= isSlice;
			// Skips the rest of the start code; the loop's own increment moves past the third
			// byte.
			i += 2;
		}
		// The last access unit runs to the end of the file.
		frames.add(Arrays.copyOfRange(d, start, d.length));
		return frames;
	}

	private static void assertColour(String what, int argb, int r, int g, int b) {
		// Each channel may differ by up to 39, and alpha must be fully opaque.
		int tol = 40;
		assertTrue(what + ": " + Integer.toHexString(argb), (argb >>> 24) == 0xff
			&& Math.abs(((argb >> 16) & 0xff) - r) < tol && Math.abs(((argb >> 8) & 0xff) - g) < tol
			&& Math.abs((argb & 0xff) - b) < tol);
	}

	/** testsrc's bars at y=60: magenta, blue, yellow, green. */
	private static void assertBars(String what, int[] pix) {
		// Pixels are row-major, so index 60 × W + x is row 60, column x.
		assertColour(what + " magenta", pix[60 * W + 100], 255, 0, 255);
		assertColour(what + " blue", pix[60 * W + 140], 0, 0, 255);
		assertColour(what + " yellow", pix[60 * W + 180], 255, 255, 0);
		assertColour(what + " green", pix[60 * W + 220], 0, 255, 0);
	}

	@Test
	public void h264FramesDecodeToI420AndArgb() throws Exception {
		List<byte[]> frames = h264Frames();
		assertEquals(10, frames.size());
		// Byte 4 follows a four-byte start code, and 0x67 & 0x1f = 7, the SPS type.
		assertEquals("a key frame starts with its SPS", 0x67, frames.get(0)[4]);
		// The reference is ffmpeg's first frame as raw yuv420p on standard output.
		byte[] ref = run("ffmpeg", "-v", "error", "-i", file("t.h264").getPath(), "-frames:v", "1",
			"-f", "rawvideo", "-pix_fmt", "yuv420p", "-");

		FFMpegWrapper yuvDec = new FFMpegWrapper(W, H);
		byte[] yuv = new byte[W * H * 3 / 2], first = null;
		for (byte[] f : frames) {
			// Seven bytes of padding in front, passed as the offset.
			byte[] packet = new byte[f.length + 7];	// the frame at an offset, as in a network buffer
			System.arraycopy(f, 0, packet, 7, f.length);
			// Each call returns the bytes written, one full I420 frame, and overwrites yuv.
			assertEquals(W * H * 3 / 2, yuvDec.decodeH264OutYUV(packet, 7, f.length, yuv));
			if (first == null)
				first = yuv.clone();
		}
		// Requires a bit-exact match with ffmpeg for the first frame.
		assertArrayEquals("first frame as ffmpeg decodes it", ref, first);
		int[] argb = new int[W * H];
		// Returns the number of pixels converted.
		assertEquals(W * H, yuvDec.Yuv420PToBGRA(first, first.length, argb));
		assertBars("I420 to ARGB", argb);
		yuvDec.destroyCodec();

		FFMpegWrapper argbDec = new FFMpegWrapper(W, H);
		int[] pix = new int[W * H];
		// A fresh decoder given only frame 0, which carries SPS, PPS and a key slice, must produce
		// a picture on its own.
		assertEquals(W * H, argbDec.decodeH264(frames.get(0), 0, frames.get(0).length, pix));
		assertBars("H.264 to ARGB", pix);
		argbDec.destroyCodec();
	}

	@Test
	public void muLawDecodesToPcm() throws Exception {
		// The first 256 codes cover every mu-law value and the rest stay zero. 4096 codes decode
		// to 8192 bytes of 16-bit PCM.
		byte[] codes = new byte[4096];
		for (int i = 0; i < 256; i++)
			codes[i] = (byte) i;
		byte[] pcm = new byte[8192];
		new G711Wrapper().decode(codes, 0, 4096, pcm);
		// Code 0x00 gives -32124, 0x80 gives +32124, and 0x7f and 0xff both give 0.
		assertEquals(-32124, sample(pcm, 0x00));
		assertEquals(32124, sample(pcm, 0x80));
		assertEquals(0, sample(pcm, 0x7f));
		assertEquals(0, sample(pcm, 0xff));

		// a tone through ffmpeg's mu-law encoder comes back near the original and as ffmpeg decodes it
		byte[] tone = new byte[8192];
		for (int i = 0; i < 4096; i++)
			put(tone, i, (int) (20000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
		Files.write(file("tone.raw").toPath(), tone);
		run("ffmpeg", "-v", "error", "-f", "s16le", "-ar", "8000", "-ac", "1", "-i", file("tone.raw").getPath(),
			"-f", "mulaw", file("tone.ul").getPath());
		byte[] ulaw = Files.readAllBytes(file("tone.ul").toPath());
		byte[] ref = run("ffmpeg", "-v", "error", "-f", "mulaw", "-ar", "8000", "-ac", "1", "-i",
			file("tone.ul").getPath(), "-f", "s16le", "-");
		// Three bytes of padding, passed as the offset.
		byte[] buf = new byte[ulaw.length + 3];
		System.arraycopy(ulaw, 0, buf, 3, ulaw.length);
		new G711Wrapper().decode(buf, 3, 4096, pcm);
		// Requires bit-exact agreement with ffmpeg's mu-law decoder.
		assertArrayEquals(ref, pcm);
		for (int i = 0; i < 4096; i++)
			assertTrue("sample " + i, Math.abs(sample(pcm, i) - sample(tone, i)) <= 4 + Math.abs(sample(tone, i)) / 16);
	}

	private static int sample(byte[] pcm, int i) {
		// Little-endian. The high byte's sign carries through the shift, and the short cast keeps
		// 16 bits.
		return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
	}

	private static void put(byte[] pcm, int i, int s) {
		// Writes the low byte, then the high byte; the cast keeps 8 bits of each.
		pcm[2 * i] = (byte) s;
		pcm[2 * i + 1] = (byte) (s >> 8);
	}

	@Test
	public void speexWidebandDecodesTo640BytesAFrame() throws Exception {
		File spx = file("tone.spx");
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=16000", "-t", "1",
			"-c:a", "libspeex", "-f", "ogg", spx.getPath());
		List<byte[]> packets = oggPackets(Files.readAllBytes(spx.toPath()));
		// The first two packets are the Speex header and the comments, not audio.
		packets = packets.subList(2, packets.size());	// the Speex header and the comments
		// At 20 ms a frame, one second gives about 50 packets; at least 45 are required.
		assertTrue(packets.size() >= 45);

		SpeexWrapper dec = new SpeexWrapper();
		// 640 bytes are 320 samples, 20 ms at 16 kHz.
		byte[] out = new byte[640];
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] p : packets) {
			byte[] buf = new byte[p.length + 5];
			System.arraycopy(p, 0, buf, 5, p.length);
			// Each packet must yield exactly one 640-byte frame.
			assertEquals(1, dec.putSpeex(buf, 5, p.length));
			assertEquals(640, dec.getRaw(out));
			all.write(out);
		}
		dec.destroyDecoder();
		// a 440 Hz tone comes out: about 880 zero crossings a second, and loud
		byte[] pcm = all.toByteArray();
		int n = pcm.length / 2, crossings = 0;
		double energy = 0;
		// Skips the first 1600 samples, 0.1 s, of decoder start-up.
		for (int i = 1600; i < n; i++) {
			crossings += (sample(pcm, i) >= 0) != (sample(pcm, i - 1) >= 0) ? 1 : 0;
			energy += (double) sample(pcm, i) * sample(pcm, i);
		}
		double seconds = (n - 1600) / 16000.0, rms = Math.sqrt(energy / (n - 1600));
		// 440 Hz crosses zero 880 times a second, with 40 either way allowed.
		assertEquals(880, crossings / seconds, 40);
		assertTrue("rms " + rms, rms > 2000);
	}

	/** The packets of an Ogg stream, in order (one logical stream). */
	private static List<byte[]> oggPackets(byte[] d) {
		List<byte[]> packets = new ArrayList<byte[]>();
		ByteArrayOutputStream cur = new ByteArrayOutputStream();
		// An Ogg page header is 27 bytes, and byte 26 holds the number of segment lengths that
		// follow.
		for (int p = 0; p + 27 <= d.length; ) {
			assertEquals("OggS", new String(d, p, 4, StandardCharsets.US_ASCII));
			int segs = d[p + 26] & 0xff, body = p + 27 + segs;
			for (int s = 0; s < segs; s++) {
				int len = d[p + 27 + s] & 0xff;
				cur.write(d, body, len);
				body += len;
				// A segment of 255 bytes continues the packet, even onto the next page, so cur is
				// kept across pages. A shorter segment ends it.
				if (len < 255) {
					packets.add(cur.toByteArray());
					cur.reset();
				}
			}
			p = body;
		}
		return packets;
	}

	@Test
	public void writerMakesMp4WithVideoAndAudio() throws Exception {
		List<byte[]> frames = h264Frames();
		FFMpegWrapper dec = new FFMpegWrapper(W, H);
		List<byte[]> yuvFrames = new ArrayList<byte[]>();
		List<int[]> argbFrames = new ArrayList<int[]>();
		for (byte[] f : frames) {
			byte[] yuv = new byte[W * H * 3 / 2];
			int[] argb = new int[W * H];
			assertEquals(yuv.length, dec.decodeH264OutYUV(f, 0, f.length, yuv));
			assertEquals(argb.length, dec.Yuv420PToBGRA(yuv, yuv.length, argb));
			yuvFrames.add(yuv);
			argbFrames.add(argb);
		}
		dec.destroyCodec();

		// H.264 streams record the decoded I420 at 16 kHz, the others ARGB at 8 kHz (IP cameras)
		for (boolean yuv : new boolean[] {true, false}) {
			int rate = yuv ? 16000 : 8000;
			File mp4 = file(yuv ? "yuv.mp4" : "argb.mp4");
			FFMpegWrapper writer = new FFMpegWrapper(W, H);
			assertEquals(1, writer.initWriter(W, H, mp4.getPath(), rate, 1,
				yuv ? FFMpegWrapper.FFWRITTER_INPUT_PIX_FMT_YUV420P : FFMpegWrapper.FFWRITTER_INPUT_PIX_FMT_BGRA));
			// rate / 50 samples are 20 ms: 320 samples, 640 bytes, at 16 kHz, and 160 samples, 320
			// bytes, at 8 kHz.
			byte[] pcm = new byte[rate / 50 * 2];	// 20 ms chunks, as the audio thread hands them
			for (int ms = 0, i = 0; ms < 2000; ms += 20) {
				// Every 200 ms over 2 s adds the 10 decoded frames in order; i ends at 10.
				if (ms % 200 == 0) {	// 5 frames a second, 10 frames
					if (yuv)
						assertEquals(0, writer.addVideoWriter(yuvFrames.get(i), 0, W * H * 3 / 2, ms));
					else
						assertEquals(0, writer.addVideoWriter(argbFrames.get(i), 0, W * H, ms));
					i++;
				}
				for (int s = 0; s < pcm.length / 2; s++)
					put(pcm, s, (int) (10000 * Math.sin(2 * Math.PI * 440 * (ms * rate / 1000 + s) / rate)));
				assertEquals(0, writer.addAudioWriter(pcm, 0, pcm.length, ms));
			}
			assertEquals(0, writer.closeWriter());

			String[] streams = new String(run("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_type,codec_name,width,height,sample_rate,duration", "-of", "csv=p=0", mp4.getPath()),
				StandardCharsets.US_ASCII).trim().split("\n");
			assertEquals(Arrays.toString(streams), 2, streams.length);
			// Sorting puts the audio line first, so streams[0] is audio and streams[1] is video.
			Arrays.sort(streams);	// "aac,audio,..." before "mpeg4,video,..."
			String[] a = streams[0].split(","), v = streams[1].split(",");
			assertEquals("aac,audio," + rate, a[0] + "," + a[1] + "," + a[2]);
			assertEquals("mpeg4,video," + W + "," + H, v[0] + "," + v[1] + "," + v[2] + "," + v[3]);
			// Both streams must last about 2 s: audio within 0.1 s, video within 0.25 s.
			assertEquals(2.0, Double.parseDouble(a[3]), 0.1);
			assertEquals(2.0, Double.parseDouble(v[4]), 0.25);
		}
	}

	/** A writer closed and opened again records as many frames the second time as the first. */
	@Test
	public void writerRecordsAgainAfterClosing() throws Exception {
		FFMpegWrapper writer = new FFMpegWrapper(W, H);
		int[] argb = new int[W * H];
		List<String> frames = new ArrayList<String>();
		for (String name : new String[] {"first.mp4", "second.mp4"}) {
			File mp4 = file(name);
			// The audio rate is 0, and no audio is added in this test.
			assertEquals(1, writer.initWriter(W, H, mp4.getPath(), 0, 1, FFMpegWrapper.FFWRITTER_INPUT_PIX_FMT_BGRA));
			// Five frames, at 0, 200, 400, 600 and 800 ms.
			for (int ms = 0; ms < 1000; ms += 200)
				assertEquals(0, writer.addVideoWriter(argb, 0, argb.length, ms));
			assertEquals(0, writer.closeWriter());
			frames.add(new String(run("ffprobe", "-v", "error", "-count_frames", "-show_entries",
				"stream=nb_read_frames", "-of", "csv=p=0", mp4.getPath()), StandardCharsets.US_ASCII).trim());
		}
		// The first file needs at least four frames, and the second must match its count.
		assertTrue(frames.toString(), Integer.parseInt(frames.get(0)) >= 4 && frames.get(0).equals(frames.get(1)));
	}
}
