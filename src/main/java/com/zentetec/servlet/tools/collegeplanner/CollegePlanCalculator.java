package com.zentetec.servlet.tools.collegeplanner;

import java.util.Hashtable;

/**
 * Models one possible 'college prep strategy', one iteration through
 * the current age to {college age + 4}, modeling the earlier-age flows into the
 * save-up funds of the different kinds, and the college age accumulations
 * and withdrawals of each.  Specifically, it runs
 * through the years and models whether reserves grow or get
 * exhausted.
 */
public class CollegePlanCalculator {
   // Optimization mode: drop the tax account contribution.
   public final static int DROP_TAXACCT_CONTRIB= 1;

   /**
    * Return codes of optimizePlan529AnnContrib().
    */
   public final static int OPTIMIZATION_OK= 0;
   public final static int OPTIM_TARGET_NEVER_REACHED= -1;
   public final static int OPTIM_TARGET_ALWAYS_REACHED= -2;

   /**
    * The plan being calculated.
    */
   private CollegePlan plan;

   // Copy of the initialized plan, the base for each optimization cycle.
   private CollegePlan unoptimPlanToday;

   /**
    * Year-by-year results.
    */
   private CollegePlanYear[] yearData= null;

   /**
    * The number of years from the current age until
    * graduation.
    */
   private int yearsUntilGrad;

   /**
    * Whether the optimizer drops the tax account
    * contribution.
    */
   private int optimizMode;

   private double plan529AnnContribOptimAdj;
   private double taxAcctAnnContribOptimAdj;
   private double eduIraAnnContribOptimAdj;

   public CollegePlanCalculator() {
   }

   /**
    * Runs init(), so the plan's inputs must be set before it is passed in.
    */
   public CollegePlanCalculator(CollegePlan plan) {
      this.plan= plan;
      optimizMode= DROP_TAXACCT_CONTRIB;
      init();
   }

   /**
    * Returns each year's data as a hash, or null if there is
    * no year data.
    */
   public Hashtable[] annualDataToHashes() {
      if (yearData == null) return null;
      Hashtable[] hh= new Hashtable[yearData.length];
      for (int i= 0; i < yearData.length; i++) {
         hh[i]= yearData[i].toHash();
      }
      return hh;
   }

   /**
    * Assesses and builds the plan year by year.
    */
   public void calculate() {
      // Each call advances the plan further and overwrites yearData. A repeat run therefore needs
      // a fresh plan copy, as prepareForOptimizCycle() makes.
      for (int i= 0; i < yearsUntilGrad; ++i) {
         yearData[i]= plan.advanceOneYear();
      }
   }

   public double getEduIraAnnContribOptimAdj() {
      return eduIraAnnContribOptimAdj;
   }

   public int getOptimizMode() {
      return optimizMode;
   }

   public CollegePlan getPlan() {
      return plan;
   }
   public double getPlan529AnnContribOptimAdj() {
      return plan529AnnContribOptimAdj;
   }

   public double getTaxAcctAnnContribOptimAdj() {
      return taxAcctAnnContribOptimAdj;
   }

   public CollegePlan getUnoptimPlanToday() {
      return unoptimPlanToday;
   }

   public CollegePlanYear[] getYearData() {
      return yearData;
   }

   /**
    * Initializes the plan, keeps an unoptimized copy of it and
    * sizes the year data.
    */
   public void init() {
      plan.init();
      unoptimPlanToday= (CollegePlan)plan.clone();

      // years from the current age until graduation
      yearsUntilGrad= CollegePlan.COLLEGE_AGE - plan.age + CollegePlan.NUM_COLLEGE_YEARS;
      yearData= new CollegePlanYear[yearsUntilGrad];
   }

   /**
    * Searches for the 529 Plan annual contribution at which the
    * school costs are just covered.
    *
    * @return OPTIMIZATION_OK, OPTIM_TARGET_NEVER_REACHED or
    * OPTIM_TARGET_ALWAYS_REACHED
    */
   public int optimizePlan529AnnContrib() {
      if (optimizMode == DROP_TAXACCT_CONTRIB) {
         taxAcctAnnContribOptimAdj= - unoptimPlanToday.taxAcctAnnContrib;
      }
      else taxAcctAnnContribOptimAdj= 0;

      // start the search from a 529 Plan contribution of 0
      plan529AnnContribOptimAdj= - unoptimPlanToday.plan529AnnContrib;

      prepareForOptimizCycle();
      calculate();
      if (plan.amtOwed <= 0) return OPTIM_TARGET_ALWAYS_REACHED;

      int numCycles= 0;
      // Raises the adjustment by step until costs are covered, then backs off one step and tries a
      // tenth of it. The plan is left at the last adjustment that still owed money.
      double step= 10000;  // $10,000

      while ((plan.amtOwed > 0) && (step >= .001)) {
         plan529AnnContribOptimAdj+= step;
         prepareForOptimizCycle();
         calculate();

         if (plan.amtOwed <= 0) {
            plan529AnnContribOptimAdj-= step;
            prepareForOptimizCycle();
            calculate();
            step/= 10;
         }

         ++numCycles;
         ++numCycles;
         // Bounds the search when costs are never covered.
         if (numCycles > 1000) return OPTIM_TARGET_NEVER_REACHED;
      }

      return OPTIMIZATION_OK;
   }

   /**
    * Starts a cycle from a fresh copy of the unoptimized plan
    * with the current optimization adjustments applied.
    */
   private void prepareForOptimizCycle() {
      // Each cycle starts from the initialized copy, so no state from an earlier run carries over.
      plan= (CollegePlan)unoptimPlanToday.clone();

      plan.taxAcctAnnContrib+= taxAcctAnnContribOptimAdj;
      plan.eduIraAnnContrib+= eduIraAnnContribOptimAdj;
      plan.plan529AnnContrib+= plan529AnnContribOptimAdj;
   }

   public void setOptimizMode(int optimizMode) {
      this.optimizMode= optimizMode;
   }

   public void setPlan(CollegePlan plan) {
      this.plan= plan;
   }
}
