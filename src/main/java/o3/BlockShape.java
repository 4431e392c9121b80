/*
 * Four outline choices read by AppointmentView.onDraw; SQUARE_LR_CUT cuts both sides.
 */
package o3;

/**
 * Outline of an appointment block on the schedule grid: a cut side marks that the appointment
 * goes on before (left) or after (right) the shown time window.
 */
public enum BlockShape {
    SQUARE,
    SQUARE_LEFT_CUT,
    SQUARE_RIGHT_CUT,
    SQUARE_LR_CUT
}
