/*
 * Carries an order's outcome from ActionExecutor as a future's value: an ok flag plus an error
 * text, which is null on success.
 */
package com.normevik;

/** Resultado de ejecutar una orden. */
record ActionResult(boolean ok, String error) {
    static ActionResult success() {
        return new ActionResult(true, null);
    }

    /**
     * Every failure in ActionExecutor passes a readable reason here, for example "La orden ya
     * vencio" for an expired order.
     */
    static ActionResult failure(String error) {
        return new ActionResult(false, error);
    }
}
