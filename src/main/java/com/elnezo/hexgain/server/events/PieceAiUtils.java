package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.entities.aspects.PieceServer;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepAttack;
import com.elnezo.hexgain.shared.steps.StepDrop;
import com.elnezo.hexgain.shared.steps.StepEquip;
import com.elnezo.hexgain.shared.steps.StepGateIn;
import com.elnezo.hexgain.shared.steps.StepMove;
import com.elnezo.hexgain.shared.steps.StepSignal;
import com.elnezo.hexgain.shared.steps.StepWait;

import java.util.ArrayList;
import java.util.List;

/**
 * turns the steps of a piece's plan into scheduled actions
 */
public class PieceAiUtils {

	protected final GainHTGWeGoGame game;
	
	
	public PieceAiUtils(GainHTGWeGoGame game) {
		super();
		this.game = game;
	}
	
    /**
     * schedules the action for the next step of the piece's plan, or returns null if there is none
     */
    public EventPieceAction scheduleNext(int pieceID) {
        //read the plan and create next action
    	Entity piece = game.getTheState().getPiece(pieceID);
        List<Step> plan = PieceShared.getPlanReadonly(piece);
        if(plan.isEmpty()){
        	//piece idle
        	return null;
        }
        
        final Step nextStep = plan.get(0);
        
        EventPieceAction nextAction = getAction(pieceID, nextStep, game);
        

        if(nextAction == null){
            piece.elog(GainGame.timeStr(game.getCurrentTime()),"aborting plan ! can't produce action for plan step:" + nextStep);
            // an action could not be produced for our next stage.
            //empty plan until player reorders
            PieceShared.getPlan(piece).clear();
            return null;
        }
        
        List<EventPieceAction> actions = PieceServer.getInAction(piece);
        if(actions.contains(nextAction)){
        	game.gerr("required action already executed: piece" + piece + " action:" + nextAction);
        	//remove this step and try again
        	plan.remove(0);
        	
        	return scheduleNext(pieceID);
        }
        
        //special case - more than one simultaneous move
        if(nextAction instanceof EventMove){
	        List<EventMove> moves = getCurrentMoveActions(actions);
	        if(moves.size() > 0){
	        	game.gerr("two simulatanous : piece" + piece + " moves :" + moves + " new:" + nextAction);
	        	PieceShared.getPlan(piece).clear();
	        	return null;
	        }
	        	        
	        //if equal to present location, remove and continue
	        if(((EventMove)nextAction).getTo().equals(PieceShared.getLocation(piece))){
	        	game.gerr("required move action redundant, piece " + piece + " already at destination:" + nextAction);
	        	plan.remove(0);
	        	return scheduleNext(pieceID);
	        }
        }
        
        piece.elog(GainGame.timeStr(game.getCurrentTime()),"AI setting next action:" + nextAction);
        game.getEventQueue().add(nextAction);
        
        return nextAction;
    }
    /**
     * get piece's move actions in progress
     * @param actions
     */
	private static List<EventMove> getCurrentMoveActions(
			List<EventPieceAction> actions) {
        List<EventMove> moves = new ArrayList<EventMove>(actions.size());
        for (int i = 0; i < actions.size(); i++) {
        	EventPieceAction epa = actions.get(i);
        	if(epa instanceof EventMove){
        		moves.add((EventMove)epa);
        	}
		}
		return moves;
	}

    /**
     * create the action for a plan step of any type
     * 
     * @param piece
     * @param nextStep
     * @param game
     * @return the action, or null if none could be produced
     */
    protected EventPieceAction getAction(int piece, Step nextStep, GainHTGWeGoGame game){
            EventPieceAction action = null;
            if(nextStep instanceof StepMove){
                action = createMoveAction(piece, game.getCurrentTime(),(StepMove)nextStep);
            } else if (nextStep instanceof StepGateIn){
                action = createGateInAction(piece, game.getCurrentTime(),(StepGateIn)nextStep);
            } else if (nextStep instanceof StepSignal){
            	
            	StepSignal signal = (StepSignal)nextStep;
                action = new EventSignal(game.getCurrentTime(),game,piece,signal,0,signal.getSignal());
            } else if (nextStep instanceof StepWait){
            	StepWait waitSignal = (StepWait)nextStep;
                action = new EventWait(game.getCurrentTime(),game,piece,waitSignal,0);
            } else if (nextStep instanceof StepEquip){
            	StepEquip stepEquip = (StepEquip)nextStep;
            	if(nextStep instanceof StepDrop){
            		action = new EventInventoryDrop(game.getCurrentTime(),game,piece,stepEquip.getItemId(),stepEquip);
            	} else {
            		action = new EventInventoryEquip(game.getCurrentTime(),game,piece,stepEquip.getItemId(),stepEquip);
            	}
            } else if (nextStep instanceof StepAttack){
            	StepAttack stepAttack = (StepAttack)nextStep;
                action = new EventAttack(game.getCurrentTime(),game,piece,stepAttack);
            } else {
        		game.gerr("unknown step piece:" + piece + " step:" + nextStep);
            	
            }
            
            return action;
    }

    /**
     * create the move action for a gate-in step
     * 
     * @param piece
     * @param startTime
     * @param gateIn
     * @return the move, or null if the deploy is illegal
     */
    public EventMove createGateInAction(int piece,final int startTime, StepGateIn gateIn){
    	
        EventMove action = null;    
        ILocation to = gateIn.getGateInLocation();

        IMoveResponse result = game.getLogic().getMoveResponse(piece, null, false, to);
        if(result instanceof MoveResponseLegal){
        	int ttt = ((MoveResponseLegal)result).getTimeToMove();
            action = new EventMove(startTime,game,gateIn,piece,to,ttt);
        } else {
        	game.onSecurityViolation("illegal deploy of : " + piece + " res:" + result);
        }
        
        return action;

    }

    /**
     * create the move action for a move step
     * 
     * @param pieceId
     * @param startTime
     * @param move
     * @return the move, or null if the move is not legal
     */
    private EventMove createMoveAction(int pieceId, int startTime,StepMove move){
    	
        EventMove action = null;
        ILocation to = move.getDestination();

        IMoveResponse result = game.getLogic().getMoveResponse(pieceId, null, false, to);
        if(result instanceof MoveResponseLegal){
        	int ttt = ((MoveResponseLegal)result).getTimeToMove();
            action = new EventMove(startTime,game,move,pieceId,to,ttt);
        } else {
        	game.getTheState().getPiece(pieceId).elog(GainGame.timeStr(game.getCurrentTime()),"could not produce move for " + move + " result:" + result);
        }
        return action;
    }
	
}
