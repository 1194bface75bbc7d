/*
 * Declares an empty package-private marker interface, which PacketCodec implements.
 */
package app.peq.packet;

interface PacketMarker {
}
