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
  protected void handleInput(Hashtable queryHash) {
  	// A new handler is made on each call, so no input state carries over between requests.
  	DebtPlannerInputHandler inputHandler = new DebtPlannerInputHandler();
    inputHandler.process(queryHash);
    inputHandler.getParams();
  }
}
