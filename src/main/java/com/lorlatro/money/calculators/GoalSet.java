/*
 * Collects goals in a Vector, starting with the one passed in, and returns each goal's description
 * or score by its index.
 */
package com.lorlatro.money.calculators;

import java.util.Vector;

public class GoalSet {
		public GoalSet(Goal aGoal, boolean finalTie) {
			// The goals initializer runs before this body, so the Vector already exists when the
			// first goal is added.
			goals.addElement(aGoal);
			this.finalTie = finalTie;
		}
	
		Vector goals = new Vector();
		float adjScore;
		boolean finalTie;
		
		public int getSize() {
			if (goals == null) return 0;
			return goals.size();
		}

		public String getDescription(int index) {
			if (goals == null || goals.elementAt(index) == null) 
				return "";
			else {
				return ((Goal)goals.elementAt(index)).descrip;
			}
		}

		public float getAdjScore() {
			return adjScore;
		}

		public float getScore(int index) {
			if (goals == null || goals.elementAt(index) == null) 
				return -1.0F;
			else {
				return ((Goal)goals.elementAt(index)).score;
			}		
		}
	}
