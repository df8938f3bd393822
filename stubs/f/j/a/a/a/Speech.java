// Part of the Tencent speech recognition stand-in (the SDK is not served by any registry): hands the
// audio to this machine's pocketsphinx, after ffmpeg makes it 16 kHz mono, and returns the text.
package f.j.a.a.a;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class Speech {
    static String recognize(File audio) throws IOException, InterruptedException {
        File wav = File.createTempFile("speech", ".wav");
        try {
            run("ffmpeg", "-y", "-loglevel", "error", "-i", audio.getPath(), "-ar", "16000", "-ac", "1", wav.getPath());
            return run("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null").trim();
        } finally {
            wav.delete();
        }
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(command[0] + " failed");
        return out.replace('\n', ' ');
    }
}
