/*
 * Stand-in for the PDF library's progressive task (parse, render): the stand-in does the work in
 * the first step, so continueProgress returns e_Finished (or e_Error) and never e_ToBeContinued.
 */
package com.zaltero.sdk.common;

public class Progressive {
    public static final int e_Error = 0;
    public static final int e_ToBeContinued = 1;
    public static final int e_Finished = 2;

    /** One step of the task; it throws to report an error. */
    public interface Step {
        void run() throws PDFException;
    }

    private Step step;
    private int state = e_ToBeContinued;

    public Progressive(Step step) {
        this.step = step;
    }

    public int continueProgress() throws PDFException {
        if (step == null) throw new PDFException(PDFError.HANDLER_ERROR);
        if (state == e_ToBeContinued) {
            try {
                step.run();
                state = e_Finished;
            } catch (PDFException e) {
                state = e_Error;
                throw e;
            }
        }
        return state;
    }

    public void release() {
        step = null;
    }
}
