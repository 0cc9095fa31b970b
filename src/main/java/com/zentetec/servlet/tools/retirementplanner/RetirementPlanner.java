/*
 * Handles a planner page's input by passing the request parameters in queryHash to a new
 * RetirementPlannerInputHandler on each call.
 */
package com.zentetec.servlet.tools.retirementplanner;

import com.zentetec.servlet.tools.MultiPageToolServlet;

import java.util.Hashtable;

public class RetirementPlanner extends MultiPageToolServlet {
    protected void handleInput (Hashtable queryHash) {
        RetirementPlannerInputHandler inputHandler = 
            new RetirementPlannerInputHandler();

        inputHandler.process(queryHash);
        queryHash = inputHandler.getParams();        
    }
}
