package bluetooth.transport;

/**
 * Marker for the transport-side helpers (AuthUtils).
 */
public interface Transport {
}
