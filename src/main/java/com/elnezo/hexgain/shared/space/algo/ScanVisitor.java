/*
 * Lets the caller of BFS.scan choose which reached cells to visit and expand.
 */
package com.elnezo.hexgain.shared.space.algo;

public interface ScanVisitor
{
	
	void Visit(int hex, int rank);
	
	boolean shouldContinue(int hex, int rank);
	
	boolean shouldVisit(int hex, int rank);
}
