package app.enhance.api;

import java.util.List;

/**
 * What one ImageEnhancer.process call gives: a frame per input, the errors met, and when it started
 * and how long it took, in milliseconds.
 */
public final class EnhancementResult {

    public final List<EnhancedFrame> frames;
    public final String[] errors;
    public final long startTime;
    public final long elapsed;

    public EnhancementResult(List<EnhancedFrame> frames, String[] errors, long startTime, long elapsed) {
        this.frames = frames;
        this.errors = errors;
        this.startTime = startTime;
        this.elapsed = elapsed;
    }
}
