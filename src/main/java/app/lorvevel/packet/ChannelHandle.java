/*
 * Marker interface that declares no methods.
 */
package app.lorvevel.packet;

interface ChannelHandle {

}
