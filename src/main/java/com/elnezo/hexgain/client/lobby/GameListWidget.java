/*
 * A scene2d table that lists game buttons one per row and keeps a map from game ID to button so
 * later updates can find existing entries. retain drops entries for games the server no longer
 * reports, from both the map and the table.
 */
package com.elnezo.hexgain.client.lobby;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameListWidget extends Table
{
	private static Logger logger = LoggerFactory.getLogger(GameListWidget.class.getSimpleName());
	private final float spacer;
	private Map<String, GameButton> displayedGames = new HashMap<String, GameButton>();
	
	public GameListWidget(float width, float spacer)
	{
		super();
		this.setWidth(width);
		this.spacer = spacer;
	}
	
	public void addTableEntry(Actor button)
	{
		// A rejected actor is only logged and not added to the table; addGameButton still records
		// it in the map.
		if (button.getWidth() == 0 || button.getHeight() == 0)
		{
			logger.error("bad dimensions, cant add:"+button);
		}
		else
		{
			add(button);
			// Each entry closes its row, and the next row gets top spacing equal to spacer.
			row().spaceTop(spacer);
		}
	}

	public GameButton getGameButton(String gameId)
	{
		return displayedGames.get(gameId);
	}

	public void addGameButton(String gameId, GameButton button)
	{
		addTableEntry(button);
		displayedGames.put(gameId, button);
	}
	
	// should verify children are aligned with same widths+heigts+paddings
	private void compactTable()
	{
	}

	public boolean retain(Set<String> gamesInServer)
	{
		List<GameButton> toRemove = new LinkedList<>();
		for(Map.Entry<String, GameButton> existing : displayedGames.entrySet())
		{
			if(!gamesInServer.contains(existing.getKey()))
			{
				toRemove.add(existing.getValue());
			}
		}
		
		// retainAll returns true when at least one key was dropped; toRemove was collected first
		// because those entries are gone from the map after this call.
		boolean removed = displayedGames.keySet().retainAll(gamesInServer);
		if(removed && toRemove.isEmpty())
		{
			logger.error("removed info mismatch");
		}
		
		for(GameButton removedButton : toRemove)
		{
			// The cell is emptied and its size, padding and spacing set to zero so its row takes
			// no space after the next layout.
			Cell cell = getCell(removedButton);
			if(cell!=null)
			{
				cell.setActor(null);
				cell.size(0, 0);
				cell.pad(0);
				cell.space(0);
			}
			removedButton.remove();
		}
		
		if(removed)
		{
			// trigger rows/columns update
			invalidateHierarchy();
		}
		
		return removed;
	}
}
