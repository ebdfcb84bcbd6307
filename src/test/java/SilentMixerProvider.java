/*
 * Offers Java Sound one mixer built as a dynamic proxy; it reports support for SourceDataLine only
 * and builds a fresh proxy line for each getLine call. Each line keeps its own format, buffer
 * size, frame count and open and running flags inside its handler, and a write sleeps for as long
 * as its bytes would take to play, so a writer pacing itself on writes runs at real speed. Any
 * call that neither handler names goes to common.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * For the tests alone: a mixer whose SourceDataLine takes the bytes and waits as long as they would
 * take to play, so that on a machine with no sound device the emulator's MIDI players are made and
 * run as on a phone.
 */
public class SilentMixerProvider extends MixerProvider {
    /**
     * The empty body is needed because the Mixer.Info constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "a line that plays nothing", "1") {
    };
    static final Mixer MIXER = (Mixer) proxy(Mixer.class, new InvocationHandler() {
        public Object invoke(Object self, Method m, Object[] a) {
            String n = m.getName();
            if (n.equals("getMixerInfo"))
                return INFO;
            if (n.equals("isLineSupported"))
                return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
            if (n.equals("getLine"))
                return line((Line.Info) a[0]);
            // a == null matches only the no-argument getSourceLineInfo; the overload taking a
            // Line.Info falls through to common and gets null.
            if (n.equals("getSourceLineInfo") && a == null)
                return new Line.Info[] {new Line.Info(SourceDataLine.class)};
            // -1 is AudioSystem.NOT_SPECIFIED, which reports no limit on lines.
            if (n.equals("getMaxLines"))
                return -1;
            return common(self, m, a, null);
        }
    });

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // The check is by identity, so only the INFO instance itself is accepted.
        if (info != INFO)
            throw new IllegalArgumentException();
        return MIXER;
    }

    static Object proxy(Class<?> type, InvocationHandler h) {
        return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[] {type}, h);
    }

    /** What a mixer and its lines answer alike; other calls give zero, false or nothing. */
    static Object common(Object self, Method m, Object[] a, Line.Info info) {
        String n = m.getName();
        // Identity equals and identityHashCode stay consistent with each other for every proxy.
        if (n.equals("equals"))
            return self == a[0];
        if (n.equals("hashCode"))
            return System.identityHashCode(self);
        if (n.equals("toString"))
            return "Silent " + (info == null ? "mixer" : "line");
        if (n.equals("getLineInfo"))
            return info == null ? new Line.Info(Mixer.class) : info;
        if (n.equals("getControls"))
            return new Control[0];
        // Matches the Line contract for an unsupported control, in line with the empty getControls
        // array.
        if (n.equals("getControl"))
            throw new IllegalArgumentException("no controls");
        // Remaining methods answer by return type: boxed false or zero for boolean, int, long and
        // float, and null for objects and void.
        Class<?> r = m.getReturnType();
        if (r == boolean.class)
            return Boolean.FALSE;
        if (r == int.class)
            return 0;
        if (r == long.class)
            return 0L;
        if (r == float.class)
            return 0f;
        return null;
    }

    static Line line(final Line.Info info) {
        return (Line) proxy(SourceDataLine.class, new InvocationHandler() {
            AudioFormat format;
            int bufferSize;
            long frames;
            boolean open, running;

            public Object invoke(Object self, Method m, Object[] a) throws InterruptedException {
                String n = m.getName();
                if (n.equals("open") && a != null) {
                    format = (AudioFormat) a[0];
                    // Without a size argument the buffer holds half a second: frameRate *
                    // frameSize / 2, for example 44100 Hz with 4-byte frames gives 88200 bytes.
                    bufferSize = a.length > 1 ? (Integer) a[1] : (int) format.getFrameRate() * format.getFrameSize() / 2;
                    open = true;
                } else if (n.equals("close"))
                    open = running = false;
                else if (n.equals("start") || n.equals("stop"))
                    running = n.equals("start");
                else if (n.equals("write")) {
                    // For write(byte[], off, len), a[2] is len; only whole frames count, so 17640
                    // bytes of 4-byte frames at 44100 Hz are 4410 frames, 100,000,000 ns, and
                    // Thread.sleep(100, 0).
                    int len = (Integer) a[2], count = len / format.getFrameSize();
                    frames += count;
                    long nanos = (long) (count * 1e9 / format.getFrameRate());
                    Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
                    // Every byte is reported as taken.
                    return len;
                } else if (n.equals("isOpen"))
                    return open;
                else if (n.equals("isRunning") || n.equals("isActive"))
                    return running;
                else if (n.equals("getFormat"))
                    return format;
                else if (n.equals("getBufferSize") || n.equals("available"))
                    return bufferSize;
                else if (n.equals("getFramePosition"))
                    return (int) frames;
                else if (n.equals("getLongFramePosition"))
                    return frames;
                else if (n.equals("getMicrosecondPosition"))
                    return (long) (frames * 1e6 / format.getFrameRate());
                return common(self, m, a, info);
            }
        });
    }
}
