/*
 * Records a comparison between two goals, identified by int numbers, and which one won.
 */
package com.lorlatro.money.calculators;

public class GoalPair {
		public static final int WIN_UNDEFINED = 0;
		public static final int A = 1;
		public static final int B = 2;
		public int goalA;
		public int goalB;
		public int winner; //set to A, B or WIN_UNDEFINED
		
		public GoalPair(int goalA, int goalB, int winner) {
			this.goalA = goalA;
			this.goalB = goalB;
			// The constructor and setWinner store any int without checking it against A, B or
			// WIN_UNDEFINED.
			this.winner = winner;
		}
		
		public int getGoalA() { return this.goalA; }
		public int getGoalB() { return this.goalB; }
		public int getWinner() { return winner; }
		public void setWinner(int winner) { this.winner = winner; }

	}
