package standin;

/**
 * STAND-IN part (see HearingAidStandIn): the "wake" aid (vendor 5). It answers none of the other
 * vendors' probes; its button sends 0A and its eight licence bytes.
 */
final class WakeProtocol extends Protocol {
    @Override
    int frame(byte[] buf, HearingAidStandIn.Link link) {
        return buf.length;
    }

    @Override
    void wake(HearingAidStandIn.Link link) {
        byte[] packet = new byte[9];
        packet[0] = 0x0A;
        System.arraycopy(LICENSE, 0, packet, 1, 8);
        link.send(packet);
    }
}
