/*
 * Describes what a capture node receives: its output formats, up to three camera-facing surfaces,
 * and the callback set that the camera feeds capture results to.
 */
package pipeline;

import android.util.Size;
import edges.Edge;
import imaging.FormatSurface;
import java.util.List;

/** Input of a capture node: the formats it produces and its camera-facing surfaces. */
public class InputEdge {
    public final List<Integer> formats;
    // Java fields: callers null-check them and also read them straight after a requireNonNull.
    public FormatSurface primarySurface;
    public FormatSurface secondarySurface;
    public FormatSurface extraSurface;
    // The readers' capture callbacks, which the camera hands each capture result to.
    public CallbackSet cameraCaptureCallback;

    /**
     * The surface and callback fields are not set here, so they stay null until something assigns
     * them.
     */
    public InputEdge(Size size, int inputFormat, List<Integer> formats, boolean effect, Edge requests, Edge errors) {
        this.formats = formats;
    }
}
