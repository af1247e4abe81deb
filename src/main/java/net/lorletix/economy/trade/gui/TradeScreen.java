package net.lorletix.economy.trade.gui;

/**
 * Life cycle state of a trade menu — tells a legitimate inventory close from an abandoned trade.
 *
 * <p>Several parts of the menu leave the screen voluntarily, e.g. when an amount is asked through chat or another
 * menu is opened. Such a close must not end the trade, and neither must a close once the trade has detached the
 * screen.
 *
 * <p>A close ends the trade exactly when the screen is {@code SHOWING} and the session is not closed anyway.
 * {@code LENT} and {@code DETACHED} do not end it.
 */
public final class TradeScreen {

    public enum State {
        /** The trade screen stands in front of the player. */
        SHOWING,
        /** A legitimate exit follows (input is being asked or another menu opens) — a close belongs to it. */
        LENT,
        /** The screen has been given up — a close can no longer end the trade. */
        DETACHED
    }

    /**
     * Volatile because the state is read in scheduler tasks as well as in click and close
     * handlers.
     */
    private volatile State state = State.SHOWING;

    /** The screen is in front of the player (again) — from now on a close is abandonment. */
    public void showing() {
        // Only LENT becomes SHOWING; SHOWING stays unchanged and DETACHED is never left.
        if (state != State.DETACHED) {
            state = State.LENT == state ? State.SHOWING : state;
        }
    }

    /** A legitimate exit starts — lasts until the menu calls {@link #showing()} again. */
    public void lend() {
        // Lending a detached screen changes nothing.
        if (state != State.DETACHED) {
            state = State.LENT;
        }
    }

    /** The trade has given up the screen — no close ends it any more. */
    public void detach() {
        // Final state: no method moves the screen out of DETACHED.
        state = State.DETACHED;
    }

    public State state() {
        return state;
    }

    public boolean detached() {
        return state == State.DETACHED;
    }

    /** Close event: does it end the trade? — only while showing and the session is still open. */
    public boolean closeEndsTrade(boolean sessionClosed) {
        // LENT and DETACHED never end the trade, and neither does anything once the session is
        // closed.
        return !sessionClosed && state == State.SHOWING;
    }
}
