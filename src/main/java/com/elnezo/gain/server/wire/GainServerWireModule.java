/*
 * Registers five server record classes with the wire registrar, each under a "gain."-prefixed type
 * id, so encoded JSON can name its class and be decoded back to it.
 */
package com.elnezo.gain.server.wire;

import com.elnezo.gain.server.Gaintity;
import com.elnezo.gain.server.PlayerRecord;
import com.elnezo.gain.server.UserRecord;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.HistoryRecord;
import com.elnezo.gain.shared.wire.GainWireModule;

//the gain server module: the server's own stored types
public final class GainServerWireModule implements GainWireModule 
{
	@Override
	public void	register(Registrar r)
	{
		r.type("gain.UserRecord", UserRecord.class);
		r.type("gain.Gaintity", Gaintity.class);
		r.type("gain.PlayerRecord", PlayerRecord.class);
		r.type("gain.HistoryRecord", HistoryRecord.class);
		r.type("gain.ChangeSet", ChangeSet.class);
	}
}
