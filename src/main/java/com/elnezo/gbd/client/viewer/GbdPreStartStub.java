package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.elnezo.gbd.shared.GbdTweaks;
import com.elnezo.gbd.shared.entities.aspects.GbdScenarioParams;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.gbd.shared.entities.aspects.MatchRuleset;
import com.elnezo.hexgain.client.model.Model;

/**
 * Text stub centred over the viewer while no view has arrived: a title, the
 * player's name, phase, players and the effective ruleset flags.
 */
class GbdPreStartStub {
	private final GbdViewer viewer ;
	private static final float fontScale = 2.5f ;
	private Label label ;
	/** Owned bitmap font, disposed with the label */
	private BitmapFont font ;

	GbdPreStartStub(GbdViewer viewer) {
		this.viewer = viewer ;
	}

	/** Shows/refreshes or hides the stub depending on whether a view exists */
	void update(Model model) {
		// The stub exists only while there is no view. Once one arrives, the label is removed and
		// its font disposed.
		boolean needed = model.getCurrentView() == null ;
		if (!needed) {
			if (label != null) {
				label.remove() ;
				label = null ;
				// The label and font are released together and both are nulled, so a later update
				// without a view recreates them.
				font.dispose() ;
				font = null ;
			}
			return ;
		}
		if (label == null) {
			font = new BitmapFont() ;
			// The default bitmap font scaled 2.5x.
			font.getData().setScale(fontScale) ;
			label = new Label("",new Label.LabelStyle(font,Color.WHITE)) ;
			label.setTouchable(Touchable.disabled) ;
			viewer.getContext().setActorLayer(label, viewer.getFirstControlLayer()) ;
		}
		label.setText(describe(model)) ;
		// Packed before centring so the centring uses the new text size. Recentred on every
		// update, so it follows context resizes.
		label.pack() ;
		label.setPosition(
				(viewer.getContext().getSize().getWidth()-label.getWidth())/2,
				(viewer.getContext().getSize().getHeight()-label.getHeight())/2) ;
	}

	/** The stub's content: title, player name, phase, players and effective ruleset flags */
	static String describe(Model model) {
		StringBuilder sb = new StringBuilder() ;
		sb.append("Game setup\n") ;
		sb.append(model.getMyPlayerName()).append('\n') ;
		// A null phase means nothing has been heard from the server yet.
		sb.append("Phase: ").append(model.getKnownPhase()==null ? "waiting for server" : model.getKnownPhase()).append('\n') ;
		sb.append("Players:") ;
		for (String name : model.getKnownPlayerNames()) {
			sb.append("\n  ").append(name) ;
		}
		//effective ruleset: the view's scenario ruleset when present,
		//the shared defaults otherwise
		MatchRuleset ruleset = MatchRuleset.DEFAULT ;
		if (model.getCurrentView()!=null && model.getCurrentView().getConstViewEntity()!=null) {
			GbdScenarioParams params = GbdViewConst.getGbdScenarioParams(model.getCurrentView().getConstViewEntity()) ;
			if (params!=null && params.getRuleset()!=null) {
				ruleset = params.getRuleset() ;
			}
		}
		sb.append("\nFlags:") ;
		sb.append("\n  collisionRule: ").append(ruleset.getCollisionRule()) ;
		sb.append("\n  blindCollisionRule: ").append(ruleset.getBlindCollisionRule()) ;
		sb.append("\n  touchdownCarryOnly: ").append(ruleset.isTouchdownCarryOnly()) ;
		sb.append("\n  strawConcealmentEnabled: ").append(ruleset.isStrawConcealmentEnabled()) ;
		// An empty allowed-item set is displayed as ALL.
		sb.append("\n  allowedItemTypes: ").append(ruleset.getAllowedItemTypes().isEmpty() ? "ALL" : ruleset.getAllowedItemTypes()) ;
		// These come from global tweaks, not from the view's ruleset.
		sb.append("\n  clearPlansOnTurnEnd: ").append(GbdTweaks.getClearPlansOnTurnEnd()) ;
		sb.append("\n  allowReinforcments: ").append(GbdTweaks.getAllowReinforcments()) ;
		sb.append("\n  archiveAllGames: ").append(GbdTweaks.getArchiveAllGames()) ;
		sb.append("\n  useTreasure: ").append(GbdTweaks.useTreasure()) ;
		return sb.toString() ;
	}
}
