package com.normevik;

/** Una orden que no cumple las reglas y por tanto no se ejecuta. */
final class ActionRejectedException extends RuntimeException {

    /**
     * Unchecked; its message is logged and sent back as the failure text.
     */
    ActionRejectedException(String message) {
        super(message);
    }
}
