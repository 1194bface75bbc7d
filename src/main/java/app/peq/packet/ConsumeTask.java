/*
 * Writes three commands in a fixed order, 3, then 2, then 1, all built from the same argument
 * bundle. The writes go out through the owning channel, with a log line before and after.
 * RawChannel.consume runs it on a shared executor after a command of 2.
 */
package app.peq.packet;

import android.os.Bundle;

class ConsumeTask implements Runnable {
	final RawChannel owner;
	final Bundle args;

	ConsumeTask(RawChannel owner, Bundle args) {
		this.owner = owner;
		this.args = args;
	}

	@Override
	public void run() {
		owner.log("consume: async storage peq+lpf+ui start");
		owner.write(PacketCodec.buildCommand(3, this.args));
		owner.write(PacketCodec.buildCommand(2, this.args));
		owner.write(PacketCodec.buildCommand(1, this.args));
		owner.log("consume: async storage peq+lpf+ui stop");
	}
}
