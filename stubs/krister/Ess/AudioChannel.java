/*
 * Stand-in for the Ess sound library's AudioChannel (no registry serves it), written from its
 * calls in asteroids.java. Plays one WAV sample through javax.sound.sampled, on a
 * SourceDataLine of its own for each play.
 */
package krister.Ess;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioChannel {
  /** 1 while idle, 2 while playing. */
  public volatile int state = 1;
  /** Passes that follow the current one; -1 for endless. */
  public volatile int loop = 0;
  public boolean smoothPan;

  private final AudioFormat format;
  private final byte[] sample;
  private float rate;
  /** The play in progress; a play whose token is no longer current ends. */
  private volatile Object current;

  public AudioChannel(String file) {
    try (InputStream in = Ess.sketch.createInput(file)) {
      AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
      format = audio.getFormat();
      sample = audio.readAllBytes();
    } catch (Exception e) {
      throw new RuntimeException("Cannot load " + file, e);
    }
    rate = format.getSampleRate();
  }

  public void sampleRate(float rate, boolean unused) {
    this.rate = rate;
  }

  public void loop(int n) {
    loop = n;
  }

  public synchronized void play() {
    Object token = new Object();
    current = token;
    loop = 0;
    state = 2;
    float playRate = rate;
    Thread player = new Thread(() -> run(token, playRate), "AudioChannel");
    player.setDaemon(true);
    player.start();
  }

  public synchronized void stop() {
    current = null;
    state = 1;
  }

  private void run(Object token, float playRate) {
    AudioFormat playFormat = new AudioFormat(format.getEncoding(), playRate, format.getSampleSizeInBits(),
        format.getChannels(), format.getFrameSize(), playRate, format.isBigEndian());
    // Written a twentieth of a second at a time, so that stop() ends the play at once.
    int chunk = format.getFrameSize() * Math.max(1, (int)(playRate / 20));
    long written = 0;
    long begin = System.nanoTime();
    try (SourceDataLine line = AudioSystem.getSourceDataLine(playFormat)) {
      line.open(playFormat);
      line.start();
      do {
        for (int i = 0; i < sample.length && current == token; i += chunk)
          line.write(sample, i, Math.min(chunk, sample.length - i));
        written += sample.length / format.getFrameSize();
        // Waits until the pass has lasted its time.
        long end = begin + (long)(written * 1e9 / playRate);
        while (current == token && System.nanoTime() < end)
          Thread.sleep(5);
      } while (current == token && nextPass());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      synchronized (this) {
        if (current == token) {
          current = null;
          state = 1;
        }
      }
    }
  }

  private synchronized boolean nextPass() {
    if (loop == 0)
      return false;
    if (loop > 0)
      loop--;
    return true;
  }
}
