package com.zentetec.servlet.tools.debtplanner;

import com.zentetec.servlet.tools.MultiPageToolServlet;

import java.util.Hashtable;

/**
 * DebtPlanner - Servlet for the Debt Planner Calculator
 */
public class DebtPlanner extends MultiPageToolServlet {

  /**
   * Debt Planner specific input validation.
	*/
  protected void handleInput(Hashtable ErrParams) {
  	DebtPlannerInputHandler inputHandler = new DebtPlannerInputHandler();
    inputHandler.process(ErrParams);
    inputHandler.getParams();
  }
}
