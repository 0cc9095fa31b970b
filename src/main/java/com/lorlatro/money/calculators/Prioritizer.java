package com.lorlatro.money.calculators;

import java.util.Random;
import java.util.Vector;

/**
 * Ranks goals from pairwise choices. Each win adds one to a goal's score, and equal scores are
 * separated by head-to-head wins within the tied group.
 */
public class Prioritizer extends Calculator {
    Vector goals;
    GoalPair pairs[];
    Vector scoredGoalSets;
    Vector rankedGoalSets;

    public Prioritizer(Vector goals, GoalPair pairs[]) {
        this.goals = goals;
        // Supplied pairs are used as given. Otherwise every unordered pair of goal indices appears
        // once, e.g. 4 goals give 6 pairs.
        if (pairs != null && pairs.length > 0) {
            this.pairs = pairs;
        } else {
            // randomize the matchups into question occurance order
            Vector temp;
            temp = new Vector();
            Random r = new Random();
            for (int i = 0; i < (goals.size() - 1); i ++) {
                for (int j = (i + 1); j < goals.size(); j ++) {
                    // Math.round of nextFloat is 0 or 1, deciding which goal of the pair is shown
                    // as A.
                    if ((Math.round(r.nextFloat()) % 2) == 0) {
                    // if even then add ij
                        temp.addElement (new GoalPair (i, j, GoalPair.WIN_UNDEFINED));
                    } else {
                    // if odd then add ji
                        temp.addElement (new GoalPair (j, i, GoalPair.WIN_UNDEFINED));
                    }
                }
            }
            // randomize into new vector
            temp = randomizeItems(temp);

            // transfer to array
            this.pairs = new GoalPair[temp.size()];
            temp.copyInto (this.pairs);
        }

        scoredGoalSets = new Vector();
    }

    public Vector getGoals () {
        return goals;
    }

    public GoalPair[] getPairs () {
        return pairs;
    }

    public Vector getRankedGoalSets () {
        return rankedGoalSets;
    }

    /**
     * This draws without replacement and leaves the passed vector empty.
     */
    public Vector randomizeItems(Vector o) {
        Vector retval = new Vector();
    	Random r = new Random();
        int j = 0;

        while(o.size() > 0) {
        	j = Math.abs(r.nextInt()) % o.size();
        	retval.addElement(o.elementAt(j));
        	o.removeElementAt(j);
        }
        return retval;
    }

    public void calculate () throws CalculatorException {
        if (pairs == null || pairs.length < 1) {
            throw new CalculatorException ("No goal pairs.");
        }

        // 1. First sum the scores
        for (int i = 0; i < pairs.length; i ++) {
            // Every pair must have winner A or B. Scores add onto the Goal objects themselves, so
            // running calculate again adds to them again.
            if (pairs[i].winner == GoalPair.A) {
                ((Goal)goals.elementAt(pairs[i].goalA)).score += 1;
            } else {
                if (pairs[i].winner == GoalPair.B) {
                    ((Goal)goals.elementAt(pairs[i].goalB)).score += 1;
                } else {
                    throw new CalculatorException("You didn't make a choice between goals "+pairs[i].goalA+pairs[i].goalB+".");
                }
            }
        }

        // 2. Now group goals into scoring score sets
        Vector goalSets = new Vector();
        Goal g;
        GoalSet gs;

        for (int i = 0; i < goals.size(); i ++) {
            g = (Goal)goals.elementAt(i);
            boolean found = false;
            for (int j = 0; j < goalSets.size(); j ++) {
                // if there is a score match then
                // put them in the same goal set
                gs = (GoalSet)goalSets.elementAt(j);
                // Sets are matched on the score of their first goal, since all goals in a set
                // share it.
                if (g.score == ((Goal)gs.goals.elementAt(0)).score) {
                    gs.goals.addElement(g);
                    found = true;
                    break;
                }
            }
            // otherwise start a new goal set
            if (!found) {
                gs = new GoalSet(g, false);
                goalSets.addElement (gs);
            }
        }

        // 3. Identify all of the goal sets with a single goal
        // and move them out
        for (int k = 0; k < goalSets.size(); k ++) {
            gs = (GoalSet)goalSets.elementAt(k);
            if (gs.goals.size() == 1) {
                scoredGoalSets.addElement(gs);
                // The index steps back after a removal so the element shifted into slot k is not
                // skipped.
                goalSets.removeElementAt(k);
                --k;
            }
        }

        // 4. On remaining goalSets resolve the ties
        for (int k = 0; k < goalSets.size(); k ++) {
            gs = (GoalSet)goalSets.elementAt(k);
            resolveTies(gs, 1);
        }

        // 5. We now have no conflicts so we can score
        // goals to assign actual values to them. Take
        // the value(x) we derived - i.e. 0 <= x <= a
        // and convert it to 0 to 100, by multiplying
        // by (100 / a). For our simple case we have
        // a = (size - 1) since no goal can have a
        // score of more than this.
        float percentadj = 100F / (goals.size() - 1);

        for (int k = 0; k < scoredGoalSets.size(); k ++) {
            gs = (GoalSet)scoredGoalSets.elementAt(k);
            gs.adjScore = ((Goal)gs.goals.elementAt(0)).score * percentadj;
        }

        // 6. Finally sort our vector highest to lowest
        // this will put the highest on top and the lowest
        // at the bottom

        rankedGoalSets = new Vector();

        while (scoredGoalSets.size() > 0) {
            // Selection of the highest adjScore. The strict > keeps the earlier set on equal
            // scores, and index 0 is taken when none is above 0.
            float h = 0;
            int j = 0;
            for (int k = 0; k < scoredGoalSets.size(); k ++) {
                gs = (GoalSet)scoredGoalSets.elementAt(k);
                if (gs.adjScore > h) {
                    h = gs.adjScore;
                    j = k;
                }
            }
            rankedGoalSets.addElement (scoredGoalSets.elementAt(j));
            scoredGoalSets.removeElementAt (j);
        }
    }

    /**
     * Spreads a tied group inside a window of width maxScore around its shared score. With breakup
     * = maxScore / (size + 1), three goals tied at 2 with maxScore 1 get 2.25, 2.0 and 1.75 when
     * all their subscores differ.
     */
    public void resolveTies(GoalSet gs, float maxScore) throws CalculatorException {
        Vector breaknominals = new Vector();
        GoalSet dividednominals = null;
        Goal g;
        GoalSet gs3;

        // tie breaker
        // 0 <= x <= 1 (1 is max score)
        float breakup = maxScore / (gs.goals.size() + 1);
        int i, j, k;
        float topscore;
        float number;

        // Subscores are reset because each recursive call recounts wins within its own smaller
        // group.
        for (k = 0; k < gs.goals.size(); k ++) {
            g = (Goal)gs.goals.elementAt(k);
            g.subscore = 0;
        }

        //  using (a < b) test if a can beat b
        for (k = 0; k < pairs.length; k ++) {
            // if a is a winner then winner flag should == 1
            // if b is a winner then winner flag should == 2
            // otherwise it hasn't been assigned (if these rules
            // are obeyed)
            // a is derived from goalA b is derived from goalB
            for (i = 0; i < gs.goals.size(); i ++) {
                Goal goalA = (Goal)gs.goals.elementAt(i);

                // get goal a
                if (goalA.num == pairs[k].goalA) {

                    for (j = 0; j < gs.goals.size(); j ++) {
                        if (j != i) {
                            Goal goalB = (Goal)gs.goals.elementAt (j);
                            if (goalB.num == pairs[k].goalB) {
                                // add to subscore
                                if (pairs[k].winner == GoalPair.A) {
                                    goalA.subscore ++;
                                } else {
                                    if (pairs[k].winner == GoalPair.B) {
                                        goalB.subscore ++;
                                    } else {
                                        throw new CalculatorException("You didn't make a choice between goals "+pairs[k].goalA+pairs[k].goalB+".");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        number = ((Goal)gs.goals.elementAt(0)).score + maxScore / 2 - breakup;

        while (gs.goals.size() > 0) {
            j = 0;
            topscore = ((Goal)gs.goals.elementAt (j)).subscore;
            // find the one with the highest subscore
            for (int m = 1; m < gs.goals.size(); m ++) {
                g = (Goal)gs.goals.elementAt (m);
                if (g.subscore >= topscore) {
                    topscore = g.subscore;
                    j = m;
                }
            }

            g = (Goal)gs.goals.elementAt (j);
            gs3 = new GoalSet(g, false);
            gs.goals.removeElementAt(j);
            for (int m = 0; m < gs.goals.size(); m ++) {
                g = (Goal)gs.goals.elementAt (m);
                // Every goal sharing the top subscore joins the same subgroup and receives the
                // same number.
                if (g.subscore == topscore) {
                    // this transcended our tie-breaker
                    // so copy into multiple nominals
                    gs3.goals.addElement(g);
                    gs.goals.removeElementAt(m);
                    --m;
                }
            }


            // they are the same score
            for (int m = 0; m < gs3.goals.size(); m ++) {
                g = (Goal)gs3.goals.elementAt(m);
                g.score = number;
            }

            // number drops by one step for each goal placed, so a group of two uses two steps.
            number = number - (breakup * gs3.goals.size());
            breaknominals.addElement (gs3);
        }

        // function is recursive. A recursively returned
        // group of goals has no choice but to be divided
        // up so:
        if (breaknominals.size() == 1) {
            // this dude is superfluous then return him
            dividednominals = (GoalSet)breaknominals.elementAt(0);
            dividednominals.finalTie = true;
            scoredGoalSets.addElement(dividednominals);
            return;
        }

        // now we check each in the division to see if
        // it is resolvable - i.e. contains no mulitiples
        for (int l = 0; l < breaknominals.size(); l ++) {
            gs3 = (GoalSet)breaknominals.elementAt(l);
            if (gs3.goals.size() == 1) {
                // this dude is superfluous then return him
                // add him to the others
                scoredGoalSets.addElement (gs3);
                breaknominals.removeElementAt (l);
                --l;
            }
        }

        // the remainder in breaknominals should have
        // a number of goals greater than 1
        for (int l = 0; l < breaknominals.size(); l ++) {
            gs3 = (GoalSet)breaknominals.elementAt(l);
            // Each subgroup recurses with the step it was given as its window, so its spread stays
            // within that step.
            resolveTies (gs3, breakup);
        }
    }
}
