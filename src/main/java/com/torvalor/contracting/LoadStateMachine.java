/*
 * Holds the current screen phase and lets each event call move it only from specific starting
 * phases. Every change goes through set, which drops same-phase updates, assigns the field and
 * then calls the listener synchronously, so the listener runs on the caller's thread and phase()
 * already returns the new value inside it.
 */
package com.torvalor.contracting;

/**
 * Pure state machine for the page-loading lifecycle. The Activity reports
 * events; this class owns the transitions, and reports only REAL changes to
 * its listener.
 *
 * Transition rules:
 *  - Initial state is LOADING (app opens with the loading indicator).
 *  - pageFinished during LOADING shows CONTENT.
 *  - maintenance detected during LOADING or CONTENT shows MAINTENANCE
 *    immediately, even if CONTENT was already shown.
 *  - mainFrameFailed always shows ERROR.
 *  - A tick that changes nothing does not notify.
 */
public final class LoadStateMachine {

    public enum Phase { LOADING, CONTENT, MAINTENANCE, ERROR }

    public interface Listener {
        void onPhaseChanged(Phase newPhase);
    }

    private Phase phase = Phase.LOADING;
    private final Listener listener;

    public LoadStateMachine(Listener listener) {
        this.listener = listener;
    }

    public Phase phase() { return phase; }

    private void set(Phase next) {
        // Because of this early return, start() while already LOADING reports nothing, so a caller
        // that needs the LOADING view built must apply it itself.
        if (phase == next) return;
        phase = next;
        if (listener != null) listener.onPhaseChanged(phase);
    }

    /** App/phase started a fresh load from scratch. */
    public void start() {
        set(Phase.LOADING);
    }

    /** Maintenance content observed by the site probe. */
    public void maintenanceDetected() {
        if (phase == Phase.LOADING || phase == Phase.CONTENT) {
            set(Phase.MAINTENANCE);
        }
        // ERROR takes priority over maintenance detection.
    }

    /** Main frame rendered successfully. */
    public void pageFinished() {
        // Only LOADING advances. A finish during MAINTENANCE or ERROR, or a second finish during
        // CONTENT, leaves the phase unchanged.
        if (phase == Phase.LOADING) set(Phase.CONTENT);
    }

    /** Main frame failed to load, or the renderer died. */
    public void mainFrameFailed() {
        set(Phase.ERROR);
    }

    /** Hard timeout watchdog while still stuck loading. */
    public void timeout() {
        if (phase == Phase.LOADING) set(Phase.ERROR);
    }

    /**
     * Offline hint: only moves LOADING to ERROR. During CONTENT / MAINTENANCE /
     * ERROR the phase is left alone, so maintenance is never demoted to a
     * generic "connection error".
     */
    public void offlineDetected() {
        if (phase == Phase.LOADING) set(Phase.ERROR);
    }
}
