/*
 * Callbacks for trace views: receive a shape to edit, or hear that the trace changed.
 */
package com.alvovan.lib.newdrawing.creator;

import com.alvovan.lib.repository.model.mutable.MutableShapeState;

public interface TraceViewListener {
    void editShape(MutableShapeState shape);
    void traceChanged();
}
