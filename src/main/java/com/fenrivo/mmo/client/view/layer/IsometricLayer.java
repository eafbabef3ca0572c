/*
 * A layer whose children are sorted by screen Y, on demand. setNeedSorting only raises a flag; the
 * next getContainedPlayables call sorts the list in place and clears the flag.
 */
package com.fenrivo.mmo.client.view.layer;

import com.fenrivo.mmo.client.Analytics;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.model.Playable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IsometricLayer extends Layer {

	public IsometricLayer(GameContext ctx) {
		super(ctx);
	}

	private final PlayableComparator comparator = new PlayableComparator();
	private boolean needSorting;

	public void setNeedSorting() {
		needSorting = true;
	}
	
	@Override
	public ArrayList<Playable> getContainedPlayables() {
		if (needSorting) {
			try{
				Collections.sort(playables, comparator);	
			}catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				((Analytics)ctx.getGameListener()).trackError("warning", exceptionAsString);
			}
			
			// The flag is cleared even after a failure, so no retry happens until setNeedSorting
			// is called again.
			needSorting = false;
		}
		return playables;
	}

	static class PlayableComparator implements Comparator<Playable> {
        @Override
        public int compare(final Playable first, final Playable second) {
            final float a = first.getSpriteModel().getPosition().getY();
            final float b = second.getSpriteModel().getPosition().getY();
            //Test for equality
            if (Math.abs(a - b) < 1e-9) return 0;

            // Larger Y comes first: for a=5 and b=3 the result is -1, so the playable at Y 5 is
            // placed before the one at Y 3.
            if (a > b) {
                return -1;
            } else if (a < b) {
            	return 1;
            } else {
            	return 0;
            }
        }
    }
	
}
