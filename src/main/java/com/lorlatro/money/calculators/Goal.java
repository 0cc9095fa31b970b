/*
 * Holds a numbered goal's description and score; GoalSet reads both fields directly within the
 * package.
 */
package com.lorlatro.money.calculators;

public class Goal {
		int num;
		String descrip;
		float score;
		float subscore;
		
		public Goal(int num, String descrip) {
			this.num = num;
			this.descrip = descrip;
		}

		public String getDescription() {
			return descrip;
		}

		public float getScore() {
			return score;
		}
	}
