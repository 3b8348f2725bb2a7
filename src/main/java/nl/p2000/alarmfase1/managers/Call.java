package nl.p2000.alarmfase1.managers;

/**
 * An entry of CallsManager's per-service call lists. The lists are only rebuilt empty; the calls
 * themselves live in the message table.
 */
public class Call {
}
